package net.garnetix;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guestGoesFromTheLauncherToTheMainScreenWithItsDrawer() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(GarnetixActivity.class.getName(), intent.getComponent().getClassName());

        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class, intent).setup().get();
        RecyclerView drawer = main.findViewById(R.id.navigation_list);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 800, 2000);
        assertTrue(drawer.getAdapter().getItemCount() > 1);
        assertTrue(main.findFragment("CatalogFragment") != null);
    }
}
