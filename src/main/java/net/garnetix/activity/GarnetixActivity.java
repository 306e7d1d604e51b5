package net.garnetix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.GoToEntryDialog;
import net.garnetix.dialog.UpdateDialog;
import net.garnetix.dialog.rate.AddReviewDialog;
import net.garnetix.firebase.MigrateToFcmService;
import net.garnetix.fragment.NavigationDrawerFragment;
import net.garnetix.fragment.entry.AbsEntries;
import net.garnetix.fragment.entry.EntriesFragment;
import net.garnetix.fragment.entry.EntriesWrapper;
import net.garnetix.fragment.login.ProfileSettingsFragment;
import net.garnetix.fragment.wrapper.BalanceWrapper;
import net.garnetix.fragment.wrapper.BonusesWrapper;
import net.garnetix.fragment.wrapper.DashboardWrapper;
import net.garnetix.fragment.wrapper.DialogsWrapper;
import net.garnetix.fragment.wrapper.DiscountWrapper;
import net.garnetix.fragment.wrapper.DiscountsWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Company;
import net.garnetix.model.Partition;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Constants;
import net.garnetix.util.PushManager;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main activity: the drawer with the app's parts and the container that shows them. It also
 * receives the push broadcast and runs the start-up checks (app version, rate prompt).
 */
public class GarnetixActivity extends NavigationActivity {

    /**
     * Drawer row ids. drawerItemSelected and partitionById match rows on them, so each id must
     * stay distinct.
     */
    public static final int USER = 11;
    public static final int CATALOG = 3;
    public static final int CAMPAIGNS = 5;
    public static final int ENTRIES = 13;
    public static final int DIALOGS = 8;
    public static final int BONUSES = 20;
    public static final int BALANCE = 21;
    public static final int DISCOUNTS = 77;

    /** The version number that the app's requests carry. */
    private static final int APP_VERSION = 5;

    /**
     * Request code of the booking flow. A result of ENTRY_CREATED means an entry was made, and
     * onActivityResult answers it with GoToEntryDialog.
     */
    private static final int ENTRY_REQUEST = 2002;
    private static final int ENTRY_CREATED = 221;

    private NavigationDrawerFragment drawer;
    private final ArrayList<Partition> partitions = new ArrayList<>();
    private PushManager pushManager;
    /**
     * drawerItemSelected takes only an id, so selectMenuItem leaves its arguments here. They are
     * read once and then cleared.
     */
    private Bundle pendingArguments;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push without params is dropped. pushManager is set in onCreate before the receiver
            // is registered, so it is not null here.
            Bundle extra = intent.getBundleExtra("extra");
            if (extra == null || extra.getString("params") == null)
                return;
            pushManager.postPush(new JSON(extra.getString("params")), extra.getString("message"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the activity as running; onDestroy clears the flag again.
        Preferences.getInstance().setStarted(true);
        pushManager = new PushManager(this);
        // Registered here and unregistered in onDestroy, so pushes reach the activity for as long
        // as it exists, also while paused.
        registerReceiver(pushReceiver, new IntentFilter(Garnetix.getPushIntent()));
        if (!Preferences.getInstance().isRegisterOnFcm())
            startService(new Intent(this, MigrateToFcmService.class));

        // After a recreation the fragment manager has already restored the drawer, so it is looked
        // up first. commitNow attaches a new one before setUp runs.
        drawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (drawer == null) {
            drawer = new NavigationDrawerFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, drawer).commitNow();
        }
        drawer.setUp();
        // Needs the drawer, because buildPartitions hands the rows to it.
        buildPartitions();

        // Only on a fresh start. After a recreation the restored fragments are shown again and the
        // checks are not repeated.
        if (savedInstanceState == null) {
            // Opened from a notification: the splash is hidden and the push's open action runs
            // instead of the catalog.
            if (getIntent().getIntExtra("push", 0) == 1 && getIntent().getStringExtra("extra") != null) {
                showApp();
                pushManager.performOpenAction(new JSON(getIntent().getStringExtra("extra")));
            } else {
                selectMenuItem(CATALOG);
            }
            checkVersion();
            checkRate();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_garnetix;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((Garnetix) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((Garnetix) getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the register call in onCreate and runs before the base onDestroy.
        unregisterReceiver(pushReceiver);
        Preferences.getInstance().setStarted(false);
        super.onDestroy();
    }

    /**
     * Rebuilt from new Partition objects each time, so the account rows follow the login state.
     * Badges set on the old rows are not carried over.
     */
    private void buildPartitions() {
        partitions.clear();
        partitions.add(new Partition(USER, Garnetix.getStr(R.string.login), R.drawable.ic_menu_login));
        partitions.add(new Partition(CATALOG, Garnetix.getStr(R.string.catalog), R.drawable.icon_point));
        partitions.add(new Partition(CAMPAIGNS, Garnetix.getStr(R.string.discounts), R.drawable.discount_red));
        partitions.add(new Partition(ENTRIES, Garnetix.getStr(R.string.my_entries), R.drawable.icon_completed_step));
        // The parts of a user's own account are shown once the user is logged in.
        if (Preferences.getInstance().isUserAuthenticated()) {
            partitions.add(new Partition(DIALOGS, Garnetix.getStr(R.string.dialogs_title), R.drawable.ic_notification));
            partitions.add(new Partition(BONUSES, Garnetix.getStr(R.string.bonuses_title), R.drawable.discount_yellow));
            partitions.add(new Partition(BALANCE, Garnetix.getStr(R.string.balance_title), R.drawable.discount_grey));
            partitions.add(new Partition(DISCOUNTS, Garnetix.getStr(R.string.discounts_title), R.drawable.discount_info));
        }
        drawer.setModel(partitions);
    }

    /**
     * Opens the part of the app that a drawer row stands for; the user row opens the profile, or
     * the login for a guest.
     */
    public void drawerItemSelected(int id) {
        // Taken and cleared before the switch, so the arguments are dropped even when the id opens
        // nothing or sends a guest to the login screen.
        Bundle arguments = pendingArguments != null ? pendingArguments : new Bundle();
        pendingArguments = null;
        Fragment fragment;
        switch (id) {
            case USER:
                // A guest gets the login activity. Its result (request code 1) rebuilds the drawer
                // in onActivityResult.
                if (!Preferences.getInstance().isUserAuthenticated()) {
                    startLoginScreen();
                    return;
                }
                fragment = new ProfileSettingsFragment();
                break;
            case CATALOG:
                fragment = new DashboardWrapper();
                break;
            case CAMPAIGNS:
                fragment = new DiscountWrapper();
                break;
            case ENTRIES:
                fragment = new EntriesWrapper();
                break;
            case DIALOGS:
                fragment = new DialogsWrapper();
                break;
            case BONUSES:
                fragment = new BonusesWrapper();
                break;
            case BALANCE:
                fragment = new BalanceWrapper();
                break;
            case DISCOUNTS:
                fragment = new DiscountsWrapper();
                break;
            default:
                return;
        }
        // Every part opened from the drawer starts with an empty back stack.
        clearBackStack();
        setFragmentWithoutTransition(fragment, arguments, false);
    }

    public void selectMenuItem(int id) {
        selectMenuItem(id, new Bundle());
    }

    /**
     * Selects the drawer row and opens its part with the given arguments, even when the row is
     * already the selected one.
     */
    public void selectMenuItem(int id, Bundle arguments) {
        pendingArguments = arguments;
        // Otherwise the part is opened directly, e.g. for an id that has no row (an account part
        // for a guest) or the row already selected, so the new arguments still take effect.
        if (partitionById(id) != null && drawer.getCurrentID() != id) {
            drawer.selectPartitionByID(id);
        } else {
            drawerItemSelected(id);
        }
    }

    public void gotoEntries(boolean deleted) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("deleted", deleted);
        selectMenuItem(ENTRIES, arguments);
    }

    public void enableDrawer() {
        drawer.enable();
    }

    public void disableDrawer() {
        drawer.disable();
    }

    /** Hides the splash that covers the content until the first screen has its data. */
    public void showApp() {
        findViewById(R.id.container_splash).setVisibility(View.GONE);
    }

    /** This app shows the catalog of many companies; it is not the app of a single company. */
    public boolean isSingle() {
        return false;
    }

    public void setCompany(Company company) {
        if (company != null && company.getName() != null)
            setCurrentTitle(company.getName());
    }

    public void startLoginScreen() {
        startActivityForResult(new Intent(this, LoginActivity.class), 1);
    }

    public void startEntryByServicesOrWorker(Intent intent) {
        startActivityForResult(intent, ENTRY_REQUEST);
    }

    /**
     * Forgets the user, tells the server that the session ended and goes back to the catalog as a
     * guest; the local logout does not wait for the server, so an expired session ends too.
     */
    public void logout() {
        // The token is read before clearPreferences erases it.
        String request = Queries.loggingOut();
        MultipartEntityBuilder params = MultipartEntityBuilder.create();
        if (Preferences.getInstance().getToken() != null)
            params.addTextBody("token", Preferences.getInstance().getToken());
        Preferences.getInstance().clearPreferences();
        // A new default cookie manager with an empty store, so later requests carry no cookies of
        // the ended session.
        CookieHandler.setDefault(new CookieManager());
        new MultiPartQuery(request, this, new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) {
            }

            @Override
            public void onError(String error, int code) {
            }
        }, params.build()).execute();
        // The catalog is selected while the drawer still has the account rows: a selected account
        // row lies past the end of the guest's shorter list.
        selectMenuItem(CATALOG);
        // Preferences are cleared by now, so the drawer is rebuilt with only the guest rows.
        update();
    }

    /** Redraws the drawer after the user or the user's data changed. */
    public void update() {
        buildPartitions();
    }

    /**
     * The count is shown as text. An id with no row, e.g. an account row for a guest, is ignored.
     */
    public void updateBadges(int count, int id) {
        Partition partition = partitionById(id);
        if (partition == null)
            return;
        partition.setBadgeValue(String.valueOf(count));
        drawer.setModel(partitions);
    }

    /**
     * Shows an amount (e.g. "150 RUB") on a drawer row; an amount that has not changed is left as
     * it is.
     */
    public void updateAmountBadge(int id, float oldAmount, String amount) {
        Partition partition = partitionById(id);
        if (partition == null || amount == null)
            return;
        // "150 RUB" gives the value 150 and the iso "RUB"; "150" alone sets only the value.
        String[] parts = amount.trim().split(" ");
        float value = Float.parseFloat(parts[0]);
        // Both must match. An equal oldAmount alone still redraws when the row shows something
        // else, e.g. a row that buildPartitions has just created.
        if (value == oldAmount && value == partition.getAmountBadge())
            return;
        partition.setAmountBadge(value);
        if (parts.length > 1)
            partition.setIso(parts[1]);
        drawer.setModel(partitions);
    }

    /**
     * A linear search is enough: the drawer has at most eight rows.
     */
    private Partition partitionById(int id) {
        for (Partition partition : partitions) {
            if (partition.getID() == id)
                return partition;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An entry push carries only the entry's id: the entries screen fetches the entry and
        // hands it to its tabs, which expect the whole entry.
        if (requestCode == AbsEntries.INSERT || requestCode == AbsEntries.UPDATE || requestCode == AbsEntries.DELETE) {
            Fragment entries = findFragment(EntriesFragment.class.getSimpleName());
            if (entries != null)
                entries.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the login screen. A login rebuilds the drawer with the account rows.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            update();
        }
        if (requestCode == ENTRY_REQUEST && resultCode == ENTRY_CREATED) {
            new GoToEntryDialog().show(getSupportFragmentManager(), GoToEntryDialog.class.getSimpleName());
        }
    }

    /** Asks the server for the newest version and offers an update when there is a newer one. */
    private void checkVersion() {
        new MultiPartQuery(Queries.getVersion(APP_VERSION), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON data = new JSON(response).getJSONObject("data");
                int version = data.getInt("version");
                boolean critical = data.getBoolean("critical");
                // Nothing to offer when the server's version is not newer than APP_VERSION.
                if (version <= APP_VERSION)
                    return;
                // A version newer than the last one seen resets the shown flag, so it is offered
                // once even after an older one was dismissed. E.g. last seen 5, server 6: last
                // seen becomes 6 and the dialog shows.
                if (version > Preferences.getInstance().getLastUpdateVersion()) {
                    Preferences.getInstance().setLastUpdateVersion(version);
                    Preferences.getInstance().setUpdateDialogShow(false);
                }
                // A critical update is offered on every start; an optional one only while the
                // shown flag is unset.
                if (critical || !Preferences.getInstance().isUpdateDialogShown()) {
                    UpdateDialog dialog = new UpdateDialog();
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("critical", critical);
                    dialog.setArguments(arguments);
                    dialog.show(getSupportFragmentManager(), UpdateDialog.class.getSimpleName());
                }
            }

            @Override
            public void onError(String error, int code) {
            }
        }).execute();
    }

    /** Counts the launch and asks for a rating after enough launches and days. */
    private void checkRate() {
        Preferences preferences = Preferences.getInstance();
        // Counted before the check, so this launch already counts toward LAUNCH_COUNT.
        preferences.setLaunchTimes();
        if (!preferences.isUserNoReview()
                && preferences.getLaunchTimes() >= Constants.LAUNCH_COUNT
                && preferences.getDaysFromLastShow() >= Constants.DAYS_INSTALL) {
            new AddReviewDialog().show(getSupportFragmentManager(), AddReviewDialog.class.getSimpleName());
        }
    }
}
