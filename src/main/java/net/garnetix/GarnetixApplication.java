/*
 * Gives the Garnetix base class this app's settings as a Config built from fixed values.
 */
package net.garnetix;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.util.Config;

/**
 * The app itself: the Garnetix core with this app's settings.
 */
public class GarnetixApplication extends Garnetix {

    /**
     * Returns a new Config on every call, with GarnetixActivity as its main activity class.
     */
    @Override
    protected Config onCreateConfig() {
        return new Config.Builder()
                .appID("garnetix")
                .version("1.10")
                .pushTag("net.garnetix.PUSH")
                .mainActivityClass(GarnetixActivity.class)
                .string("garnetix-android")
                .build();
    }
}
