/*
 * Holds app-wide settings that are set once through the nested Builder and afterwards only read.
 * Builder setters return the builder for chaining. build copies whatever the builder holds at that
 * moment into a new Config. The app id setter also derives the notification channel.
 */
package net.garnetix.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public final class Config {

    private final String string;
    private final String pushTag;
    private final String appID;
    private final byte[] bytes;
    private final boolean customLogo;
    private final String version;
    private final Class mainActivity;
    private final NotificationChannel channel;
    private final String requestIdToken;
    private String onlineShopLink;

    private Config(Builder builder) {
        this.string = builder.string;
        this.pushTag = builder.pushTag;
        this.appID = builder.appID;
        // The array reference is stored as given, and bytes() returns that same array.
        this.bytes = builder.byteCode;
        this.customLogo = builder.customLogo;
        this.version = builder.version;
        this.mainActivity = builder.mainActivityClass;
        this.channel = builder.channel;
        this.requestIdToken = builder.requestIdToken;
        this.onlineShopLink = builder.onlineShopLink;
    }

    public String string() {
        return string;
    }

    public String getRequestIdToken() {
        return requestIdToken;
    }

    public String getOnlineShopLink() {
        return onlineShopLink;
    }

    public String getPushTag() {
        return pushTag;
    }

    public String getAppID() {
        return appID;
    }

    public Class getMainActivityClass() {
        return mainActivity;
    }

    public byte[] bytes() {
        return bytes;
    }

    public String getVersion() {
        return version;
    }

    public boolean isCustomLogo() {
        return customLogo;
    }

    public NotificationChannel getChannel() {
        return channel;
    }

    public static class Builder {

        /**
         * Unset strings and classes stay null, except requestIdToken, which starts with the same
         * value as Constants.RequestIdToken.PERSONAL_APP3.
         */
        private String string = null;
        private String pushTag = null;
        private String appID = null;
        private boolean customLogo = false;
        private byte[] byteCode = null;
        private String version;
        private Class mainActivityClass;
        private NotificationChannel channel;
        private String requestIdToken = "PLACEHOLDER_CLIENT_ID_3.apps.googleusercontent.com";
        private String onlineShopLink = null;

        public Builder string(String string) {
            this.string = string;
            return this;
        }

        public Builder byteCode(byte[] byteCode) {
            this.byteCode = byteCode;
            return this;
        }

        public Builder pushTag(String pushTag) {
            this.pushTag = pushTag;
            return this;
        }

        public Builder customLogo(boolean customLogo) {
            this.customLogo = customLogo;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder appID(String appID) {

            this.appID = appID;

            // The channel exists only from Android O, where NotificationChannel was added; on
            // older versions it stays null. For example, appID "shop" gives channel id "shop_01"
            // named "shop_channel", and calling appID again replaces the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel(appID + "_01", appID + "_channel", NotificationManager.IMPORTANCE_HIGH);
            }
            return this;
        }

        public Builder mainActivityClass(Class mainActivityClass) {
            this.mainActivityClass = mainActivityClass;
            return this;
        }

        public Builder requestIdToken(String requestIdToken) {
            this.requestIdToken = requestIdToken;
            return this;
        }

        public Builder onlineShopLink(String onlineShopLink) {
            this.onlineShopLink = onlineShopLink;
            return this;
        }

        /**
         * Each call makes a new Config from the builder's current values, so the builder can be
         * changed and built again.
         */
        public Config build() {
            return new Config(this);
        }
    }
}
