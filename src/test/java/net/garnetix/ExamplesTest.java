/*
 * Exercises a company's work examples in GarnetixActivity: from the first catalog company's page
 * widget into the grid (ExamplesFragment), from a grid cell into the list (ExampleListFragment),
 * and from there to liking, the favourites filter in the toolbar menu, booking with the example's
 * master, the master's page and paging. Tests check both what the lists show and the server state,
 * such as user 1's favoriteExamples. Loading is asynchronous, so every step waits with waitFor,
 * and layOut is called before reading rows so the RecyclerView has bound its children.
 */
package net.garnetix;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.activity.EntryActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.model.Company;

import standin.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A company's work examples in a grid and a list, favourites and the favourites filter, the way on. */
public class ExamplesTest extends AppTestBase {

    @Test
    public void aFavouredExampleShowsUnderTheFavouritesFilterAndLeavesItWhenUnfavoured() {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        RecyclerView list = exampleList(main, 2);
        // The third row shows its master, a like count of 4 and the book button.
        assertEquals(List.of("Анна Смирнова", "4", "Записаться"), texts(list.getChildAt(2)));
        // Tapping the like count raises it to 5 and adds example 1 to user 1's favoriteExamples on
        // the server.
        list.getChildAt(2).findViewById(R.id.favorites_count).performClick();
        waitFor("the like", () -> texts(layOut(list).getChildAt(2)).contains("5"));
        assertTrue(Json.ints(server.state().userById(1), "favoriteExamples").contains(1));

        // The unfavorite menu item switches to the favourites filter; the favorite item then
        // becomes visible to switch back.
        main.getToolbar().getMenu().performIdentifierAction(R.id.unfavorite, 0);
        waitFor("the favourites", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(List.of("Мария Кузнецова", "Анна Смирнова"), masters(list));
        assertTrue(main.getToolbar().getMenu().findItem(R.id.favorite).isVisible());

        // Unliking the second row under the filter removes it from the list, leaving one row.
        layOut(list).getChildAt(1).findViewById(R.id.favorites_count).performClick();
        waitFor("the unlike", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Мария Кузнецова"), masters(list));
        assertFalse(Json.ints(server.state().userById(1), "favoriteExamples").contains(1));
    }

    @Test
    public void fromAnExampleToBookingWithItsMasterAndToTheMastersPage() {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        RecyclerView list = exampleList(main, 0);

        // The book button starts EntryActivity for a result with the row's master id 11 and
        // company 1.
        list.getChildAt(2).findViewById(R.id.entry_button).performClick();
        ShadowActivity.IntentForResult entry = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), entry.intent.getComponent().getClassName());
        assertEquals(11, entry.intent.getIntExtra("master_id", 0));
        assertEquals(1, ((Company) entry.intent.getParcelableExtra("beauty_shop")).getId());

        layOut(list).getChildAt(1).findViewById(R.id.company_area).performClick();
        // The master's page is ready only once its specialty text ("Колорист") has loaded.
        waitFor("the master's page", () -> shownView(main, "WorkerFragment") != null
                && texts(shownView(main, "WorkerFragment")).contains("Колорист"));
        assertTrue(texts(shownView(main, "WorkerFragment")).contains("Мария Кузнецова"));
    }

    @Test
    public void theNextPageOfExamplesIsInsertedBelowTheFirstInTheGridAndInTheList() {
        // 98 extra examples plus the company's three give 101 in all.
        for (int i = 0; i < 98; i++)
            server.state().insert("examples", Json.obj("company", 1, "worker", 11, "image", "example-bob", "insert", "@-30 12:00", "likes", 0));
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        ((RecyclerView) layOut(companyFromCatalog(main, 0)).findViewById(R.id.examples)).getChildAt(0).performClick();
        waitFor("the grid", () -> shownView(main, "ExamplesFragment") != null && ((RecyclerView)
                shownView(main, "ExamplesFragment").findViewById(R.id.examples)).getAdapter().getItemCount() == 48);
        RecyclerView grid = shownView(main, "ExamplesFragment").findViewById(R.id.examples);
        // Scrolling to the end inserts 48 more at position 48, giving 96.
        assertEquals(List.of(48, 48), nextPage(grid, 96));

        grid.getChildAt(0).performClick();
        RecyclerView list = shown(main, "ExampleListFragment").findViewById(R.id.examples);
        // The list opened from the grid starts with the grid's 96 and adds the last 5 at position
        // 96, giving 101.
        assertEquals(List.of(96, 5), nextPage(list, 101));
    }

    /**
     * Opens the first company's examples from its page and, from the grid, the list at the given cell;
     * the company's examples, newest first, are those of Ольга, Мария and Анна.
     */
    private static RecyclerView exampleList(GarnetixActivity main, int cell) {
        // The company page's examples widget opens the grid on a tap of its first cell.
        RecyclerView widget = layOut(companyFromCatalog(main, 0)).findViewById(R.id.examples);
        widget.getChildAt(0).performClick();
        // The grid is ready when it shows the company's three examples.
        waitFor("the grid", () -> shownView(main, "ExamplesFragment") != null && ((RecyclerView)
                shownView(main, "ExamplesFragment").findViewById(R.id.examples)).getChildCount() == 3);
        ((RecyclerView) shownView(main, "ExamplesFragment").findViewById(R.id.examples)).getChildAt(cell).performClick();
        return layOut((RecyclerView) shown(main, "ExampleListFragment").findViewById(R.id.examples));
    }

    /**
     * Each row's first text is its master's name.
     */
    private static List<String> masters(RecyclerView list) {
        layOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(texts(list.getChildAt(i)).get(0));
        return names;
    }

    /** Scrolls the list to its end and waits for its next page: the start and count of the rows that the list was told are inserted. */
    private static List<Integer> nextPage(RecyclerView list, int count) {
        List<Integer> inserted = new ArrayList<>();
        // The observer records each inserted range as start and count, so one insert yields e.g.
        // [48, 48].
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int itemCount) {
                inserted.addAll(List.of(start, itemCount));
            }
        });
        // Scrolling to the last row makes the list ask for its next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("the next page", () -> list.getAdapter().getItemCount() == count);
        return inserted;
    }
}
