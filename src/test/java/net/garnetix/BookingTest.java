/*
 * Drives the booking wizard of EntryActivity under Robolectric against a local server whose state
 * the tests read and change directly. start() sets the shared fields controller, activity and
 * root, so it must run before any step helper. Each test picks services and a master by tapping
 * visible texts, moves on with the toolbar's last menu item and picks times, then checks both the
 * screen and the server's records, which go from HELD to ACTIVE or are removed. Times and holds
 * arrive asynchronously, so the helpers poll with waitFor, and several of them lock server.state()
 * while reading or writing records.
 */
package net.garnetix;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garnetix.activity.EntryActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.model.Company;
import net.garnetix.model.Entry;
import net.garnetix.view.time.DayTimeLine;
import net.garnetix.view.time.DayTimeView;
import net.garnetix.view.time.MultiEntryTimeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Booking;
import standin.Json;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking in EntryActivity, started as the company page starts it (services first, create_mode 33). */
@Config(qualifiers = "w400dp-h2000dp")
public class BookingTest extends AppTestBase {

    /**
     * Ids as the server state uses them: LAVANDA and BORODA are company ids, MARIA and ANNA worker
     * ids, HAIRCUT and MEN_HAIRCUT service ids, matched against the "worker" and "services" fields
     * of records.
     */
    private static final int LAVANDA = 1, BORODA = 2, MARIA = 13, ANNA = 11, HAIRCUT = 101, MEN_HAIRCUT = 102;

    /**
     * Kept so that a test can drive the activity through pause, stop and destroy itself.
     */
    private ActivityController<EntryActivity> controller;
    private EntryActivity activity;
    private View root;

    @Test
    public void oneServiceAtOneTimeIsBookedAndReturnedToTheCaller() {
        start();
        chooseServices("Женская стрижка");
        click("Мария Кузнецова");
        menuNext();
        String time = pickTime();
        // The hold is user 1's HELD record; its time ends with the picked "HH:mm" plus ":00"
        // seconds, e.g. "… 10:30:00" for "10:30".
        Map<String, Object> hold = waitForHolds(1).get(0);
        assertEquals(MARIA, Json.i(hold, "worker"));
        assertTrue(Json.str(hold, "time").endsWith(" " + time + ":00"));

        // The second menuNext leaves the time choice for the summary, which offers the record
        // button.
        menuNext();
        waitForText("Записаться");
        assertTrue(texts(root).containsAll(List.of("Мария Кузнецова", "Женская стрижка")));
        root.findViewById(R.id.note).performClick();
        // The note row opens DescriptionDialog as a child of the summary fragment; the typed
        // comment is confirmed with its button.
        DialogFragment comment = dialog(activity.findFragment("SuperEntrySummary"), "DescriptionDialog");
        ((EditText) comment.getDialog().findViewById(R.id.description_text)).setText("Без укладки");
        comment.getDialog().findViewById(R.id.dialog_button).performClick();
        // Idling the main looper lets the dialog's dismissal and the summary's text update run
        // before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Spinner) root.findViewById(R.id.remind_chooser)).setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(root).containsAll(List.of("Без укладки", "За 2 часа")));
        root.findViewById(R.id.record_button).performClick();

        // The activity finishes only after it has set its result, so waiting for finishing also
        // waits for the result.
        waitFor("the result", activity::isFinishing);
        assertEquals(221, shadowOf(activity).getResultCode());
        ArrayList<Entry> entries = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("super");
        assertEquals(1, entries.size());
        assertEquals(Json.i(hold, "id"), entries.get(0).getId());
        assertEquals(MARIA, entries.get(0).getWorkerID());
        // The booked record has the hold's id, so confirming turns the existing hold ACTIVE rather
        // than adding a record.
        Map<String, Object> entry = server.state().find("records", Json.i(hold, "id"));
        assertEquals(Booking.ACTIVE, Json.i(entry, "status"));
        assertEquals("Без укладки", Json.str(entry, "comment"));
        assertEquals(120, Json.i(entry, "remind"));
        assertEquals("Вы успешно записаны", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalServicesAreBookedAtDifferentTimes() {
        start();
        chooseServices("Женская стрижка", "Мужская стрижка");
        click("Мария Кузнецова");
        menuNext();
        waitForText("В разное время");
        // "В разное время" gives each entry its own time list; each pickTime then works on the
        // first list that still offers a choice.
        root.findViewById(R.id.different_time_button).performClick();

        String first = pickTime();
        // Waiting for the first hold before the second pick keeps the holds in the order the times
        // were picked.
        waitForHolds(1);
        String second = pickTime();
        List<Map<String, Object>> held = waitForHolds(2);
        menuNext();
        waitForText("Записаться").performClick();

        waitFor("the result", activity::isFinishing);
        ArrayList<Entry> entries = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("super");
        assertEquals(2, entries.size());
        assertEquals(MARIA, entries.get(0).getWorkerID());
        // Only one master was tapped, yet the second entry's worker is ANNA, both in the result
        // and in the second hold below.
        assertEquals(ANNA, entries.get(1).getWorkerID());
        for (Map<String, Object> h : held)
            assertEquals(Booking.ACTIVE, Json.i(server.state().find("records", Json.i(h, "id")), "status"));
        assertEquals(List.of(MARIA, ANNA), List.of(Json.i(held.get(0), "worker"), Json.i(held.get(1), "worker")));
        assertTrue(Json.str(held.get(0), "time").endsWith(" " + first + ":00"));
        assertTrue(Json.str(held.get(1), "time").endsWith(" " + second + ":00"));
    }

    @Test
    public void aTimeTakenMeanwhileShowsTheUpdateDialogAndIsNoLongerOffered() {
        start();
        chooseServices("Женская стрижка");
        click("Мария Кузнецова");
        menuNext();
        // Checks that a time booked by someone else meanwhile triggers the update dialog and
        // disappears after the update.
        takeTheSecondTimeMeanwhileAndUpdate(new Booking.Part(MARIA, List.of(HAIRCUT)));

        // Another client then takes the first three afternoon hours: after the next update the
        // afternoon's times fit on one line, as tall as the morning's.
        MultiEntryTimeView page = firstTimes();
        // The DayTimeView holds one DayTimeLine per part of the day: child 0 is the morning, child
        // 1 the afternoon.
        DayTimeView quarters = page.findViewById(R.id.spinners_area);
        DayTimeLine morning = (DayTimeLine) quarters.getChildAt(0), afternoon = (DayTimeLine) quarters.getChildAt(1);
        // Before the afternoon booking the afternoon's times need two lines.
        assertEquals(2, afternoon.getLines());
        // A 180-minute booking from 12:00 takes three afternoon hours out of the offer.
        bookMeanwhile(page, "12:00", 180, new Booking.Part(MARIA, List.of(HAIRCUT)));
        // Choosing in the afternoon's second spinner brings up UpdateTimeDialog again; its button
        // reloads the times.
        afternoon.getSpinnerAt(1).setSelection(1);
        dialog(slider(), "UpdateTimeDialog").getDialog().findViewById(R.id.update_button).performClick();
        waitFor("the afternoon on one line", () -> afternoon.getLines() == 1);
        // Measuring the whole screen at its current size makes both lines report their height
        // after the relayout, so one-line rows can be compared.
        View screen = page.getRootView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        assertEquals(morning.getMeasuredHeight(), afternoon.getMeasuredHeight());
    }

    @Test
    public void onTheOneTimeScreenUpdateNoLongerOffersATimeTakenMeanwhile() {
        start();
        chooseServices("Женская стрижка", "Мужская стрижка");
        click("Мария Кузнецова");
        menuNext();
        // Two parts on one time list: the helper books the second time for both parts' days, then
        // checks the update path as in the one-service case.
        takeTheSecondTimeMeanwhileAndUpdate(new Booking.Part(MARIA, List.of(HAIRCUT)), new Booking.Part(ANNA, List.of(MEN_HAIRCUT)));
    }

    @Test
    public void severalServicesAtOneTimeWithAnExpiredHoldGoBackToTheTimeChoice() {
        start();
        chooseServices("Женская стрижка", "Мужская стрижка");
        click("Мария Кузнецова");
        menuNext();
        // one time for all: both entries are held, one after the other
        pickTime();
        List<Map<String, Object>> held = waitForHolds(2);
        // The second entry starts 60 minutes after the first, e.g. first held at 10:00, second at
        // 11:00.
        assertEquals(State.parseDateTime(Json.str(held.get(0), "time")).plusMinutes(60),
                State.parseDateTime(Json.str(held.get(1), "time")));
        menuNext();
        waitForText("Записаться");
        // Back-dating heldUntil makes both holds expired; the lock keeps the server from reading
        // the records mid-change.
        synchronized (server.state()) {
            for (Map<String, Object> h : held) h.put("heldUntil", "2000-01-01 00:00:00");
        }

        root.findViewById(R.id.record_button).performClick();
        // Success is the summary gone and the one-time choice ("В одно время") visible again, not
        // a finished activity.
        waitFor("the time choice", () -> activity.findFragment("SuperEntrySummary") == null && find("В одно время") != null);
        assertEquals("Время бронирования истекло, выберите время заново", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Expired holds are removed from the server, so the first hold's record no longer exists.
        assertNull(server.state().find("records", Json.i(held.get(0), "id")));
        // the time is chosen anew
        pickTime();
        assertEquals(2, waitForHolds(2).size());
    }

    @Test
    public void aCompanyWithPrepaymentOffersOnlyThePaymentWhichStaysUnpaid() throws Exception {
        // This company needs prepayment, so the summary offers "Оплатить" and no "Записаться".
        start(BORODA);
        chooseServices("Стрижка бороды");
        click("Игорь Попов");
        menuNext();
        pickTime();
        Map<String, Object> hold = waitForHolds(1).get(0);
        menuNext();
        waitForText("Оплатить");
        assertNull(find("Записаться"));

        root.findViewById(R.id.payment_button).performClick();
        waitFor("the payment page", () -> activity.findFragment("PrepaymentFragment") != null);
        WebView page = (WebView) activity.findFragment("PrepaymentFragment").getView();
        String link = shadowOf(page).getLastLoadedUrl();
        // The payment page's URL names the held record in its records parameter.
        assertTrue(link.contains("records=" + Json.i(hold, "id")));
        String html;
        try (InputStream in = new URL(link).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // the page's only link leads back to the app: the payment failed
        String back = html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        // Passing the link to the WebViewClient stands for the page navigating back to the app;
        // the app reads it as a failed payment.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
        waitFor("the failure", () -> activity.findFragment("PrepaymentFragment") == null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Предоплата не прошла"));
        // After the failure the record is still HELD and the wizard stays open.
        assertEquals(Booking.HELD, Json.i(hold, "status"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheWizardReleasesTheHold() {
        start();
        chooseServices("Женская стрижка");
        click("Анна Смирнова");
        menuNext();
        pickTime();
        Map<String, Object> hold = waitForHolds(1).get(0);

        // Back asks EntryAttentionDialog first; its turn_on_button confirms leaving and finishes
        // the activity.
        activity.onBackPressed();
        waitFor("the question", () -> activity.getSupportFragmentManager().findFragmentByTag("EntryAttentionDialog") != null);
        DialogFragment attention = dialog(activity.getSupportFragmentManager().findFragmentByTag("EntryAttentionDialog"));
        attention.getDialog().findViewById(R.id.turn_on_button).performClick();
        assertTrue(activity.isFinishing());
        // The release is awaited only after the lifecycle has been driven to destroy.
        controller.pause().stop().destroy();
        waitFor("the hold to be released", () -> server.state().find("records", Json.i(hold, "id")) == null);
    }

    // ---- steps ----

    /** The company as its page builds it from the company info answer. */
    private static Company company(int id) {
        // Fetches the company info JSON from the server and builds Company from its "data" object,
        // as the company page does; any failure becomes an AssertionError, so callers need no
        // throws clause.
        try (InputStream in = new URL(server.url() + "/api-beauty.service.example/v1/company/info/?company_id=" + id).openStream()) {
            return new Company(new JSON(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data"), false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void start() {
        start(LAVANDA);
    }

    /** Starts the wizard as the company page does after "by services" in PreCreateEntryDialog. */
    private void start(int company) {
        // This phone logs in as user 1, whose records holds() looks for.
        logIn("+79990000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class);
        intent.putExtra("create_mode", 33);
        intent.putExtra("beauty_shop", company(company));
        // setup() takes the activity through create, start, resume and visible, so the first step
        // is on screen.
        controller = Robolectric.buildActivity(EntryActivity.class, intent).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
    }

    /**
     * Taps each service by its exact name, then the next action.
     */
    private void chooseServices(String... names) {
        for (String name : names) click(name);
        root.findViewById(R.id.action_next).performClick();
    }

    private void menuNext() {
        // Idling first lets the current step build its menu; the last item is the wizard's next
        // action, and idling after runs the resulting fragment change.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = activity.getToolbar().getMenu();
        menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Another client books the second time of the first shown time list (of the parts' day) first;
     * choosing it shows the update dialog, whose button reloads the times without it.
     */
    private void takeTheSecondTimeMeanwhileAndUpdate(Booking.Part... parts) {
        waitFor("a time list", () -> firstTimes() != null);
        MultiEntryTimeView page = firstTimes();
        // The time at index 1 of the first list is taken for 60 minutes before the client chooses
        // it.
        String time = (String) timeSpinner(page).getAdapter().getItem(1);
        bookMeanwhile(page, time, 60, parts);

        // Choosing the now-taken time fails to hold it, so the update dialog appears and no hold
        // exists.
        timeSpinner(page).setSelection(1);
        DialogFragment update = dialog(slider(), "UpdateTimeDialog");
        assertTrue(texts(update.getDialog().getWindow().getDecorView()).contains("Время занято, выберите другое"));
        assertTrue(holds().isEmpty());

        update.getDialog().findViewById(R.id.update_button).performClick();
        // Done once the reloaded list is not empty and no longer offers the taken time.
        waitFor("the times without " + time, () -> firstTimes() != null
                && !offered(firstTimes()).contains(time) && !offered(firstTimes()).isEmpty());
    }

    /** Another client books Мария's haircut at the time of the page's day (of the parts' days) for the minutes given. */
    private static void bookMeanwhile(MultiEntryTimeView page, String time, int minutes, Booking.Part... parts) {
        synchronized (server.state()) {
            // Booking.days maps each day to the parts' times; the page's position picks the day it
            // shows, so the record lands on that page's day.
            LocalDate day = new ArrayList<>(Booking.days(server.state(), server.state().find("companies", LAVANDA),
                    List.of(parts), null).keySet()).get(page.getPosition());
            // The record belongs to user 2, so it never counts as one of the test user's holds;
            // its time reads e.g. "<day> 12:00:00" for "12:00".
            server.state().insert("records", Json.obj("user", 2, "company", LAVANDA, "worker", MARIA,
                    "services", Json.arr(HAIRCUT), "time", day + " " + time + ":00", "duration", minutes, "status", Booking.ACTIVE));
        }
    }

    /** The fragment of the wizard's current step, which shows the update dialog. */
    private Fragment slider() {
        // The current step sits two fragment levels below CreateEntryWrapper: the first child of
        // the first child.
        return activity.findFragment("CreateEntryWrapper").getChildFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().get(0);
    }

    /** Chooses the second time of the first shown time list, waits until the app holds it and returns it. */
    private String pickTime() {
        // The time lists are bound again as each day's times arrive: wait until the shown one
        // has stayed the same for a moment.
        Spinner[] shown = {null};
        // One-element arrays let the lambda keep the last seen spinner and the moment it appeared
        // between polls.
        long[] since = {0};
        waitFor("a time list", () -> {
            MultiEntryTimeView times = firstTimes();
            Spinner found = times == null ? null : timeSpinner(times);
            // A new spinner instance means the list was bound again, which restarts the 300 ms
            // stability clock.
            if (found != shown[0]) {
                shown[0] = found;
                since[0] = System.currentTimeMillis();
            }
            return found != null && System.currentTimeMillis() - since[0] > 300;
        });
        // Counting chosen times before selecting lets the wait below detect this pick's hold
        // rather than an earlier one.
        int chosen = chosenTimes();
        Spinner spinner = shown[0];
        String time = (String) spinner.getItemAtPosition(1);
        spinner.setSelection(1);
        // A held time shows "Изменить время" in its list, so one more such label means this pick
        // is held.
        waitFor("the time to be held", () -> chosenTimes() == chosen + 1);
        return time;
    }

    /** How many time lists show a chosen time (with the button to change it). */
    private int chosenTimes() {
        int[] count = {0};
        // The predicate never matches, so find walks the whole visible tree and only counts.
        find(root, v -> {
            if (v instanceof TextView && "Изменить время".contentEquals(((TextView) v).getText())) count[0]++;
            return false;
        });
        return count[0];
    }

    private List<Map<String, Object>> waitForHolds(int count) {
        // Returns a fresh list once exactly count holds exist, in the order where() gives them.
        waitFor(count + " held reservations", () -> holds().size() == count);
        return holds();
    }

    private static List<Map<String, Object>> holds() {
        List<Map<String, Object>> held = new ArrayList<>();
        synchronized (server.state()) {
            // Only user 1's records in HELD status count; the lock keeps the server from changing
            // the table during the scan.
            for (Map<String, Object> rec : server.state().where("records", "user", 1))
                if (Json.i(rec, "status") == Booking.HELD) held.add(rec);
        }
        return held;
    }

    // ---- views ----

    private View waitForText(String text) {
        waitFor(text, () -> find(text) != null);
        return find(text);
    }

    private void click(String text) {
        View view = waitForText(text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private View find(String text) {
        // Matches the whole text exactly, on visible views only.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first shown list of times that has a time after its first (of the first entry still to choose). */
    private MultiEntryTimeView firstTimes() {
        // Lists whose spinners_area is not visible are passed over, as are those without a spinner
        // of more than one item.
        return (MultiEntryTimeView) find(root, v -> v instanceof MultiEntryTimeView
                && v.findViewById(R.id.spinners_area).getVisibility() == View.VISIBLE && timeSpinner(v) != null);
    }

    private static Spinner timeSpinner(View times) {
        // A spinner with one item or none is ignored, so only lists with a real choice count.
        return (Spinner) find(times, v -> v instanceof Spinner && ((Spinner) v).getCount() > 1);
    }

    private static List<String> offered(View times) {
        List<String> out = new ArrayList<>();
        collectTimes(times, out);
        return out;
    }

    private static void collectTimes(View v, List<String> out) {
        // Hidden subtrees offer nothing; items are collected from every visible spinner in tree
        // order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Spinner) {
            for (int i = 0; i < ((Spinner) v).getCount(); i++) out.add((String) ((Spinner) v).getItemAtPosition(i));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTimes(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Depth-first, parent before children; an invisible view hides its whole subtree. Returns the
     * first match, or null if none.
     */
    private static View find(View v, java.util.function.Predicate<View> test) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
