/*
 * Robolectric tests of the signed-in user's entries screen: the future and past tabs, the entry
 * page, cancelling, moving, repeating and clearing the archive. They run against a test server
 * whose state the tests read and change directly. Each test logs in (or stays a guest), starts the
 * main activity, clicks views, and waits on conditions because loading happens in the background.
 * layout() must run before row texts are read, since a RecyclerView only makes row views when it
 * is laid out. Bookings are made by posting the wizard's two requests with call(). Wizard launches
 * are checked through the started intents' request codes and extras, and EntryActivity is then
 * built from those intents.
 */
package net.garnetix;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garnetix.activity.EntryActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.LoginActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Entry;
import net.garnetix.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My entries (future and past tabs, the entry page, cancel, move, repeat, clear archive). */
public class EntriesTest extends AppTestBase {

    @Test
    public void bookedEntryShowsInTheFutureTabAndIsCancelledFromItsPage() throws IOException {
        // Each test that needs entries logs in as the same phone, so user 1's fixture records are
        // what the tabs load.
        logIn("+79990000001");
        LocalDate day = LocalDate.now().plusDays(2);
        // Two days ahead at 12:00, worker 11, service 101. The comment is asserted on the entry
        // page further down.
        int id = book(day + " 12:00", 11, 101, "К двери подъеду сама");
        GarnetixActivity main = openEntries();
        // Lets the opening settle, then waits for the server to zero user 1's "novelty" counter,
        // which opening the entries resets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        waitFor("the badge reset", () -> Json.i(server.state().userById(1), "novelty") == 0);

        RecyclerView future = list(main, "FutureEntries");
        View row = row(future, "Женская стрижка");
        // The first text of a row is its time span; a 12:00 booking of this service shows "12:00 –
        // 13:00".
        assertTrue(texts(row).get(0).contains("12:00 – 13:00"));
        row.performClick();
        View page = shown(main, "EntryFragment");
        // The entry page is laid out before its texts are read, so every field is bound.
        layout(main);
        List<String> texts = texts(page);
        // The page shows the company, master, service, price and the comment given to book(); the
        // list is printed if the check fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("Салон красоты «Лаванда»", "Анна Смирнова",
                "Женская стрижка", "1500 ₽", "К двери подъеду сама")));

        page.findViewById(R.id.cancel_button).performClick();
        // The cancel dialog belongs to the EntryFragment's child fragment manager, so that
        // fragment's tag is passed.
        confirm(main, "EntryFragment", "CancelEntryDialog");
        // Polls the server record until its status becomes 2, the value the cancel is checked by
        // here.
        waitFor("the cancel", () -> Json.i(server.state().find("records", id), "status") == 2);
        // After a cancel, the page leaves: it is either gone from the activity or no longer added.
        waitFor("the list again", () -> main.findFragment("EntryFragment") == null
                || !main.findFragment("EntryFragment").isAdded());
        layout(main);
        // Only the cancelled booking's row disappears; the fixture's other future entry stays
        // listed.
        assertFalse(texts(list(main, "FutureEntries")).contains("Женская стрижка"));
        assertTrue(texts(list(main, "FutureEntries")).contains("Мужская стрижка"));
    }

    @Test
    public void anEntryOpenedFromItsNotificationAndCancelledLeavesTheListWithoutItsOwnRow() throws IOException {
        logIn("+79990000001");
        int id = book(LocalDate.now().plusDays(4) + " 12:00", 11, 101, "");
        // Sends a push whose payload carries the new record's id, so the notification it posts
        // opens that entry.
        push("{\"t\":\"ir\",\"r\":" + id + "}", "Новая запись");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification's content PendingIntent and recovers the Intent it
        // wraps. Starting the activity with it below acts like tapping the notification.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class, tap).setup().get();
        // The activity opens straight onto the entry page, without going through the drawer.
        View page = shown(main, "EntryFragment");
        layout(main);

        page.findViewById(R.id.cancel_button).performClick();
        confirm(main, "EntryFragment", "CancelEntryDialog");
        waitFor("the cancel", () -> Json.i(server.state().find("records", id), "status") == 2);
        // Cancelling from a notification-opened page still lands on the future list rather than
        // closing the activity.
        shown(main, "FutureEntries");
        layout(main);
        assertFalse(texts(list(main, "FutureEntries")).contains("Женская стрижка"));
        assertTrue(texts(list(main, "FutureEntries")).contains("Мужская стрижка"));
    }

    @Test
    public void pastEntriesShowInThePastTabAndClearingTheArchiveEmptiesIt() {
        logIn("+79990000001");
        GarnetixActivity main = openEntries();
        // The archive-clear item is hidden on the future tab and shows once the past tab is
        // selected.
        assertFalse(clearShown(main));
        tab(main, main.getString(R.string.past_visit));

        RecyclerView past = list(main, "PastEntries");
        // User 1 has four past records; their rows include the cancelled and completed status
        // texts checked next.
        waitFor("the past entries", () -> past.getAdapter().getItemCount() == 4);
        layout(main);
        assertTrue(texts(past).containsAll(List.of("Мужская стрижка, Стрижка бороды", "Дневной макияж",
                main.getString(R.string.cancel_entry_txt), main.getString(R.string.completed_entry_txt))));

        assertTrue(clearShown(main));
        main.getToolbar().getMenu().performIdentifierAction(R.id.archive_clear, 0);
        // The delete dialog is shown by the PastEntries fragment, so it is looked up in that
        // fragment's children.
        confirm(main, "PastEntries", "DeleteDialog");
        waitFor("the cleared archive", () -> past.getAdapter().getItemCount() == 0);
        layout(main);
        assertTrue(texts(main.findFragment("PastEntries").getView()).contains("Записей пока нет"));
        // Clearing archives every one of user 1's records except id 5, the future entry. For
        // example, id 5 must have archived false, and any past id must have archived true.
        for (Map<String, Object> rec : server.state().where("records", "user", 1))
            assertEquals(Json.i(rec, "id") != 5, Json.b(rec, "archived"));
    }

    @Test
    public void thePastTabShowsItsEntriesAgainAfterBackFromOne() {
        logIn("+79990000001");
        GarnetixActivity main = openEntries();
        tab(main, main.getString(R.string.past_visit));
        RecyclerView past = list(main, "PastEntries");
        // The count is exactly 4 here and after each return below, so reopening the tab must not
        // add the rows a second time.
        waitFor("the past entries", () -> past.getAdapter().getItemCount() == 4);
        layout(main);
        row(past, "Дневной макияж").performClick();
        shown(main, "EntryFragment");

        main.onBackPressed();
        // Going back recreates the list, so it is looked up again through list() rather than
        // reused from the old view.
        shown(main, "PastEntries");
        layout(main);
        waitFor("the past entries again", () -> list(main, "PastEntries").getAdapter().getItemCount() == 4);
        // Switching to the future tab and back reloads the past tab; it must still hold the same
        // four rows.
        tab(main, main.getString(R.string.my_entries));
        tab(main, main.getString(R.string.past_visit));
        waitFor("the past entries once more", () -> list(main, "PastEntries").getAdapter().getItemCount() == 4);
        layout(main);
        assertTrue(texts(list(main, "PastEntries")).contains("Дневной макияж"));
    }

    @Test
    public void movedEntryComesBackFromTheWizardToItsRow() throws IOException {
        logIn("+79990000001");
        GarnetixActivity main = openEntries();
        RecyclerView future = list(main, "FutureEntries");
        // A future row's delete button opens a choice of actions; choose() picks the move one.
        row(future, "Мужская стрижка").findViewById(R.id.delete_button).performClick();
        choose(R.id.move);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The move wizard is started for result with request code 1220, the same code the page's
        // move button uses further down.
        assertEquals(1220, started.requestCode);
        EntryActivity wizard = wizard(started.intent);
        assertEquals(EntryActivity.MOVE_MODE, wizard.getCreateMode());
        // Record 5 is the fixture's future "Мужская стрижка" entry, with master 11.
        assertEquals(5, started.intent.getLongExtra("entry_id", 0));
        assertEquals(11, started.intent.getIntExtra("master_id", 0));

        // The wizard's last step (the stand-in's hold and move) and its result, as SuperEntrySummary sets it.
        String day = LocalDate.now().plusDays(4).toString();
        // Holds 16:00 four days ahead for master 11 and service 102. The update below then moves
        // record 5 onto that hold.
        Map<String, Object> held = call("beauty.service.example/api/record/reservation/",
                "company=1&date=" + day + "+16:00&masters[0][11][102]=1");
        // The hold's id is the first element of data.record in the answer.
        int heldId = ((Number) Json.list(Json.map(held, "data"), "record").get(0)).intValue();
        Map<String, Object> moved = call("api-beauty.service.example/record/update/",
                "record_id=5&reservation_id=" + heldId);
        // The update answer's data is written back to text and parsed into an Entry, so the result
        // carries what the wizard would return.
        Intent result = new Intent().putExtra("entry", new Entry(new JSON(Json.write(Json.map(moved, "data")))));
        // Delivers the result to the activity as if the wizard had finished with RESULT_OK.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        layout(main);

        // The same row now shows the new 16:00 – 16:30 span, and the list still has one row, so
        // the moved entry replaced its row instead of adding one.
        assertTrue(texts(row(future, "Мужская стрижка")).get(0).contains("16:00 – 16:30"));
        assertEquals(1, future.getAdapter().getItemCount());
    }

    @Test
    public void repeatAndMoveOpenTheWizardInTheirModesWithTheEntrysMasterAndServices() {
        logIn("+79990000001");
        GarnetixActivity main = openEntries();
        RecyclerView future = list(main, "FutureEntries");
        row(future, "Мужская стрижка").performClick();
        View page = shown(main, "EntryFragment");
        layout(main);

        // Repeat starts the wizard in retry mode with code 2002, carrying the entry's master and
        // its service 102.
        page.findViewById(R.id.retry_button).performClick();
        ShadowActivity.IntentForResult repeat = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2002, repeat.requestCode);
        EntryActivity wizard = wizard(repeat.intent);
        assertEquals(EntryActivity.RETRY_MODE, wizard.getCreateMode());
        assertEquals(11, repeat.intent.getIntExtra("master_id", 0));
        assertEquals(102, services(repeat.intent).get(0).getID());
        // In retry mode the wizard's step area is hidden.
        assertEquals(View.GONE, wizard.findViewById(R.id.step_area).getVisibility());

        page.findViewById(R.id.move_button).performClick();
        ShadowActivity.IntentForResult move = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1220, move.requestCode);
        assertEquals(EntryActivity.MOVE_MODE, wizard(move.intent).getCreateMode());
        assertEquals(5, move.intent.getLongExtra("entry_id", 0));
        assertEquals(102, services(move.intent).get(0).getID());

        // Back from the entry page returns to the tabs screen.
        main.onBackPressed();
        shown(main, "EntriesFragment");
        layout(main);
        tab(main, main.getString(R.string.past_visit));
        RecyclerView past = list(main, "PastEntries");
        // The past tab must list each entry once, four rows, after the earlier navigation.
        waitFor("each past entry once", () -> past.getAdapter().getItemCount() == 4);
        layout(main);
        // This past row has two services; repeating it carries both, together with its master 21.
        row(past, "Мужская стрижка, Стрижка бороды").findViewById(R.id.delete_button).performClick();
        choose(R.id.past_repeat_entries);
        ShadowActivity.IntentForResult pastRepeat = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryActivity.RETRY_MODE, wizard(pastRepeat.intent).getCreateMode());
        assertEquals(21, pastRepeat.intent.getIntExtra("master_id", 0));
        assertEquals(2, services(pastRepeat.intent).size());
    }

    @Test
    public void anEntryThatCanNoLongerBeCancelledStaysListed() {
        logIn("+79990000001");
        GarnetixActivity main = openEntries();
        RecyclerView future = list(main, "FutureEntries");
        // Record 5's status is changed on the server after the list has loaded, so the row is
        // still shown but the server refuses the cancel.
        server.state().find("records", 5).put("status", 2);
        row(future, "Мужская стрижка").findViewById(R.id.delete_button).performClick();
        choose(R.id.cancel_entry);
        confirm(main, "FutureEntries", "CancelEntryDialog");

        // The refusal shows the error_on_canceling toast, and the row stays in the list.
        waitFor("the error", () -> main.getString(R.string.error_on_canceling).equals(ShadowToast.getTextOfLatestToast()));
        layout(main);
        assertTrue(texts(future).contains("Мужская стрижка"));
    }

    @Test
    public void afterABookingTheOfferOpensMyEntries() {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // Starts the booking wizard the way the main screen does, then reads the intent it
        // launched.
        main.startEntryByServicesOrWorker(new Intent(main, EntryActivity.class));
        Intent booking = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returns result code 221 with an empty "super" list of entries, which makes the main
        // screen offer to go to my entries.
        shadowOf(main).receiveResult(booking, 221, new Intent().putParcelableArrayListExtra("super", new ArrayList<Entry>()));
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("GoToEntryDialog");
        // Accepting the offer opens the entries screen, where the fixture's future entry loads.
        offer.getDialog().findViewById(R.id.turn_on_button).performClick();
        waitFor("my entries", () -> shownView(main, "FutureEntries") != null);
        RecyclerView future = list(main, "FutureEntries");
        waitFor("the future entries", () -> future.getAdapter().getItemCount() == 1);
        layout(main);
        assertTrue(texts(future).contains("Мужская стрижка"));
    }

    @Test
    public void guestSeesTheLoginButtonInsteadOfEntries() {
        // With no logIn the user is a guest: the login panel shows and the future list stays
        // empty.
        GarnetixActivity main = openEntries();
        View screen = main.findFragment("EntriesFragment").getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.auth_layout).getVisibility());
        assertEquals(0, list(main, "FutureEntries").getAdapter().getItemCount());

        screen.findViewById(R.id.auth_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is started for result with request code 1.
        assertEquals(1, login.requestCode);
    }

    // ---- steps ----

    /** Starts the main screen and picks "my entries" in the drawer. */
    private static GarnetixActivity openEntries() {
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // The drawer row is found by the localized "my entries" title.
        row(drawer(main), main.getString(R.string.my_entries)).performClick();
        waitFor("my entries", () -> shownView(main, "FutureEntries") != null);
        if (Preferences.getInstance().isUserAuthenticated()) {
            RecyclerView future = list(main, "FutureEntries");
            waitFor("the future entries", () -> future.getAdapter().getItemCount() > 0);
        }
        layout(main);
        return main;
    }

    /** Books an entry over the stand-in's API, as the wizard does (holding the time, then confirming it); the entry's id. */
    private static int book(String time, int worker, int service, String comment) throws IOException {
        Map<String, Object> held = call("beauty.service.example/api/record/reservation/",
                "company=1&date=" + time.replace(' ', '+') + "&masters[0][" + worker + "][" + service + "]=1");
        int id = ((Number) Json.list(Json.map(held, "data"), "record").get(0)).intValue();
        call("api-beauty.service.example/record/multi_reservation_confirm/",
                "records[" + id + "][remind]=0&records[" + id + "][comment]=" + URLEncoder.encode(comment, "UTF-8"));
        assertEquals(1, Json.i(server.state().find("records", id), "status"));
        return id;
    }

    /**
     * Posts a form body to the test server with the current session token as a query parameter and
     * parses the JSON answer. It fails the test unless error.code is 0, printing the whole answer.
     */
    private static Map<String, Object> call(String path, String body) throws IOException {
        URL url = new URL(server.url() + "/" + path + "?token=" + Preferences.getInstance().getToken());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // setDoOutput(true) makes HttpURLConnection send the body with a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream is what completes the request; the answer is decoded as UTF-8
        // before parsing.
        try (InputStream in = connection.getInputStream()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> answer = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(answer.toString(), 0, Json.i(Json.map(answer, "error"), "code"));
            return answer;
        }
    }

    /** Starts the booking wizard from the intent the entries screen sent. */
    private static EntryActivity wizard(Intent intent) {
        // The wizard counts as ready only once its CreateEntryWrapper fragment exists and has a
        // view.
        EntryActivity wizard = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        waitFor("the wizard", () -> wizard.getSupportFragmentManager().findFragmentByTag("CreateEntryWrapper") != null
                && wizard.getSupportFragmentManager().findFragmentByTag("CreateEntryWrapper").getView() != null);
        return wizard;
    }

    private static ArrayList<CategoryService> services(Intent intent) {
        // The chosen services travel as a parcelable list under "services".
        return intent.getParcelableArrayListExtra("services");
    }

    /**
     * Selects a tab by its title in the indicator, lets the switch run for 100 ms, then lays the
     * screen out so the new tab's rows are bound.
     */
    private static void tab(GarnetixActivity main, String title) {
        click(main.findViewById(R.id.indicator), title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        layout(main);
    }

    /**
     * The item may be missing from the menu, as well as hidden; either case counts as not shown.
     */
    private static boolean clearShown(GarnetixActivity main) {
        android.view.MenuItem clear = main.getToolbar().getMenu().findItem(R.id.archive_clear);
        return clear != null && clear.isVisible();
    }

    /** The list of a tab. */
    private static RecyclerView list(GarnetixActivity main, String tab) {
        // Every tab's fragment uses the same future_visit_list id, the past tab included, so only
        // the fragment tag picks the list.
        return main.findFragment(tab).getView().findViewById(R.id.future_visit_list);
    }

    /** Presses the confirming button of a dialog shown by a fragment. */
    private static void confirm(GarnetixActivity main, String fragment, String dialog) {
        // Idles first so the dialog's fragment is added before the lookup, and again after the
        // click so the confirmation's work runs. The fragment argument must be the one whose child
        // manager shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment owner = main.findFragment(fragment);
        DialogFragment shown = (DialogFragment) owner.getChildFragmentManager().findFragmentByTag(dialog);
        shown.getDialog().findViewById(R.id.turn_on_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the whole window at exactly 800 by 2000 pixels, so lists make and bind
     * views for the rows that fit.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 2000);
    }
}
