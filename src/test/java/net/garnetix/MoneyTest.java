/*
 * Robolectric tests of the drawer's money screens (city campaigns, my discounts, bonus cards and
 * balances) and of the company pages, booking wizard and operation lists they open. Each test
 * signs in where needed, opens a screen from the drawer, waits for its list, then reads row texts
 * through shown(), which lays a list out at 800 by 1600. Only rows that fit in that height are
 * read, so later rows are scrolled into view first. Server state is changed directly to add
 * operations, remove a company or end the session. Wizard launches are found with started(), which
 * skips other activities started on the way.
 */
package net.garnetix;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import net.garnetix.activity.EntryActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.dashboard.CatalogFragment;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Campaigns, my discounts, bonuses, balance, and the operations they open. */
public class MoneyTest extends AppTestBase {

    @Test
    public void campaignsOfTheCityOpenOneToRecordAndShare() {
        logIn("+79990000001");
        GarnetixActivity main = openFromDrawer(R.string.discounts);
        RecyclerView list = main.findViewById(R.id.discount_list);
        waitFor("the campaigns", () -> list.getAdapter().getItemCount() > 0);
        // The first page of city campaigns holds five; a sixth arrives only after scrolling to the
        // end.
        assertEquals(5, list.getAdapter().getItemCount());
        List<String> rows = shown(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Чистка лица за полцены", "Студия красоты «Нега»",
                "Стрижка и борода −30%", "Барбершоп «Борода»")));
        // Scrolling far past the end reaches the list's last row, which requests the next page.
        list.smoothScrollBy(0, 100000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 6);
        // The sixth row lies below the 1600-pixel window, so it is scrolled into view before its
        // text is read.
        list.scrollToPosition(5);
        assertTrue(shown(list).contains("Мужская стрижка за полцены"));
        list.scrollToPosition(0);
        // Back at the top, the rows are laid out again so child 0 is the first campaign.
        shown(list);

        list.getChildAt(0).performClick();
        View page = waitForCampaign(main);
        // The page shows the title, discount, view count, description and company. The shown "9"
        // matches the server's stored views for share 3, checked next.
        assertTrue(texts(page).containsAll(List.of("Чистка лица за полцены", "50%", "9",
                "Первая чистка лица для новых клиентов за полцены.", "Студия красоты «Нега»")));
        assertEquals(9, Json.i(server.state().find("shares", 3), "view"));
        // The campaign pager holds two pages.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.discount_pager)).getAdapter().getCount());

        main.findViewById(R.id.record_button).performClick();
        ShadowActivity.IntentForResult record = started(main, EntryActivity.class);
        assertEquals(3, record.intent.getIntExtra("discount_id", 0));
        // Booking from a campaign passes discount 3, create_mode 33 and the campaign's company, id
        // 4.
        assertEquals(33, record.intent.getIntExtra("create_mode", 0));
        assertEquals(4, ((Company) record.intent.getParcelableExtra("beauty_shop")).getId());

        Menu menu = main.getToolbar().getMenu();
        // The toolbar's first menu item shares the campaign and starts a chooser. The chooser
        // wraps the share intent in EXTRA_INTENT, and its text is the campaign's public link.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://beauty.service.example/shares/3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void comingBackFromACampaignTheNextPageIsAddedOnce() {
        // No logIn: a guest can browse campaigns.
        GarnetixActivity main = openFromDrawer(R.string.discounts);
        waitFor("the campaigns", () -> ((RecyclerView) main.findViewById(R.id.discount_list)).getAdapter().getItemCount() == 5);
        shown((RecyclerView) main.findViewById(R.id.discount_list));
        ((RecyclerView) main.findViewById(R.id.discount_list)).getChildAt(0).performClick();
        waitForCampaign(main);
        main.onBackPressed();
        // Back rebuilds the list, so the view is looked up again instead of keeping the old
        // reference.
        waitFor("the campaigns again", () -> main.findViewById(R.id.discount_list) != null);

        RecyclerView list = main.findViewById(R.id.discount_list);
        shown(list);
        list.smoothScrollBy(0, 100000);
        waitFor("the next page", () -> list.getAdapter().getItemCount() > 5);
        // Paging after coming back adds exactly one page, six rows rather than seven.
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void aCompanysCampaignsOpenOneThatBooksItsServices() {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        ((CatalogFragment) main.findFragment("CatalogFragment")).onCompanyClicked(1, "Салон красоты «Лаванда»");
        RecyclerView widgets = waitForCompanyPage(main);
        shown(widgets);
        // The campaigns widget is the parent of its pager; its "more" button opens that company's
        // campaigns.
        View campaignsWidget = (View) widgets.findViewById(R.id.discounts_pager).getParent();
        campaignsWidget.findViewById(R.id.more_button).performClick();
        waitFor("the company's campaigns", () -> main.findViewById(R.id.discount_list) != null
                && ((RecyclerView) main.findViewById(R.id.discount_list)).getAdapter().getItemCount() > 0);
        RecyclerView list = main.findViewById(R.id.discount_list);
        assertEquals(4, list.getAdapter().getItemCount());
        List<String> rows = shown(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Маникюр и гель-лак −15%", "Скидка 20% на окрашивание",
                "Женская стрижка −25% по будням", "Мужская стрижка за полцены")));
        // The company list holds only company 1's four campaigns; another company's campaign is
        // absent.
        assertFalse(rows.contains("Стрижка и борода −30%"));

        // The third laid-out row is the weekday haircut campaign, which the next check confirms.
        list.getChildAt(2).performClick();
        assertTrue(texts(waitForCampaign(main)).contains("Женская стрижка −25% по будням"));
        main.findViewById(R.id.services_button).performClick();
        waitFor("the campaign's services", () -> main.findViewById(R.id.all_services_list) != null
                && ((RecyclerView) main.findViewById(R.id.all_services_list)).getAdapter().getItemCount() > 0);
        RecyclerView services = main.findViewById(R.id.all_services_list);
        List<String> shownServices = shown(services);
        assertTrue(shownServices.toString(), shownServices.containsAll(List.of("Женская стрижка", "25%")));
        // The campaign's services list only the services it covers, each with the campaign's 25%.
        assertFalse(shownServices.contains("Мужская стрижка"));
        services.getChildAt(0).performClick();
        // Choosing a service makes the "next" action appear; it is searched from the window's
        // root.
        waitFor("the choice", () -> main.getWindow().getDecorView().findViewById(R.id.action_next) != null);
        main.getWindow().getDecorView().findViewById(R.id.action_next).performClick();

        // The wizard gets code 2002, discount 6, company 1 and the chosen service 101.
        ShadowActivity.IntentForResult record = started(main, EntryActivity.class);
        assertEquals(2002, record.requestCode);
        assertEquals(6, record.intent.getIntExtra("discount_id", 0));
        assertEquals(1, ((Company) record.intent.getParcelableExtra("beauty_shop")).getId());
        List<CategoryService> chosen = record.intent.getParcelableArrayListExtra("services");
        assertEquals(101, chosen.get(0).getID());
    }

    @Test
    public void myDiscountsOpenTheirCompany() {
        logIn("+79990000001");
        GarnetixActivity main = openFromDrawer(R.string.discounts_title);
        RecyclerView list = main.findViewById(R.id.rv_discounts);
        waitFor("the discounts", () -> list.getAdapter().getItemCount() > 0);
        // Each discount row gives a company name and its percent, in this order.
        assertEquals(List.of("Салон красоты «Лаванда»", "10%", "Барбершоп «Борода»", "5%"), shown(list));

        // Child 1 is the second company's row; its page title and description must be the
        // barbershop's.
        list.getChildAt(1).performClick();
        RecyclerView widgets = waitForCompanyPage(main);
        assertEquals("Барбершоп «Борода»", main.getSupportActionBar().getTitle());
        assertTrue(shown(widgets).contains("Мужские стрижки и уход за бородой. Запись с предоплатой."));
    }

    @Test
    public void bonusCardsOpenTheirOperationsAndBooking() {
        logIn("+79990000001");
        GarnetixActivity main = openFromDrawer(R.string.bonuses_title);
        RecyclerView cards = main.findViewById(R.id.rv_bonuses);
        waitFor("the bonuses", () -> cards.getAdapter().getItemCount() > 0);
        List<String> shown = shown(cards);
        // Index 3, the first card's fourth text, is not checked; the second card's texts start at
        // index 4.
        assertEquals(List.of("Салон красоты «Лаванда»", "Кешбэк 5%", "350 RUB"), shown.subList(0, 3));
        assertEquals(List.of("Барбершоп «Борода»", "Кешбэк 3%"), shown.subList(4, 6));

        // The card's booking link opens a dialog that asks how to book; its workers button starts
        // the wizard with create_mode 22 for the card's company.
        cards.getChildAt(0).findViewById(R.id.tv_entry).performClick();
        waitFor("the booking choice", () -> main.findFragment("PreCreateEntryDialog") != null);
        ((DialogFragment) main.findFragment("PreCreateEntryDialog")).getDialog()
                .findViewById(R.id.workers_button).performClick();
        ShadowActivity.IntentForResult entry = started(main, EntryActivity.class);
        assertEquals(2002, entry.requestCode);
        assertEquals(22, entry.intent.getIntExtra("create_mode", 0));
        assertEquals("Салон красоты «Лаванда»", ((Company) entry.intent.getParcelableExtra("beauty_shop")).getName());

        // Tapping the card itself, rather than its booking link, opens that company's operations
        // with its name as the title.
        cards.getChildAt(1).performClick();
        RecyclerView operations = waitForOperations(main);
        assertEquals("Барбершоп «Борода»", main.getSupportActionBar().getTitle());
        assertTrue(shown(operations).containsAll(List.of("Начисление за визит", "+57")));
    }

    @Test
    public void balanceRowOpensItsOperations() {
        logIn("+79990000001");
        GarnetixActivity main = openFromDrawer(R.string.balance_title);
        RecyclerView list = main.findViewById(R.id.rv_balance);
        waitFor("the balances", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(List.of("Салон красоты «Лаванда»", "1,000 RUB", "Барбершоп «Борода»", "1,500 RUB"), shown(list));

        list.getChildAt(0).performClick();
        RecyclerView operations = waitForOperations(main);
        List<String> rows = shown(operations);
        // Amounts keep their sign and thousands separator: "-1,000" for a payment, "+2,000" for a
        // top-up.
        assertTrue(rows.toString(), rows.containsAll(List.of("Оплата маникюра", "-1,000", "Пополнение баланса", "+2,000")));

        // The operations screen's menu item opens the company whose balance it shows.
        main.getToolbar().getMenu().performIdentifierAction(R.id.menu_operation, 0);
        waitForCompanyPage(main);
        assertEquals("Салон красоты «Лаванда»", main.getSupportActionBar().getTitle());
    }

    @Test
    public void operationsComeInPagesAsTheListIsScrolled() {
        logIn("+79990000001");
        // Adds 45 bonus operations for user 1 at company 2, timed 10:01 through 10:45 so each has
        // its own time. With the fixture's own rows the card has 46 in all; the first page shows
        // 40 of them.
        for (int i = 1; i <= 45; i++) {
            server.state().insert("operations", Json.obj("user", 1L, "company", 2L, "kind", "bonus", "type", "debt",
                    "sum", 10L, "operationSum", 200L, "name", "Визит " + i, "cashback", 5L,
                    "insert", String.format("2026-01-01 10:%02d:00", i)));
        }
        GarnetixActivity main = openFromDrawer(R.string.bonuses_title);
        RecyclerView cards = main.findViewById(R.id.rv_bonuses);
        waitFor("the bonuses", () -> cards.getAdapter().getItemCount() > 0);
        shown(cards);
        cards.getChildAt(1).performClick();
        RecyclerView operations = waitForOperations(main);
        assertEquals(40, operations.getAdapter().getItemCount());

        shown(operations);
        // Scrolling to the end loads the second page, bringing the count to 46.
        operations.scrollBy(0, 100000);
        waitFor("the second page", () -> operations.getAdapter().getItemCount() == 46);
        // A second scroll past the end must not load the page again, so the count stays at 46.
        operations.scrollBy(0, 100000);
        waitFor("the list to settle", () -> true);
        assertEquals(46, operations.getAdapter().getItemCount());
        // The earliest added operation is among the rows shown after paging.
        assertTrue(shown(operations).contains("Визит 1"));
    }

    @Test
    public void retrofitErrorsShowTheServersMessageAndAnExpiredSessionGoesToLogin() {
        logIn("+79990000001");
        GarnetixActivity main = openFromDrawer(R.string.bonuses_title);
        RecyclerView cards = main.findViewById(R.id.rv_bonuses);
        waitFor("the bonuses", () -> cards.getAdapter().getItemCount() > 0);
        shown(cards);
        // Removing company 1 from the server makes the card's booking request fail with the
        // server's message. The choice dialog then does not open, and the user stays signed in.
        server.state().table("companies").removeIf(c -> Json.i(c, "id") == 1);
        cards.getChildAt(0).findViewById(R.id.tv_entry).performClick();
        waitFor("the error", () -> "Компания не найдена".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.findFragment("PreCreateEntryDialog"));
        assertTrue(Preferences.getInstance().isUserAuthenticated());

        // Ending the session on the server makes the next request fail with the login-required
        // message. The app then signs out and starts LoginActivity.
        server.state().endSession(Preferences.getInstance().getToken());
        openDrawerRow(main, R.string.balance_title);
        waitFor("the login", () -> !Preferences.getInstance().isUserAuthenticated());
        assertEquals("Требуется авторизация", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static GarnetixActivity openFromDrawer(int title) {
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        openDrawerRow(main, title);
        return main;
    }

    private static void openDrawerRow(GarnetixActivity main, int title) {
        row(drawer(main), main.getString(title)).performClick();
        // A condition that holds at once, passed to waitFor right after the drawer click.
        waitFor("the drawer's part", () -> true);
    }

    /** The first activity of the class that the given one started, skipping the others it started. */
    private static ShadowActivity.IntentForResult started(Activity from, Class<? extends Activity> expected) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null) {
            // A started intent may have no component, such as an implicit one; it is skipped
            // rather than dereferenced.
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(expected.getName()))
                return started;
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    private static RecyclerView waitForCompanyPage(GarnetixActivity main) {
        // Waits for the company fragment's view, then for its widget list to fill, before handing
        // the list back.
        waitFor("the company", () -> shownView(main, "CompanyFragmentV2") != null);
        RecyclerView widgets = shownView(main, "CompanyFragmentV2").findViewById(R.id.company_widgets);
        waitFor("the company's page", () -> widgets.getAdapter().getItemCount() > 0);
        return widgets;
    }

    private static View waitForCampaign(GarnetixActivity main) {
        // The campaign page counts as open only when its layout exists and is visible.
        waitFor("the campaign", () -> main.findViewById(R.id.discount_layout) != null
                && main.findViewById(R.id.discount_layout).getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.discount_layout);
    }

    private static RecyclerView waitForOperations(GarnetixActivity main) {
        waitFor("the operations", () -> main.findViewById(R.id.rv_operations) != null
                && ((RecyclerView) main.findViewById(R.id.rv_operations)).getAdapter().getItemCount() > 0);
        return main.findViewById(R.id.rv_operations);
    }

    /** The texts of a list's rows, laid out as on a screen. */
    private static List<String> shown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        return texts(list);
    }
}
