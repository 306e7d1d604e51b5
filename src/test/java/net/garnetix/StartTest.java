/*
 * Covers what StartActivity does before the main screen: a guest passes straight through to the
 * catalog, a city stored only by name is resolved to an id first, and a logged-in user with
 * unreviewed visits is held on the visits list while one without visits goes on.
 */
package net.garnetix;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.StartActivity;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start and the post-visit prompt. */
public class StartTest extends AppTestBase {

    @Test
    public void guestGoesFromTheLauncherToTheMainScreenWithTheCatalog() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // For a guest the start screen finishes during setup, and next returns the main activity
        // it started.
        assertTrue(start.isFinishing());
        GarnetixActivity main = next(start, GarnetixActivity.class);

        waitFor("the catalog", () -> main.findViewById(R.id.container_splash).getVisibility() == View.GONE);
        assertTrue(texts(drawer(main)).contains(main.getString(R.string.catalog)));
        assertTrue(main.findFragment("CatalogFragment").isAdded());
    }

    @Test
    public void aCityKnownOnlyByItsNameIsLookedUpBeforeTheStart() {
        // A city id of 0 with a name stored is the case that needs a lookup by name.
        Preferences.getInstance().getEditor().putString("city", "Казань").putInt("city_id", 0).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        waitFor("the main screen", start::isFinishing);
        SimpleItem city = Preferences.getInstance().getCity();
        assertEquals("Казань", city.getValue());
        // A positive id shows the lookup filled the city in.
        assertTrue(city.getId() > 0);
        next(start, GarnetixActivity.class);
    }

    @Test
    public void userWithUnreviewedVisitsSeesThemFirst() {
        logIn("+79990000001");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        waitFor("the visits", () -> start.findViewById(R.id.container_splash).getVisibility() == View.GONE);
        // Unreviewed visits keep the start screen open; this user has two.
        assertFalse(start.isFinishing());
        RecyclerView list = start.findViewById(R.id.visits);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void userWithoutVisitsGoesOnToTheMainScreen() {
        // This user has no visits, so the start screen finishes on its own.
        logIn("+79990000002");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        waitFor("the main screen", start::isFinishing);
        next(start, GarnetixActivity.class);
    }
}
