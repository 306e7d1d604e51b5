package net.garnetix;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.firebase.FCMService;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;

import standin.Json;
import standin.StandInServer;
import standin.State;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, started in-process once and reset before
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;

    @BeforeClass
    public static void startStandIn() {
        // Started only when none exists yet, so later classes reuse the same server and its URL.
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("garnetix.server", server.url());
        }
    }

    @Before
    public void resetStandIn() {
        // Each test starts from the server's initial state, whatever the previous test changed.
        server.reset();
    }

    /**
     * Creates the content providers of the manifest, as the system does when the app starts and
     * Robolectric does not (the Facebook SDK starts from one).
     */
    @Before
    public void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // The array is null when the manifest declares no providers.
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers)
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
    }

    /** Stores a known user of the stand-in with a new session, as a login would. */
    protected static void logIn(String phone) {
        State state = server.state();
        Map<String, Object> user = state.userByPhone(phone);
        String json = Json.write(state.userJson(user, state.startSession(user), server.url()));
        Preferences.getInstance().setUserData(new JSON(json));
        Preferences.getInstance().setUserAuthentication(true);
    }

    /** Runs the main looper until the condition holds: the answers come on background threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, Duration.ZERO, condition);
    }

    /** As waitFor, moving the main looper's clock on by the step before each look, so that delayed steps run. */
    protected static void waitFor(String what, Duration step, BooleanSupplier condition) {
        // With a zero step the clock never moves, so only tasks already due run.
        BooleanSupplier look = step.isZero() ? condition : () -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.getAsBoolean();
        };
        // Fifteen seconds of wall time at most; the condition is looked at first, so one that
        // already holds ends the wait at once.
        long end = System.currentTimeMillis() + 15000;
        while (!look.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // Runs what background threads have posted so far, then sleeps briefly to let them go
            // on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more run, for what the step that made the condition true posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main activity and waits for its first screen, the catalog. */
    protected static GarnetixActivity startMain() {
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // Both conditions: the fragment can exist while the splash still covers it.
        waitFor("the catalog", () -> main.findFragment("CatalogFragment") != null
                && main.findViewById(R.id.container_splash).getVisibility() == View.GONE);
        return main;
    }

    /** A push as Firebase delivers it; message is the text of its notification, or null. */
    protected static void push(String params, String message) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("salon@fcm").addData("params", params);
        if (message != null)
            push.addData("message", message);
        // The service is created and handed the message directly; no connection to Firebase is
        // made.
        Robolectric.setupService(FCMService.class).onMessageReceived(push.build());
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + intent);
        // Built from that same intent, so its extras reach the new activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The drawer's list of the main activity, laid out so that its rows exist (row 0: the user). */
    protected static RecyclerView drawer(Activity main) {
        RecyclerView drawer = main.findViewById(R.id.navigation_list);
        // A spec of 0 is UNSPECIFIED; the fixed 800x2000 layout is what creates the rows.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 800, 2000);
        return drawer;
    }

    /** Taps the given row of the catalog of a started main activity and returns the company page once loaded. */
    protected static View companyFromCatalog(GarnetixActivity main, int row) {
        waitFor("the catalog", () -> main.findViewById(R.id.container_splash).getVisibility() == View.GONE);
        RecyclerView catalog = layOut(shownView(main, "CatalogFragment").findViewById(R.id.beauty_shop_list));
        // row counts laid-out children; an index past them gives null and fails here.
        catalog.getChildAt(row).performClick();
        // Waits for the page's layout to be visible, not just for the fragment to exist.
        waitFor("the company page", () -> shownView(main, "CompanyFragmentV2") != null
                && shownView(main, "CompanyFragmentV2").findViewById(R.id.company_layout).getVisibility() == View.VISIBLE);
        return shownView(main, "CompanyFragmentV2");
    }

    /** The view of the fragment of that class, once it has one; null before. */
    protected static View shownView(NavigationActivity activity, String fragment) {
        Fragment found = activity.findFragment(fragment);
        return found == null ? null : found.getView();
    }

    /** Waits until the fragment of that class is resumed with a view, then its view. */
    protected static View shown(NavigationActivity activity, String fragment) {
        // Resumed as well: a view can exist before the fragment reaches resume.
        waitFor(fragment, () -> shownView(activity, fragment) != null && activity.findFragment(fragment).isResumed());
        return shownView(activity, fragment);
    }

    /** The dialog that the fragment shows, once it is shown. */
    protected static DialogFragment dialog(Fragment parent, String tag) {
        waitFor(tag, () -> parent.getChildFragmentManager().findFragmentByTag(tag) != null);
        return dialog(parent.getChildFragmentManager().findFragmentByTag(tag));
    }

    /** The dialog fragment, once its dialog exists. */
    protected static DialogFragment dialog(Fragment fragment) {
        assertNotNull(fragment);
        // The fragment can be added before its dialog is created.
        waitFor("the dialog", () -> ((DialogFragment) fragment).getDialog() != null);
        return (DialogFragment) fragment;
    }

    /** Lays a view out 800 px wide at its full height, so that all rows of its lists exist. */
    protected static <T extends View> T layOut(T view) {
        // AT_MOST 100000 lets lists grow to hold every row instead of recycling those off screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 800, view.getMeasuredHeight());
        return view;
    }

    /** The texts of the shown text views under a view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // INVISIBLE and GONE both hide the whole subtree here.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped, so blank labels do not show in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    /** The text view under a view that shows the text (shown or not), or null. */
    protected static View find(View view, String text) {
        // contentEquals compares styled text by its characters, where equals on a CharSequence
        // would not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the view (the row of a list, a tab) that shows the text, and runs what the click posted. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("no " + text + " in " + texts(root));
        // Climbs to the nearest ancestor with a click listener, such as a list row.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The child of a list or pager that shows the text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The list of the popup window shown last (the items of a popup menu, the rows of a list popup). */
    protected static ListView popupList() {
        return listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    /** Picks an item of the popup menu shown last. */
    protected static void choose(int itemId) {
        ListView items = popupList();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The listener gets no view; position and id are both i.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView listIn(View view) {
        // Depth first: the first ListView found in the popup's content is taken.
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
