/*
 * Drives the app under Robolectric through choosing a country and city, browsing the paged catalog
 * and its map, and opening a company's page with its sub-screens. Each test checks both the views
 * and what the server records. Tests seed server.state() or write Preferences before startMain,
 * because the activity reads them when it starts. Screens are reached by clicks and toolbar
 * actions, and their fragments are found by tag with inherited helpers, while waitFor polls until
 * asynchronous loads have landed. The private list helper lays a RecyclerView out at 1080x20000,
 * so every row is bound; rows, names and openCompany depend on that.
 */
package net.garnetix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import net.garnetix.activity.EntryActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.ChooseCityFragment;
import net.garnetix.fragment.dashboard.CatalogFragment;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Country and city, the catalog and its map, the company page and its screens. */
public class CatalogTest extends AppTestBase {

    // ---- country and city ----

    @Test
    public void userChoosesCountryAndCityAndTheCatalogShowsItsCompanies() {
        // The user logs in before the start so that the chosen city is also sent for user 1, whose
        // record the last check reads.
        logIn("+79990000001");
        GarnetixActivity main = startMain();
        // The toolbar's filter action opens ChooseCityFragment on top of the catalog.
        main.getToolbar().getMenu().performIdentifierAction(R.id.filter_settings, 0);
        View cities = shown(main, "ChooseCityFragment");
        waitFor("the cities", () -> rows(cities, R.id.cities).contains("Казань"));
        // The "without city" option always leads the list, ahead of the loaded cities.
        assertEquals(main.getString(R.string.without_city), rows(cities, R.id.cities).get(0));
        ((SearchView) main.getToolbar().getMenu().findItem(R.id.search).getActionView()).setQuery("пет", false);
        // setQuery with submit false only filters as the text changes, and "пет" narrows the list
        // to a single city.
        assertEquals(Collections.singletonList("Санкт-Петербург"), rows(cities, R.id.cities));

        // Choosing a country swaps in ChooseCountryFragment. Picking Belarus brings back a fresh
        // ChooseCityFragment, so its view is looked up again as belarus rather than reusing
        // cities.
        cities.findViewById(R.id.country_layout).performClick();
        click(list(shown(main, "ChooseCountryFragment"), R.id.country_list), "Беларусь");
        View belarus = shown(main, "ChooseCityFragment");
        waitFor("the cities of Belarus", () -> rows(belarus, R.id.cities).contains("Минск"));
        assertEquals("Беларусь", ((TextView) belarus.findViewById(R.id.country_name)).getText().toString());
        click(list(belarus, R.id.cities), "Минск");
        belarus.findViewById(R.id.confirmation_button).performClick();

        View catalog = shown(main, "CatalogFragment");
        waitFor("the catalog of Minsk", () -> rows(catalog, R.id.beauty_shop_list).contains("Салон «Крокус»"));
        // Minsk's catalog holds exactly one company.
        assertEquals(1, list(catalog, R.id.beauty_shop_list).getAdapter().getItemCount());
        assertEquals("Минск", Preferences.getInstance().getCity().getValue());
        // The city goes to the server in a separate request, so this waits until user 1's record
        // holds city 5.
        waitFor("the city sent", () -> Json.i(server.state().userById(1), "city") == 5);
    }

    /** The system's geocoder, which finds Kazan at any point. */
    @Implements(Geocoder.class)
    public static class KazanGeocoder {
        /**
         * Replaces Geocoder.getFromLocation for the test that names this shadow. It ignores the
         * coordinates and maxResults and always returns the same single address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The country name and locality set here are joined into the "Россия, Казань" question
            // checked below.
            Address address = new Address(new Locale("ru", "RU"));
            address.setCountryCode("RU");
            address.setCountryName("Россия");
            address.setLocality("Казань");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = KazanGeocoder.class)
    public void cityFoundFromTheLocationIsConfirmedAndChosen() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Turning location off before the start makes the city chooser show GpsSettingsDialog.
        shadowOf(locationManager).setLocationEnabled(false);
        GarnetixActivity main = startMain();
        main.getToolbar().getMenu().performIdentifierAction(R.id.filter_settings, 0);
        View cities = shown(main, "ChooseCityFragment");
        DialogFragment gps = (DialogFragment) main.findFragment("ChooseCityFragment").getChildFragmentManager()
                .findFragmentByTag("GpsSettingsDialog");
        // The dialog's turn-on button opens the system location settings. The test then enables
        // location itself, as a user would before coming back.
        gps.getDialog().findViewById(R.id.turn_on_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(locationManager).setLocationEnabled(true);
        waitFor("the cities", () -> rows(cities, R.id.cities).contains("Казань"));

        ((ChooseCityFragment) main.findFragment("ChooseCityFragment")).onLocationChanged(location(55.79, 49.12));
        // The location is fed straight to the fragment's listener. Advancing the main looper by
        // three seconds lets the posted work that raises SpecifyCityDialog run before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        DialogFragment dialog = (DialogFragment) main.findFragment("ChooseCityFragment").getChildFragmentManager()
                .findFragmentByTag("SpecifyCityDialog");
        TextView question = dialog.getDialog().findViewById(R.id.city);
        assertEquals("Россия, Казань", question.getText().toString());
        dialog.getDialog().findViewById(R.id.yes_button).performClick();

        View catalog = shown(main, "CatalogFragment");
        waitFor("the catalog of Kazan", () -> rows(catalog, R.id.beauty_shop_list).contains("Салон «Мята»"));
        // Confirming the dialog stores Kazan with id 3 as the chosen city.
        assertEquals(3, Preferences.getInstance().getCity().getId());
    }

    // ---- the catalog and its map ----

    @Test
    public void catalogLoadsTheNextFiftyWhenTheListIsScrolledToItsEnd() {
        for (int i = 1; i <= 60; i++) {
            // Sixty companies with ids as house numbers are put in city 4. The counts of 50 and
            // then 60 below take them as that city's whole catalog, so it spans two pages of
            // fifty.
            server.state().insert("companies", Json.obj("name", "Салон №" + i, "city", 4, "street", "ул. Ленина",
                    "house", String.valueOf(i), "lat", 55.03, "lng", 82.92, "currency", "RUB", "image", "salon-myata",
                    "categories", Json.arr("Парикмахерская"), "phones", Json.arr("73832000000"), "hours", Json.obj()));
        }
        // The city is written under the keys "city" and "city_id" before the start, so the first
        // load asks for city 4. commit writes it at once, before the activity reads it.
        Preferences.getInstance().getEditor().putString("city", "Новосибирск").putInt("city_id", 4).commit();
        GarnetixActivity main = startMain();
        RecyclerView catalog = main.findViewById(R.id.beauty_shop_list);
        // Only the first page of fifty is loaded at first.
        assertEquals(50, catalog.getAdapter().getItemCount());

        // Scrolling to index 49, the last row of the first page, triggers the load of the next
        // page, which brings the count to 60.
        scrollTo(catalog, 49);
        waitFor("the next page", () -> catalog.getAdapter().getItemCount() == 60);
        // This list is not laid out tall, so row 60 must be scrolled into view before find can see
        // it.
        scrollTo(catalog, 59);
        assertNotNull(find(catalog, "Салон №60"));
    }

    @Test
    public void catalogIsSortedByDistanceAndReloadedAfterAMoveFar() {
        // Granting fine location lets the catalog sort by distance.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Preferences.getInstance().getEditor().putString("city", "Москва").putInt("city_id", 1).commit();
        // The last known point is stored before the start, and the first load measures distances
        // from it.
        Preferences.getInstance().setLastLat(55.7495);   // on the Arbat
        Preferences.getInstance().setLastLng(37.5916);
        GarnetixActivity main = startMain();
        View catalog = main.findFragment("CatalogFragment").getView();
        // The vip company comes first, then the others from the nearest.
        assertEquals(Arrays.asList("Салон красоты «Лаванда»", "Барбершоп «Борода»", "Елена Васильева"), names(catalog));

        ((CatalogFragment) main.findFragment("CatalogFragment")).onLocationChanged(location(55.6767, 37.5633));
        // A new point far from the first makes the catalog reload. After the reload, Elena moves
        // to the second place, right after the vip company.
        waitFor("the reload", () -> names(catalog).indexOf("Елена Васильева") == 1);
        // The reload only reorders the same three companies.
        assertEquals(3, names(catalog).size());
    }

    @Test
    public void catalogErrorsShowTheErrorScreenOrEndTheSession() {
        // With the server's "unavailable" setting on, the start shows the error screen in place of
        // the fragment container.
        server.state().settings().put("unavailable", 1);
        GarnetixActivity down = startMain();
        assertEquals(View.VISIBLE, down.findViewById(R.id.error_screen).getVisibility());
        assertEquals(View.GONE, down.findViewById(R.id.container).getVisibility());
        assertTrue(texts(down.findViewById(R.id.error_screen)).contains("Сервис временно недоступен"));

        // The server is back, but the logged-in user's token is ended there. The app is then
        // expected to drop the session and load the guest catalog.
        server.state().settings().put("unavailable", 0);
        logIn("+79990000001");
        server.state().endSession(Preferences.getInstance().getToken());
        GarnetixActivity main = startMain();
        waitFor("the guest's catalog", () -> main.findFragment("CatalogFragment") != null
                && main.findFragment("CatalogFragment").getView() != null
                && names(main.findFragment("CatalogFragment").getView()).contains("Барбершоп «Борода»"));
        // The rejected token leaves the app unauthenticated, and no error screen is shown.
        assertFalse(Preferences.getInstance().isUserAuthenticated());
        assertEquals(View.GONE, main.findViewById(R.id.error_screen).getVisibility());
    }

    @Test
    public void mapOfTheCatalogShowsCompanyCardsWithRouteEntryAndPage() {
        logIn("+79990000001");
        Preferences.getInstance().getEditor().putString("city", "Москва").putInt("city_id", 1).commit();
        GarnetixActivity main = startMain();
        // The toolbar's map action opens MapCatalogFragment, whose pager has one card per company
        // of Moscow.
        main.getToolbar().getMenu().performIdentifierAction(R.id.map, 0);
        View map = shown(main, "MapCatalogFragment");
        ViewPager pager = map.findViewById(R.id.company_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(texts(pager).contains("Салон красоты «Лаванда»"));

        // row finds the card that shows this company's name.
        View card = row(pager, "Салон красоты «Лаванда»");
        // The route button starts an ACTION_VIEW intent with a geo URI whose query begins with the
        // company's latitude.
        card.findViewById(R.id.route_button).performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString(), route.getDataString().startsWith("geo:0,0?q=55.76"));

        card.findViewById(R.id.popup).performClick();
        // The first item of the card's popup asks for PreCreateEntryDialog. Idling the looper
        // commits that fragment so it can be found.
        popupList().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment choice = (DialogFragment) main.findFragment("MapCatalogFragment").getChildFragmentManager()
                .findFragmentByTag("PreCreateEntryDialog");
        // The services choice starts EntryActivity with company 1 and create_mode 33.
        choice.getDialog().findViewById(R.id.services_button).performClick();
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(1, ((Company) entry.getParcelableExtra("beauty_shop")).getId());
        assertEquals(33, entry.getIntExtra("create_mode", 0));

        // Tapping the card body opens the company page, which is ready once its widgets list has
        // rows.
        card.findViewById(R.id.card_view).performClick();
        View page = shown(main, "CompanyFragmentV2");
        waitFor("the company", () -> list(page, R.id.company_widgets).getAdapter().getItemCount() > 0);
    }

    // ---- the company page and its screens ----

    @Test
    public void companyPageShowsTheServersWidgetsInOrderAndTheClientsBonuses() {
        logIn("+79990000001");
        GarnetixActivity main = startMain();
        View page = openCompany(main, "Салон красоты «Лаванда»");
        RecyclerView widgets = list(page, R.id.company_widgets);
        // The widgets list was laid out tall by list, so each widget is a child here. The first
        // text of each is its title, and the titles are joined with ';' to check the server's
        // order.
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < widgets.getChildCount(); i++)
            order.append(texts(widgets.getChildAt(i)).get(0)).append(';');
        assertEquals("Акции;Описание;Интерьер;Услуги;Мастера;Примеры работ;Ссылки;Отзывы;", order.toString());
        assertTrue(texts(widgets).contains("Скидка 20% на окрашивание"));
        assertTrue(texts(widgets).contains("Анна Смирнова"));
        String bonus = ((TextView) page.findViewById(R.id.tv_bonus)).getText().toString();
        String cashback = ((TextView) page.findViewById(R.id.tv_cashback)).getText().toString();
        // The bonus line ends with the company_my_bonuses string, and the cashback line starts
        // with the "before" string followed by " 5%".
        assertTrue(bonus, bonus.endsWith(main.getString(R.string.company_my_bonuses)));
        assertTrue(cashback, cashback.startsWith(main.getString(R.string.before) + " 5%"));
    }

    @Test
    public void workersListLeadsToTheWorkerAndHisChosenServicesToTheEntry() {
        logIn("+79990000001");
        List<Object> workers = Json.list(server.state().find("companies", 1), "workers");
        // Three workers with ids 91 to 93, each offering service 101, are added to company 1's
        // workers, so the full list below counts six.
        for (int i = 1; i <= 3; i++) {
            workers.add(Json.obj("id", 90 + i, "name", "Мастер " + i, "post", "Стилист", "category", "Парикмахеры",
                    "image", "master-anna", "services", Json.arr(101)));
        }
        GarnetixActivity main = startMain();
        View page = openCompany(main, "Салон красоты «Лаванда»");
        RecyclerView widgets = list(page, R.id.company_widgets);
        // The "more" button of the "Мастера" widget opens the full WorkersFragment.
        row(widgets, "Мастера").findViewById(R.id.more_button).performClick();
        View all = shown(main, "WorkersFragment");
        waitFor("the workers", () -> rows(all, R.id.all_workers_list).contains("Мастер 3"));
        assertEquals(6, list(all, R.id.all_workers_list).getAdapter().getItemCount());

        click(list(all, R.id.all_workers_list), "Анна Смирнова");
        View worker = shown(main, "WorkerFragment");
        waitFor("the worker", () -> worker.findViewById(R.id.worker_view).getVisibility() == View.VISIBLE);
        assertEquals("Стилист-парикмахер", ((TextView) worker.findViewById(R.id.worker_type)).getText().toString());
        // The worker's blurred logo is drawn after loading, so this waits for a drawable.
        waitFor("the blurred background", () -> ((ImageView) worker.findViewById(R.id.logo_background)).getDrawable() != null);

        worker.findViewById(R.id.description_button).performClick();
        assertTrue(texts(shown(main, "TextFragment")).contains("Стаж 8 лет. Сложные стрижки и укладки."));
        // Back returns to WorkerFragment, whose view is looked up again before use.
        main.onBackPressed();
        shown(main, "WorkerFragment").findViewById(R.id.show_all_worker_services).performClick();
        View services = shown(main, "ServicesFragment");
        waitFor("the worker's services", () -> services.findViewById(R.id.services_area).getVisibility() == View.VISIBLE);
        // The worker's services list holds only what this worker offers: colouring is listed, but
        // the manicure is not.
        List<String> shown = texts(list(services, R.id.all_services_list));
        assertTrue(shown.toString(), shown.contains("Окрашивание в один тон"));
        assertFalse(shown.toString(), shown.contains("Маникюр классический"));

        // Services are picked in this order, and the entry's "services" extra keeps that order.
        click(list(services, R.id.all_services_list), "Мужская стрижка");
        click(list(services, R.id.all_services_list), "Окрашивание в один тон");
        // action_next lives in the toolbar rather than in the fragment, so it is found through the
        // window's decor view.
        main.getWindow().getDecorView().findViewById(R.id.action_next).performClick();
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(1, ((Company) entry.getParcelableExtra("beauty_shop")).getId());
        // The entry carries the picked worker's id, 11, as master_id.
        assertEquals(11, entry.getIntExtra("master_id", 0));
        List<CategoryService> chosen = entry.getParcelableArrayListExtra("services");
        assertEquals("Мужская стрижка", chosen.get(0).getName());
        assertEquals("Окрашивание в один тон", chosen.get(1).getName());
    }

    @Test
    public void serviceAlbumLinkCallAndMapOpenFromTheCompanyPage() {
        // No login here, so a guest can open these screens.
        GarnetixActivity main = startMain();
        View page = openCompany(main, "Салон красоты «Лаванда»");
        // Clicking a service in the services widget opens its description with its workers.
        click(list(page, R.id.company_widgets), "Женская стрижка");
        View service = shown(main, "ServiceDescriptionFragment");
        waitFor("the service", () -> service.findViewById(R.id.service_view).getVisibility() == View.VISIBLE);
        assertTrue(texts(service).contains("Стрижка с мытьём головы и укладкой."));
        assertTrue(texts(service).contains("Мария Кузнецова"));
        main.onBackPressed();

        // The page view is looked up again after each back press, and the row of the "Интерьер"
        // widget holds the photo gallery.
        RecyclerView gallery = row(list(shown(main, "CompanyFragmentV2"), R.id.company_widgets), "Интерьер")
                .findViewById(R.id.interior);
        // The first photo opens the album on item 0 of three.
        gallery.getChildAt(0).performClick();
        View album = shown(main, "AlbumFragment");
        ViewPager photos = album.findViewById(R.id.garnetix_ad_pager);
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals(0, photos.getCurrentItem());
        waitFor("the photo", () -> ((ImageView) photos.findViewById(R.id.photo)).getDrawable() != null);
        main.onBackPressed();

        RecyclerView links = row(list(shown(main, "CompanyFragmentV2"), R.id.company_widgets), "Ссылки")
                .findViewById(R.id.links);
        // The first link opens the in-app web view on that URL.
        links.getChildAt(0).performClick();
        WebView web = shown(main, "SimpleWebViewFragment").findViewById(R.id.web_view);
        assertEquals("https://vk.com/lavanda", shadowOf(web).getLastLoadedUrl());
        main.onBackPressed();

        View company = shown(main, "CompanyFragmentV2");
        // The call button lists the company's two phones in a popup. Picking the first shows
        // CallDialog in the activity's own fragment manager, not in the page's child manager.
        company.findViewById(R.id.call_button).performClick();
        ListView phones = popupList();
        assertEquals(2, phones.getAdapter().getCount());
        phones.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment call = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CallDialog");
        call.getDialog().findViewById(R.id.turn_on_button).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the phone as the app formats it.
        assertEquals("+7 (495) 123-45-67", dial.getData().getSchemeSpecificPart());

        // The map button opens MapFragment, which gets its MarkerOptions in its arguments under
        // "mapViewSaveState"; the latitude is compared to within 0.001.
        company.findViewById(R.id.map_button).performClick();
        shown(main, "MapFragment");
        Fragment map = main.findFragment("MapFragment");
        MarkerOptions marker = map.getArguments().getParcelable("mapViewSaveState");
        assertEquals(55.7649, marker.getPosition().latitude, 0.001);
    }

    @Test
    public void recordStartsTheEntryWithTheMasterOrAfterAChoiceInASalon() {
        logIn("+79990000001");
        GarnetixActivity main = startMain();
        // For Elena's company, id 3, the record button starts the entry at once. Its master_id is
        // the id of the company's first worker on the server.
        openCompany(main, "Елена Васильева").findViewById(R.id.record_button).performClick();
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(3, ((Company) entry.getParcelableExtra("beauty_shop")).getId());
        Map<String, Object> elena = (Map<String, Object>) Json.list(server.state().find("companies", 3), "workers").get(0);
        assertEquals(Json.i(elena, "id"), entry.getIntExtra("master_id", 0));

        main.onBackPressed();
        shown(main, "CatalogFragment");
        // In the barbershop, company 2, recording first asks through PreCreateEntryDialog.
        // Choosing workers starts the entry with create_mode 22.
        openCompany(main, "Барбершоп «Борода»").findViewById(R.id.record_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment choice = (DialogFragment) main.findFragment("CompanyFragmentV2").getChildFragmentManager()
                .findFragmentByTag("PreCreateEntryDialog");
        choice.getDialog().findViewById(R.id.workers_button).performClick();
        entry = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(2, ((Company) entry.getParcelableExtra("beauty_shop")).getId());
        assertEquals(22, entry.getIntExtra("create_mode", 0));
    }

    // ---- helpers ----

    private static View openCompany(GarnetixActivity main, String name) {
        // Clicks the company's row in the tall-laid catalog and waits until the page's widgets
        // have loaded.
        click(list(main.findFragment("CatalogFragment").getView(), R.id.beauty_shop_list), name);
        View page = shown(main, "CompanyFragmentV2");
        waitFor("the company", () -> list(page, R.id.company_widgets).getAdapter().getItemCount() > 0);
        return page;
    }

    private static Location location(double latitude, double longitude) {
        // Only latitude and longitude matter to the listeners fed here; "fused" is just the
        // provider name.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Scrolls a list of the screen as the user would. */
    private static void scrollTo(RecyclerView list, int position) {
        // scrollToPosition only requests the move. Idling the looper for 100 ms runs the layout
        // and any load-more callback it causes.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lays a list out on a tall screen, so that all its rows are shown. */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // A RecyclerView creates children only for rows that fit its size. Measuring and laying it
        // out at exactly 1080 by 20000 gives room for every row, so getChildCount covers the whole
        // list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The first text of each row of a list. */
    private static List<String> rows(View root, int id) {
        // Rows without any text are skipped, so the result can be shorter than the child count.
        RecyclerView list = list(root, id);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = texts(list.getChildAt(i));
            if (!texts.isEmpty())
                rows.add(texts.get(0));
        }
        return rows;
    }

    /**
     * Reads each row's R.id.name view rather than its first text, since a catalog row can show
     * other text before the name.
     */
    private static List<String> names(View catalog) {
        RecyclerView list = list(catalog, R.id.beauty_shop_list);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }
}
