/*
 * Sends pushes as Firebase would deliver them and checks what they change. Each payload is a JSON
 * string whose "t" key names its kind, sent through push with a title or null. One test checks
 * that an entry or dialog push grows the open list by one row, another that a push with no open
 * screen posts a notification whose tap opens the entries screen. A token refresh should store the
 * token locally and register it on the server for the logged-in user. The helpers build records in
 * the server's state and find a list in the view tree.
 */
package net.garnetix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.preferences.Preferences;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A push as Firebase delivers it reaches the open screen, or posts a notification that opens it. */
public class PushTest extends AppTestBase {

    /** A new future entry of the known user in the stand-in, as the salon would make it. */
    private static long newEntry() {
        // Copies record 5 so the new entry keeps its user and fields; without removing "id" the
        // insert could not assign a new one.
        Map<String, Object> entry = new LinkedHashMap<>(server.state().find("records", 5));
        entry.remove("id");
        // A time containing 14:00 is moved to 16:00; any other time is copied unchanged.
        entry.put("time", entry.get("time").toString().replace("14:00", "16:00"));
        // The id is read through Number, so any numeric type the state returns becomes a long.
        return ((Number) server.state().insert("records", entry).get("id")).longValue();
    }

    /**
     * Returns -1 rather than throwing while the fragment, its view, the list or its adapter is
     * missing, so waits on "> 0" keep polling.
     */
    private static int futureRows(GarnetixActivity main) {
        Fragment future = main.findFragment("FutureEntries");
        if (future == null || future.getView() == null)
            return -1;
        RecyclerView list = find((ViewGroup) future.getView());
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Depth-first over the children in order; the first RecyclerView found at any depth is
     * returned, null if none.
     */
    private static RecyclerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RecyclerView)
                return (RecyclerView) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null)
                return find((ViewGroup) child);
        }
        return null;
    }

    @Test
    public void anEntryPushAddsTheEntryToTheOpenEntriesScreen() {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        main.selectMenuItem(13);
        waitFor("the future entries", () -> futureRows(main) > 0);
        // Counted only after the list is filled, so the pushed entry must add exactly one row.
        int before = futureRows(main);

        // An "ir" push carries the new record's id under "r".
        push("{\"t\":\"ir\",\"r\":" + newEntry() + "}", "Новая запись");

        waitFor("the pushed entry", () -> futureRows(main) == before + 1);
    }

    @Test
    public void aPushInTheBackgroundPostsANotificationThatOpensItsScreen() {
        logIn("+79990000001");
        // No activity is open, so the push has no screen to reach and exactly one notification is
        // expected.
        push("{\"t\":\"ir\",\"r\":" + newEntry() + "}", "Новая запись");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The PendingIntent's saved intent is what a tap would start; launching the activity with
        // it checks where the tap leads.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class, tap).setup().get();
        waitFor("the entries screen", () -> main.findFragment("EntriesFragment") != null);
        assertNotNull(main.findFragment("FutureEntries"));
    }

    @Test
    public void aNewDialogPushAddsTheDialogToTheOpenList() {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        main.selectMenuItem(8);
        waitFor("the dialogs", () -> shownView(main, "DialogsFragment") != null
                && ((RecyclerView) main.findViewById(R.id.dialogs)).getAdapter().getItemCount() > 0);
        int before = ((RecyclerView) main.findViewById(R.id.dialogs)).getAdapter().getItemCount();
        // A copy of dialog 1, moved to company 3 and stripped of its id, becomes a dialog the open
        // list has not shown.
        Map<String, Object> dialog = new LinkedHashMap<>(server.state().find("dialogs", 1));
        dialog.remove("id");
        dialog.put("company", 3);
        Object id = server.state().insert("dialogs", dialog).get("id");

        // A "dialog_create" push names the dialog under d.dialog.
        push("{\"t\":\"dialog_create\",\"d\":{\"dialog\":" + id + ",\"id\":0}}", null);

        waitFor("the new dialog", () -> ((RecyclerView) main.findViewById(R.id.dialogs)).getAdapter().getItemCount() > before);
        // The queries run one after another: once a later task has run, every answer has come in.
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        waitFor("every answer", answered::get);
        // Exactly one more row: any repeated answer that arrived after the first wait would show
        // as a second extra row.
        assertEquals(before + 1, ((RecyclerView) main.findViewById(R.id.dialogs)).getAdapter().getItemCount());
    }

    /**
     * Where firebase-iid keeps the tokens that it received: the store that FirebaseInstanceId keeps in a
     * static field, made with the application of the JVM's first test, not this test's one.
     */
    private static SharedPreferences store() throws Exception {
        // Called first so that the static store read below exists before reflection looks for it.
        FirebaseInstanceId.getInstance();
        for (Field field : FirebaseInstanceId.class.getDeclaredFields()) {
            // Takes the first static field whose type is in firebase-iid's package and has a
            // SharedPreferences field; if none matches, the AssertionError below ends the test.
            if (Modifier.isStatic(field.getModifiers()) && field.getType().getPackage() == FirebaseInstanceId.class.getPackage()) {
                field.setAccessible(true);
                Object store = field.get(null);
                for (Field preferences : store.getClass().getDeclaredFields()) {
                    if (preferences.getType() == SharedPreferences.class) {
                        preferences.setAccessible(true);
                        return (SharedPreferences) preferences.get(store);
                    }
                }
            }
        }
        throw new AssertionError("no token store in firebase-iid");
    }

    @Test
    public void aTokenThatFirebaseHandsTheAppIsStoredAndSentForTheUser() throws Exception {
        logIn("+79990000001");
        // Writes a token entry keyed by the app's default sender id with the token "fcm-refreshed"
        // and the current time; commit() writes it before the service below runs.
        store().edit().putString("|T|" + RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId) + "|*",
                "{\"token\":\"fcm-refreshed\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();

        Context app = RuntimeEnvironment.getApplication();
        // The service is found by resolving the INSTANCE_ID_EVENT action within the app's package,
        // not by naming its class, then created and started with that intent.
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(refresh, 0);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), refresh).create().startCommand(0, 1);

        // The token is expected in Preferences straight away, while its registration on the server
        // is awaited.
        assertEquals("fcm-refreshed", Preferences.getInstance().getDeviceToken());
        waitFor("the device token", () -> !server.state().where("devices", "device", "fcm-refreshed").isEmpty());
        // The registered device must belong to the user whose phone logged in.
        assertEquals(Json.i(server.state().userByPhone("+79990000001"), "id"),
                Json.i(server.state().where("devices", "device", "fcm-refreshed").get(0), "user"));
    }

    @Test
    public void pushesWithoutAPushClassReachTheOpenAppWithoutAThrow() {
        GarnetixActivity main = startMain();

        push("{\"t\":\"n\"}", "Новости салона");
        push("{\"t\":\"rvn\"}", "Оцените визит");
        waitFor("the broadcasts", () -> true);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Of the two pushes only one notification is expected, and the catalog stays on screen.
        assertEquals(1, shadowOf(manager).size());
        assertNotNull(main.findFragment("CatalogFragment"));
    }
}
