/*
 * Checks the update prompt and the rate prompt by starting the main activity repeatedly and
 * finding each dialog in the fragment manager. The update prompt is dismissable on the first
 * start, absent on the next, and comes back as a prompt that cannot be dismissed once the server's
 * minAppVersion setting is 6.
 */
package net.garnetix;

import android.support.v4.app.DialogFragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.dialog.UpdateDialog;
import net.garnetix.dialog.rate.AddReviewDialog;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Constants;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app update prompt and the rate-the-app prompt. */
public class PromptsTest extends AppTestBase {

    /**
     * Dialogs are looked up under their class's simple name as the tag; null means not shown.
     */
    private static DialogFragment dialog(GarnetixActivity main, Class<?> type) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    @Test
    public void aNewerVersionIsOfferedOnceAndACriticalOneEveryTime() {
        GarnetixActivity main = startMain();
        waitFor("the update prompt", () -> dialog(main, UpdateDialog.class) != null);
        assertTrue(dialog(main, UpdateDialog.class).isCancelable());

        // A second start in the same test offers nothing, since the ordinary update was already
        // offered once.
        assertNull(dialog(startMain(), UpdateDialog.class));

        server.state().settings().put("minAppVersion", 6);
        GarnetixActivity third = startMain();
        waitFor("the critical prompt", () -> dialog(third, UpdateDialog.class) != null);
        assertFalse(dialog(third, UpdateDialog.class).isCancelable());
    }

    @Test
    public void theRatePromptShowsOnceAfterEnoughLaunches() {
        // Runs LAUNCH_COUNT − 1 times (for a count of 5, four recorded launches), so the next
        // start is expected to bring the prompt.
        for (int i = 1; i < Constants.LAUNCH_COUNT; i++)
            Preferences.getInstance().setLaunchTimes();
        assertNotNull(dialog(startMain(), AddReviewDialog.class));
        // The following start shows no rate prompt.
        assertNull(dialog(startMain(), AddReviewDialog.class));
    }
}
