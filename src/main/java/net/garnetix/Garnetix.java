/*
 * Serves as the app's abstract Application base. onCreate stores the application context in a
 * static field, gets the subclass's Config through onCreateConfig, and sets up maps, a default
 * cookie manager, time-zone data and the image loader with five shared display-option sets. Most
 * other members are static helpers that read that stored context or config, so they only work
 * after onCreate has run. Instance state tracks two timers: a one-hour countdown that raises
 * possibleTimeIsOver, and a 2-second transition timer that sets wasInBackground unless it is
 * stopped first. Service URLs all pass through serverUrl, which can point them at a host given by
 * a JVM property.
 */
package net.garnetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.ColorInt;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.garnetix.util.Config;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class Garnetix extends Application {

    public static final String RELEASE_CONFIG = "service.example";

    // Aliases the release host, so code that reads SERVER_CONFIG gets "service.example".
    public static final String SERVER_CONFIG = RELEASE_CONFIG;

    private static final String TEST_CONFIG = "test.service.example";

    public static final String DO_PACKAGE = "ru.garnetix";

    // Appending a package name such as DO_PACKAGE to this prefix gives that package's store page
    // URL.
    public static final String GP_PREFIX = "https://play.google.com/store/apps/details?id=";

    // Request code for the error dialog in checkPlayServices; the activity's onActivityResult
    // receives this value when the dialog's resolution returns.
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Holds the application context rather than an Activity, so the static reference does not pin
    // any screen in memory; it stays null until onCreate sets it.
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    // 50 * 1024 * 1024 = 52,428,800 bytes, passed to the image loader as its disk cache size.
    private static final int CASH_HEAP = 50 * 1024 * 1024;//50 mb

    private Timer activityTransitionTimer;

    private TimerTask activityTransitionTimerTask;

    // Starts true, so fromBackground reports true until the first stopActivityTransitionTimer call
    // clears it.
    private boolean wasInBackground = true;

    // Delay before the transition task marks the app as backgrounded; a stop call within this
    // window cancels it.
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private static DisplayImageOptions iconOptions;

    private static DisplayImageOptions photoOptions;

    private static DisplayImageOptions roundedOptions;

    private static DisplayImageOptions logoOptions;

    private static DisplayImageOptions roundOptions;

    private final static long SLEEP_TIME = 1000 * 60 * 60;//3600 sec == 1 hour

    // Shared source of view ids on platforms without View.generateViewId()
    private static final AtomicInteger nextGenerator = new AtomicInteger(1);

    // Set only by the countdown's onFinish; no method here clears it, so once true it stays true
    // even after cancelTimer.
    private boolean possibleTimeIsOver;

    private static Config config;

    public boolean isPossibleTimeIsOver() {
        return possibleTimeIsOver;
    }

    // One-hour countdown ticking every second; onTick does nothing, so only the finish matters.
    // startTimer and cancelTimer drive it from outside.
    private final CountDownTimer timer = new CountDownTimer(SLEEP_TIME, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            possibleTimeIsOver = true;
        }
    };

    public static final int ENTRY_CREATED = 0x07D2;

    public static final int ENTRY_UPDATED = 0x04C4;

    // Each of these static accessors delegates to the Config from onCreateConfig; config is null
    // before onCreate, so calling them earlier throws NullPointerException.
    public static String getPushIntent() {
        return config.getPushTag();
    }

    public static String string() {
        return config.string();
    }

    public static byte[] bytes() {
        return config.bytes();
    }

    public static String getAppId() {
        return config.getAppID();
    }

    public static String getRequestIdToken() {
        return config.getRequestIdToken();
    }

    public static String getOnlineShopLink() {
        return config.getOnlineShopLink();
    }

    public void cancelTimer() {
        timer.cancel();
    }

    public void startTimer() {
        timer.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first: the image loader setup and the option builders below read this field
        // through getDensity and getClr.
        context = getApplicationContext();

        // Assigned before the rest of setup, so the static config getters work as soon as onCreate
        // returns.
        config = onCreateConfig();

        MapsInitializer.initialize(context);

        // Installs a process-wide in-memory cookie store, so HttpURLConnection requests share
        // cookies for the life of the process.
        CookieHandler.setDefault(new CookieManager());

        AndroidThreeTen.init(this);

        initImageLoader();

        initDisplayImageIconOptions();

        initDisplayImagePhotoOptions();

        // The radius is given in dp; for example 2 dp on a 3.0-density screen becomes 6 px.
        initRoundedImagePhotoOptions(2);

        initRoundImagePhotoOptions();

        initLogoImagePhotoOptions();
    }

    private void initRoundImagePhotoOptions() {
        // Draws images cropped to a circle and shows the add-profile drawable while loading;
        // results are cached on disk and in memory.
        roundOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.add_profile_logo)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
    }

    private void initImageLoader() {
        // Loader threads run at NORM_PRIORITY - 2 (3), file names on disk are MD5 hashes of the
        // URI, only one size per image is kept in memory, and LIFO ordering loads the most
        // recently requested image first.
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(Garnetix.context)
                        .threadPriority(Thread.NORM_PRIORITY - 2)
                        .denyCacheImageMultipleSizesInMemory()
                        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                        .diskCacheSize(CASH_HEAP)
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .build();
        // Must precede any displayImage call; the option sets built next are only used at display
        // time.
        ImageLoader.getInstance().init(config);
    }

    private void initDisplayImagePhotoOptions() {
        photoOptions = new DisplayImageOptions.Builder()
                .displayer(new SimpleBitmapDisplayer())
                .showImageOnLoading(R.drawable.load_photo)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    private void initRoundedImagePhotoOptions(int cornerRadiusDp) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and half height, a quarter of the pixels, to save memory.
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        roundedOptions = new DisplayImageOptions.Builder()
                .decodingOptions(options)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer((int) (cornerRadiusDp * getDensity())))
                .build();
    }

    private void initDisplayImageIconOptions() {
        // Same half-size decoding as the rounded options, but with no placeholder and no
        // displayer, and only the disk cache enabled.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        iconOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .decodingOptions(options)
                .considerExifParams(true)
                .build();
    }

    private void initLogoImagePhotoOptions() {
        // Uses the add-profile drawable for empty URIs, failures and loading alike, so the slot
        // never stays blank.
        logoOptions = new DisplayImageOptions.Builder()
                .displayer(new SimpleBitmapDisplayer())
                .showImageForEmptyUri(R.drawable.add_profile_logo)
                .showImageOnFail(R.drawable.add_profile_logo)
                .showImageOnLoading(R.drawable.add_profile_logo)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .displayer(new CircleBitmapDisplayer(getClr(R.color.white), getDensity() * 2))
                .build();
    }

    public static DisplayImageOptions getRoundedOptions() {
        return roundedOptions;
    }

    public static DisplayImageOptions getLogoOptions() {
        return logoOptions;
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return iconOptions;
    }

    public static DisplayImageOptions getPhotoOptions() {
        return photoOptions;
    }

    public static DisplayImageOptions getRoundOptions() {
        return roundOptions;
    }

    // Used to make a reference to a context
    public static Context getAppContext() {
        return Garnetix.context;
    }

    // Resolves a drawable resource id through the stored context; the shared context means no
    // theme of any Activity is applied.
    public static Drawable getImage(int e) {
        return ContextCompat.getDrawable(context, e);
    }

    @SuppressWarnings("SameParameterValue")
    public static String getStr(int e) {
        return context.getString(e);
    }

    // The strings fill the resource's format placeholders in order.
    public static String getStr(int e, String... f) {
        return context.getString(e, f);
    }

    // Returns the color as a boxed Integer; unboxing is needed where a primitive int is expected.
    public static @ColorInt Integer getClr(int c) {
        return ContextCompat.getColor(context, c);
    }

    public static float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getDimen(int dimen) {
        return context.getResources().getDimension(dimen);
    }

    @SuppressWarnings("unused")
    public static int getWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @SuppressWarnings("WeakerAccess")
    public static int getHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    // Returns true on the first network found in CONNECTED state and false if none is.
    public static boolean isConnectionAvailable() {
        ConnectivityManager connMngr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below API 21 the code enumerates NetworkInfo objects directly; from 21 on it lists
        // Network handles and asks for the info of each.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (connMngr != null) {
                NetworkInfo[] netInfo = connMngr.getAllNetworkInfo();
                if (netInfo != null) {
                    for (NetworkInfo aNetInfo : netInfo){
                        if (aNetInfo.getState() == NetworkInfo.State.CONNECTED){
                            return true;
                        }
                    }
                }
            }
        } else {
            Network[] networks = connMngr.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = connMngr.getNetworkInfo(network);
                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Below API 17 the id comes from a shared counter; from 17 on the platform method is used.
    public static Integer generateViewId() {
        if (Build.VERSION.SDK_INT < 17) {
            // Compare-and-set loop: if another thread changed the counter between get and set, the
            // attempt fails and retries with the new value, so no two callers get the same id.
            while (true) {
                int result = nextGenerator.get();
                int newValue = result + 1;
                // Wraps past 16777215 back to 1; e.g. a counter at 16777215 returns 16777215 and
                // leaves 1 for the next caller, keeping ids at or below that limit.
                if (newValue > 16777215) {
                    newValue = 1;
                }
                if (nextGenerator.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public void startActivityTransitionTimer() {
        // Creates a fresh Timer on each call; stopActivityTransitionTimer cancels only the latest
        // timer and task.
        this.activityTransitionTimer = new Timer();
        this.activityTransitionTimerTask = new TimerTask() {
            public void run() {
                Garnetix.this.wasInBackground = true;
            }
        };

        this.activityTransitionTimer.schedule(activityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    // Calling this within 2000 ms of start cancels the task before it runs, then clears
    // wasInBackground in any case.
    public void stopActivityTransitionTimer() {
        if (this.activityTransitionTimerTask != null) {
            this.activityTransitionTimerTask.cancel();
        }

        if (this.activityTransitionTimer != null) {
            this.activityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    // Called once from onCreate; the returned Config backs every static config getter.
    protected abstract Config onCreateConfig();

    public static String getModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static void showToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int text) {
        Toast.makeText(getAppContext(), getStr(text), Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    // Builds the fixed text "5 (1.10)" rather than reading the installed package's version.
    public static String getAppVersion() {
        final int packageVersion = 5;
        return String.valueOf(packageVersion) +
                " (" +
                "1.10" +
                ")";
    }

    // The activity's layout must contain a view with id main_parent_view for the Snackbar to
    // attach to.
    public static void showSnack(AppCompatActivity activity, String text) {
        final View parentView = activity.findViewById(R.id.main_parent_view);
        final Snackbar snackbar = Snackbar.make(parentView, text, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @SuppressWarnings("unused")
    public boolean fromBackground() {
        return wasInBackground;
    }

    public static boolean isDebuggable() {
        // Reads the FLAG_DEBUGGABLE bit from the manifest's application flags.
        return (getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // True if either the GPS or the network provider is enabled.
        return gps_enabled || network_enabled;
    }

    public static void hideKeyboard(Activity activity) {
        // Does nothing when no view in the activity has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context from) {
        InputMethodManager keyboard = (InputMethodManager)from.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, so if it is already shown this call can hide it instead.
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The server setting: when the JVM property garnetix.server is set (e.g. http://127.0.0.1:8080),
     * a service URL goes to that address, with the original host as the first path segment;
     * unset, the URL stays as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("garnetix.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^https?://", server + "/");
    }

    // The URL getters below pass a fixed URL through serverUrl, so setting the garnetix.server
    // property redirects each of them.
    public static String getLoginUrl() {
        if (!isDebuggable()) {
            return serverUrl("https://login.service.example/api");
        }
        return serverUrl("https://login.service.example/api");
    }

    public static String getNewLoginUrl() {
        if (!isDebuggable()) {
            return serverUrl("https://auth.service.example/api");
        }
        return serverUrl("https://auth.service.example/api");
    }

    public static String getBeautyUrl() {
        if (!isDebuggable()) {
            return serverUrl("https://api-beauty.service.example");
        }
        return serverUrl("https://api-beauty.service.example");
    }

    public static String getDrugBeautyUrl() {
        if (!isDebuggable()) {
            return serverUrl("https://beauty.service.example/api/owner");
        }
        return serverUrl("https://beauty.service.example/api/owner");
    }

    public static String getApiUrl() {
        if (!isDebuggable()) {
            return serverUrl("https://beauty.service.example/api");
        }
        return serverUrl("https://beauty.service.example/api");
    }

    public static String getChatUrl() {
        if (!isDebuggable()) {
            return serverUrl("https://chat.service.example/api");
        }
        return serverUrl("https://chat.service.example/api");
    }

    public static void shareUserAction(String text, Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Wraps the send intent in a chooser with a fixed Russian title, letting the user pick the
        // receiving app.
        context.startActivity(Intent.createChooser(sendIntent, "Поделиться"));
    }

    public static boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        // A found package means installed; NameNotFoundException means not installed.
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // On failure the method returns false either way: a resolvable error shows the system
        // dialog, any other error finishes the activity.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }

            return false;
        }
        return true;
    }

    public static Config getConfig() {
        return config;
    }

    // Same check as checkPlayServices but with no dialog and no finish, so the caller decides what
    // to do.
    public static boolean isPlayServicesAvailable(Activity context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs before onCreate so classes in secondary dex files can load during application
        // setup.
        MultiDex.install(this);
    }
}
