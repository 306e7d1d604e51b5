/*
 * Hosts the entry-creation flow. onCreate reads the intent extras (discount, create mode, entry
 * id, company, worker id and services), then loads the company's workers over HTTP before it shows
 * any screen. A non-empty response becomes a list of Worker objects, sorted by category and passed
 * with the other extras to CreateEntryWrapper. An empty list shows an error message instead.
 * Fragments read this shared state back through the public getters, and a back press while the
 * wrapper is on its first page asks for confirmation through EntryAttentionDialog.
 */
package net.garnetix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.entry.EntryAttentionDialog;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.multientry.SuperEntrySummary;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Company;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryActivity extends BaseActivity {

    public static final int MOVE_MODE = 32;

    public static final int RETRY_MODE = 12;
    /**
     * режим заполнения записи из страницы работника
     */
    public static final int FROM_WORKER = 22;
    /**
     * режим записи из сборки услуги службы
     */
    public static final int FROM_SERVICE = 33;
    /**
     * Read from intent extras in onCreate; each defaults to 0 when its extra is absent.
     */
    private int discountID;
    private int workerID;
    private long entryID;

    private ArrayList<Service> services;

    private int createMode = 0;
    /**
     * Stays null until the workers response holds at least one worker, so callers of getWorkerList
     * and getWorkerById must allow for null before then.
     */
    private ArrayList<Worker> workerList;

    private Company beautyShop;

    private View mainView;

    public String getMoveTime ( ) {
        return moveTime;
    }

    public void setMoveTime ( String moveTime ) {
        this.moveTime = moveTime;
    }

    public String getMoveDate ( ) {
        return moveDate;
    }

    public void setMoveDate ( String moveDate ) {
        this.moveDate = moveDate;
    }

    public int getMoveWorkerId ( ) {
        return moveWorkerId;
    }

    public void setMoveWorkerId ( int workerId ) {
        this.moveWorkerId = workerId;
    }

    /**
     * onCreate neither fills these from the intent nor restores them, so they keep null or 0 until
     * their setters are called, and they are lost if the activity is recreated.
     */
    private String moveTime, moveDate;
    private int moveWorkerId;
    private long moveRecordId;

    public long getMoveRecordId() {
        return moveRecordId;
    }

    public void setMoveRecordId(long moveRecordId) {
        this.moveRecordId = moveRecordId;
    }

    @Override public void onBackPressed ( ) {
        // Leaving is confirmed only on the wrapper's first page (see isConstructorActive); deeper
        // pages and other screens get default back handling.
        if (isConstructorActive()) {
            showExitAddDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitAddDialog ( ) {
        new EntryAttentionDialog().show(getSupportFragmentManager(), EntryAttentionDialog.class.getSimpleName());
    }

    @Override public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        discountID = getIntent().getIntExtra("discount_id", 0);

        mainView = findViewById(R.id.main_parent_view);
        createMode = getIntent().getIntExtra("create_mode", 0);
        entryID = getIntent().getLongExtra("entry_id", 0);

        // Must be non-null, because executeQuery calls getId on it straight away.
        beautyShop = getIntent().getParcelableExtra("beauty_shop");
        workerID = getIntent().getIntExtra("master_id", 0);

        services = getIntent().getParcelableArrayListExtra("services");

        if (workerList == null) {
            executeQuery();
        } else {
            setFragment(new CreateEntryWrapper(), createCreateBundle(), false);
        }
    }

    @Override public int getLayoutId ( ) {
        return R.layout.screen_activity;
    }

    /**
     * get workers query
     */
    private void executeQuery ( ) {
        /*
         * Запрос всех работников компании
         */
        new MultiPartQuery(Queries.getBSWorkers(beautyShop.getId()), createWorkersResponse(),
                findViewById(R.id.main_parent_view)).execute();
    }

    private HttpResponseListener createWorkersResponse ( ) {
        return new HttpResponseListener() {
            @Override public void onAnswerReceived ( JSONObject object ) throws JSONException {
                // The raw data array is wrapped in the app's JSONArray so that each item can be
                // read as JSON for the Worker constructor.
                JSONArray workers = new JSONArray(object.getJSONArray("data"));
                extractWorkersFromApi(workers);
                // extractWorkersFromApi leaves workerList untouched when the array is empty, so
                // null here means the company returned no workers.
                if (workerList == null) {
                    mainView.findViewById(R.id.message_error).setVisibility(View.VISIBLE);
                    ((TextView) mainView.findViewById(R.id.message_error)).setText(R.string
                            .hint_all_workers_is_not_available);
                } else {
                    setFragment(new CreateEntryWrapper(), createCreateBundle(), false);
                }
            }

            // A null message shows no toast; the error view is made visible either way but keeps
            // whatever text the layout gives it.
            @Override public void onError ( String error, int code ) {
                if (error != null) {
                    Garnetix.showToast(error);
                }
                mainView.findViewById(R.id.message_error).setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * сортировка работников
     */
    private ArrayList<Worker> sortByCategory ( ArrayList<Worker> workers ) {
        // Sorts the passed list in place by the natural order of each worker's category and
        // returns that same list; a null category would throw here.
        Collections.sort(workers, ( lhs, rhs ) -> {
            return lhs.getCategory().compareTo(rhs.getCategory());
        });
        return workers;
    }

    private void extractWorkersFromApi ( JSONArray workers ) {
        ArrayList<Worker> temp = new ArrayList<>();
        for (int i = 0; i < workers.size(); i++) {
            JSON jsonObject = workers.getJSONObject(i);
            Worker worker = new Worker(jsonObject);
            temp.add(worker);
        }
        // Returning early keeps workerList null, which the response handler reads as no workers.
        if (temp.isEmpty())
            return;
        workerList = sortByCategory(temp);
    }

    private boolean isConstructorActive ( ) {
        // Looks up the tag equal to CreateEntryWrapper's simple class name, which is how
        // NavigationActivity.setFragment tags the fragments it places.
        WrapperFragment fragment = findWrapperByTag("CreateEntryWrapper");
        if (fragment == null)
            return false;
        // A non-empty child back stack means the wrapper has moved past its first page, so back
        // should pop that page instead of asking to leave.
        if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            return false;
        }
        return fragment.isVisible();
    }

    /**
     * Arguments for CreateEntryWrapper; worker_list is non-null only once workers have loaded.
     */
    private Bundle createCreateBundle ( ) {
        Bundle args = new Bundle();
        args.putLong("entry_id", entryID);
        args.putInt("master_id", workerID);
        args.putParcelableArrayList("services", services);
        args.putParcelableArrayList("worker_list", workerList);
        return args;
    }

    /**
     * Adds SuperEntrySummary to the back stack with the given arguments, so back returns to the
     * page beneath it.
     */
    public void startEditEntry ( Bundle args ) {
        setFragment(new SuperEntrySummary(), args, true);
    }

    public int getCreateMode ( ) {
        return createMode;
    }

    public Company getCompany ( ) {
        return beautyShop;
    }

    public int getCompanyId(){
        return beautyShop.getId();
    }

    public ArrayList<Worker> getWorkerList ( ) {
        return workerList;
    }

    /**
     * Delegates the lookup to GarnetixUtils over the loaded list, which is still null until the
     * workers response arrives.
     */
    public Worker getWorkerById ( int workerId ) {
        return GarnetixUtils.findWorkerByID(workerId, workerList);
    }

    public int getDiscountID ( ) {
        return discountID;
    }
}
