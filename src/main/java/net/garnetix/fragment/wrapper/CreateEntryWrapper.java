/*
 * Drives a step-by-step booking flow: a StepSequence built from the arguments and the
 * EntryActivity's create mode decides which child fragment each step shows, while a horizontal
 * ProgressEntryAdapter displays the steps and lets the user jump back. Child fragments report back
 * through onActivityResult, and their add, remove and NEXT_CODE results edit the shared MultiEntry
 * or advance nextStep. The working MultiEntry sits at the head of multiEntries, with copies
 * appended after it. Entry edits go through clearState, which cancels server reservations and
 * drops the copies. After the last step the whole list is handed to the activity's edit screen.
 */
package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.ProgressEntryAdapter;
import net.garnetix.factory.StepFactory;
import net.garnetix.fragment.ScheduleSliderFragment;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.multientry.MultipleServiceFragment;
import net.garnetix.fragment.multientry.MultipleWorkerFragment;
import net.garnetix.fragment.multientry.SingleWorkerFragment;
import net.garnetix.fragment.multientry.TimeTypeFragment;
import net.garnetix.fragment.multientry.WorkersFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.StepClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.model.sequence.EmptyServiceSequence;
import net.garnetix.model.sequence.EmptySeveralServiceSequence;
import net.garnetix.model.sequence.Step;
import net.garnetix.model.sequence.StepSequence;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateEntryWrapper extends WrapperFragment {

    public static final int NEXT_CODE = 888;
    public static final int REMOVE_SERVICE = 444;
    public static final int ADD_SERVICE = 666;
    public static final int REMOVE_ALL_ENTRIES = 555;
    public static final String TAG = "CreateEntryWrapper";

    /**
     * After onCreate, index 0 holds multiEntry; further elements are copies appended by
     * addMultiCopy, and clearState cuts them away again.
     */
    private ArrayList<MultiEntry> multiEntries = new ArrayList<>();
    /**
     * currentStep is the furthest step reached and selectedStep is the one on screen; both start
     * at -1, so the first nextStep moves them to 0.
     */
    private int currentStep = -1;
    private int selectedStep = -1;
    /**
     * Becomes true once onActivityCreated has taken the first step; while it is false, onCreate
     * reads the entry from the arguments.
     */
    private boolean initStep = false;
    private StepSequence stepSequence;
    /**
     * Child fragments keyed as in initFragments; the int overload of setFragment reuses these
     * instances, so a key shows the same fragment object each time.
     */
    private SparseArray<Fragment> fragments;
    private MultiEntry multiEntry = new MultiEntry();
    private ProgressEntryAdapter adapter;
    private ArrayList<CategoryService> checkedServices;
    private Worker worker;
    /**
     * Set once the flow has passed to the edit screen so onDestroy skips cancelling reservations;
     * onActivityCreated resets it.
     */
    private boolean isDeep = false;
    private View fragmentView;
    private String acquiringUrl;
    /**
     * Read from the master_id argument, 0 when absent.
     */
    private int workerId;

    @Override
    public void onResume() {
        super.onResume();
        // The close icon stays while this flow is shown; onPause puts the up arrow back.
        getContext().getToolbar().setNavigationIcon(Garnetix.getImage(R.drawable.ic_action_close));
    }

    /**
     * Each key gets one instance made here. moveToStep also accepts 33, which startChooseWorker
     * shows through key 32.
     */
    protected SparseArray<Fragment> initFragments() {
        SparseArray<Fragment> fragments = new SparseArray<>();
        fragments.put(32, new WorkersFragment());
        fragments.put(37, new ServicesFragment());
        fragments.put(34, new MultipleWorkerFragment());
        fragments.put(35, new MultipleServiceFragment());
        fragments.put(36, new SingleWorkerFragment());
        fragments.put(38, new TimeTypeFragment());
        fragments.put(46, new ScheduleSliderFragment());
        return fragments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept because onActivityCreated looks up the step area and the progress list
        // in it.
        return (fragmentView = inflater.inflate(R.layout.fragment_wrapper_create_service, container, false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments = initFragments();
        StepFactory stepFactory = new StepFactory();
        // The adapter must exist before initEntryFromBundle runs, because its add calls go through
        // clearState, which updates the adapter.
        adapter = new ProgressEntryAdapter(createItemClick());
        multiEntry.setCompany(getContext().getCompany());
        // Added before the bundle is read so that clearState and cancelAllReservations, reached
        // through the add calls, find it in the list.
        multiEntries.add(multiEntry);
        multiEntry.setDiscountId(getContext().getDiscountID());
        if (!initStep)
            initEntryFromBundle();
        // Create mode 0 forces the working entry into mode 2.
        if (getContext().getCreateMode() == 0) multiEntry.setMode(2);
        // Built only after the bundle is read, since the chosen services and worker shape the
        // sequence.
        stepSequence = stepFactory.createSequence(checkedServices, worker, getContext().getCreateMode());
        Bundle bundle = getArguments();
        if (null != bundle) {
            workerId = bundle.getInt("master_id", 0);
        }
    }

    private StepClickListener createItemClick() {
        // Tapping the step already shown does nothing. Any other tap marks that step selected and
        // shows its fragment, leaving currentStep alone so that nextStep can rewind from there.
        return (stepPosition, fragmentID) -> {
            if (stepPosition != selectedStep) {
                selectedStep = stepPosition;
                adapter.setSelectedStep(selectedStep);
                moveToStep(fragmentID);
            }
        };
    }

    /**
     * Multi-choice keys fall back to single-choice ones when there is only one source: 35 becomes
     * 37 and 34 becomes 36. At most one branch below matches, since the ID is a single value, and
     * an ID matching none shows nothing.
     */
    public void moveToStep(int fragmentID) {
        if (fragmentID == 35 && multiEntry.sourceSize() == 1)
            fragmentID = 37;

        if (fragmentID == 34 && multiEntry.sourceSize() == 1)
            fragmentID = 36;

        if (fragmentID == 37) startChooseServices();
        if (fragmentID == 33) startChooseWorker();
        if (fragmentID == 38) startChooseTime();
        if (fragmentID == 34) startMultipleWorkersChoose();
        if (fragmentID == 35) startMultipleServicesChoose();
        if (fragmentID == 36) startChooseWorkers();
        if (fragmentID == 46) startWorkersTime();
    }

    private void startWorkersTime() {
        setFragment(46, new Bundle(), false);
    }

    public void startMultipleServicesChoose() {
        setFragment(35, new Bundle(), false);
    }

    public void startMultipleWorkersChoose() {
        setFragment(34, new Bundle(), false);
    }

    public void nextStep() {
        // Rewinds progress after the user went back: with currentStep 3 and selectedStep 1,
        // currentStep drops to 1 and both then advance to 2, so the later steps are redone.
        if (selectedStep < currentStep) {
            currentStep = selectedStep;
            adapter.setStep(currentStep);
        }
        currentStep++;
        selectedStep++;
        // Starting from -1 and -1, the first call shows step 0. Once currentStep reaches the
        // sequence size, all multi entries and the acquiring URL go to the activity's edit screen
        // instead.
        if (currentStep < stepSequence.size()) {
            Step step = stepSequence.getSteps().get(currentStep);
            moveToStep(step.getFragmentID());
            adapter.setStep(currentStep);
            adapter.setSelectedStep(selectedStep);
        } else {
            // Without an activity the method returns before isDeep is set.
            if (null == getContext()) return;
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("super_entry", multiEntries);
            bundle.putString("ARGUMENT_ACQUIRING", acquiringUrl);
            getContext().startEditEntry(bundle);
            isDeep = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDeep = false;
        // In create modes 32 and 12 the step bar is hidden, but the steps still run.
        if (getContext().getCreateMode() == 32 || getContext().getCreateMode() == 12)
            fragmentView.findViewById(R.id.step_area).setVisibility(View.GONE);
        RecyclerView progressView = (RecyclerView) fragmentView.findViewById(R.id.progress_view);
        progressView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter.setSequence(stepSequence);
        progressView.setAdapter(adapter);
        // Ensures that this instance takes the first step only once.
        if (!initStep) {
            nextStep();
            initStep = true;
        }
    }

    /**
     * Four cases. A worker with services gives one worker entry holding those services; a worker
     * alone gives one worker entry; services alone give one entry per service; neither adds
     * nothing and skips setupID.
     */
    private void initEntryFromBundle() {
        Bundle bundle = getArguments();
        worker = GarnetixUtils.findWorkerByID(bundle.getInt("master_id"), getContext().getWorkerList());
        checkedServices = bundle.getParcelableArrayList("services");
        if (null == checkedServices) checkedServices = new ArrayList<>();
        if (null != worker && !checkedServices.isEmpty()) {
            addEntryByWorker(worker.getID());
            multiEntry.setServicesAt(0, checkedServices);
            setupID(bundle);
        } else {
            if (null != worker) {
                addEntryByWorker(worker.getID());
                setupID(bundle);
            } else {
                if (!checkedServices.isEmpty()) {
                    for (CategoryService service : checkedServices)
                        addEntryByService(service);
                    setupID(bundle);
                }
            }
        }
    }

    private void setupID(Bundle bundle) {
        // Applies only in create mode 32: entry 0 takes the long entry_id narrowed to int, and its
        // worker is set to 0.
        if (getContext().getCreateMode() == 32) {
            long id = bundle.getLong("entry_id", 0);
            multiEntry.setIDat(0, (int) id);
            multiEntry.setWorker(0, 0);
        }
    }

    public void startChooseServices() {
        Bundle bundle = new Bundle();
        ServicesFragment servicesFragment = new ServicesFragment();
        // On the first step of a non-custom sequence the list gets every service collected so far;
        // otherwise it gets entry 0's services and worker, with visible set to false.
        if (selectedStep == 0 && !stepSequence.isCustom())
            bundle.putParcelableArrayList("services", multiEntry.collectServices());
        else {
            bundle.putBoolean("visible", false);
            bundle.putParcelableArrayList("services", multiEntry.getServicesAt(0));
            bundle.putInt("master_id", multiEntry.getWorkerIDAt(0));
        }
        bundle.putInt("discount_id", getContext().getDiscountID());
        bundle.putInt("bsID", getContext().getCompany().getId());
        // Uses the inherited overload with a fresh ServicesFragment rather than the cached
        // instance under key 37.
        setFragment(servicesFragment, bundle, false);
    }

    private void startChooseWorker() {
        Bundle bundle = new Bundle();
        // The first step offers the whole worker list in mode 1; later steps offer only the
        // workers of entry 0's first service, in mode 2.
        if (selectedStep == 0) {
            bundle.putInt("mode", 1);
            bundle.putParcelableArrayList("worker_list", getContext().getWorkerList());
        } else {
            bundle.putInt("mode", 2);
            bundle.putParcelableArrayList("worker_list", createServiceWorkers(multiEntry.getService(0, 0)));
        }
        setFragment(32, bundle, false);
    }

    private void startChooseWorkers() {
        Bundle bundle = new Bundle();
        // Expects entry 0 to hold at least one service.
        bundle.putParcelable("service", getEntries().get(0).getServices().get(0));
        setFragment(36, bundle, false);
    }

    /**
     * fragmentID must be a key from initFragments. With detail set, the transaction joins the back
     * stack under the ID as its name and uses custom animations. Arguments are set even while the
     * wrapper is removing, but the replace is then skipped. commitAllowingStateLoss lets the
     * commit run after state has been saved.
     */
    public void setFragment(int fragmentID, Bundle arguments, boolean detail) {
        Fragment fragment = fragments.get(fragmentID);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (detail) {
            String backStackName = String.valueOf(fragmentID);
            transaction.addToBackStack(backStackName)
                    .setCustomAnimations(R.anim.tr_child_up, R.anim.transition_exit_left, R.anim.tr_parent_back, R.anim.tr_child_back);
        }
        if (null != arguments)
            fragment.setArguments(arguments);
        if (isRemoving()) return;
        transaction.replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private ArrayList<Worker> createServiceWorkers(CategoryService service) {
        ArrayList<Worker> workerList = new ArrayList<>();
        // Worker IDs are strings parsed with Integer.valueOf, so a non-numeric ID throws
        // NumberFormatException.
        for (String wID : service.getWorkerIDs()) {
            workerList.add(GarnetixUtils.findWorkerByID(Integer.valueOf(wID), getContext().getWorkerList()));
        }
        return workerList;
    }

    public void startChooseTime() {
        setFragment(38, new Bundle(), false);
    }

    @Override
    public void onActivityResult(int request, int response, Intent intent) {

        // Results are handled in order: REMOVE_ALL_ENTRIES, then service add, remove and info in
        // processServiceTaps, then NEXT_CODE, which stores any returned currency on the company
        // before advancing.
        if (request == REMOVE_ALL_ENTRIES) {
            // Entries are cleared only on the first step of a non-custom sequence.
            if (selectedStep == 0 && !stepSequence.isCustom())
                removeAllEntries();
            if (getContext().getCreateMode() == 33) {
                if (request == REMOVE_SERVICE || request == ADD_SERVICE) {
                    if (!stepSequence.isCustom() && currentStep == 0) {
                        stepSequence = new EmptyServiceSequence();
                        adapter.setSequence(stepSequence);
                    }
                }
            }
        }

        processServiceTaps(request, intent);

        if (request == NEXT_CODE) {
            if (intent != null) {
                Currency currency = intent.getParcelableExtra("currency");
                multiEntry.getCompany().setCurrency(currency);
            }
            nextStep();
        }
    }

    private void processServiceTaps(int request, Intent intent) {
        //add service
        if (request == ADD_SERVICE) {
            CategoryService service = intent.getParcelableExtra("service");
            // On step 1 or in a custom sequence the service joins entry 0; otherwise it becomes a
            // new entry of its own. Removal below mirrors this.
            if (selectedStep == 1 || stepSequence.isCustom())
                addServiceToEntry(service);
            else addEntryByService(service);
        }

        //remove service
        if (request == REMOVE_SERVICE) {
            CategoryService service = intent.getParcelableExtra("service");
            if (selectedStep == 1 || stepSequence.isCustom())
                removeServiceFromEntry(service);
            else removeEntryByService(service);
        }

        // In create mode 33, an add or remove on the first step of a non-custom sequence swaps the
        // sequence by entry count. Two or more entries give EmptySeveralServiceSequence, and one
        // or none give EmptyServiceSequence.
        if (getContext().getCreateMode() == 33) {
            if (request == REMOVE_SERVICE || request == ADD_SERVICE) {
                if (!stepSequence.isCustom() && selectedStep == 0) {
                    stepSequence = multiEntry.getEntries().size() > 1 ? new EmptySeveralServiceSequence() : new EmptyServiceSequence();
                    adapter.setSequence(stepSequence);
                }
            }
        }
        if (request == ServicesFragment.SERVICE_INFO)
            startServiceInfo(intent);
    }

    private void startServiceInfo(Intent data) {
        Currency currency = data.getParcelableExtra("currency");
        int serviceID = data.getIntExtra("service_id", 0);
        ServiceDescriptionFragment serviceDescriptionFragment = new ServiceDescriptionFragment();
        Bundle detailArgs = new Bundle();
        detailArgs.putInt("service_id", serviceID);
        detailArgs.putInt("bsID", getContext().getCompanyId());
        detailArgs.putBoolean("is_worker", getContext().getCompany().isWorker());
        detailArgs.putParcelable("currency", currency);
        // Passing true selects the detail path of the inherited overload.
        setFragment(serviceDescriptionFragment, detailArgs, true);
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    public ArrayList<Entry> getEntries() {
        return multiEntry.getEntries();
    }

    public ArrayList<CategoryService> getServicesAt(int index) {
        return multiEntry.getServicesAt(index);
    }

    public CategoryService getServiceAt(int entryIndex, int serviceIndex) {
        return multiEntry.getService(entryIndex, serviceIndex);
    }

    public int getWorkerIDAt(int entryIndex) {
        return multiEntry.getWorkerIDAt(entryIndex);
    }

    public void removeEntryByService(Service service) {
        clearState();
        multiEntry.removeEntryByService(service);
    }

    public ArrayList<Entry> getSources() {
        return multiEntry.getSources();
    }

    public void setServicesAt(int index, ArrayList<CategoryService> services) {
        clearState();
        multiEntry.setServicesAt(index, services);
    }

    public void addEntryByService(CategoryService service) {
        clearState();
        multiEntry.addEntryByService(service);
    }

    public void setWorker(int entryIndex, int workerID) {
        clearState();
        multiEntry.setWorker(entryIndex, workerID);
    }

    public boolean validateServicesAndWorkers() {
        return multiEntry.validateServicesAndWorkers();
    }

    public boolean validateMultiEntryTimes() {
        // Returns false as soon as any multi entry has a null time.
        for (MultiEntry mEntry : multiEntries)
            if (null == mEntry.getTime()) return false;
        return true;
    }

    public boolean validateEntriesTimes() {
        return multiEntry.validateEntriesTimes();
    }

    public void addEntryByWorker(int workerID) {
        clearState();
        multiEntry.addEntryByWorker(workerID);
    }

    public void removeEntryByWorker(int workerID) {
        clearState();
        multiEntry.removeEntryByWorker(workerID);
    }

    public void setMode(int mode) {
        multiEntry.setMode(mode);

    }

    private void addServiceToEntry(CategoryService service) {
        clearState();
        multiEntry.addServiceToEntryAt(0, service);
    }

    public void removeServiceFromEntry(CategoryService service) {
        clearState();
        multiEntry.removeServiceFromEntry(0, service);
    }

    /**
     * Every entry edit above runs this first. It cancels reservations, makes the working entry
     * visible and clears its copies and time, cuts the list back to its first element, and rewinds
     * the progress bar to the selected step.
     */
    public void clearState() {
        cancelAllReservations();
        multiEntry.setVisible(true);
        multiEntry.clearCopies();
        multiEntry.clearTime();
        while (multiEntries.size() > 1) {
            multiEntries.remove(1);
        }
        adapter.setStep(selectedStep);
        adapter.setSelectedStep(selectedStep);
    }

    public ArrayList<MultiEntry> getMultiEntries() {
        return multiEntries;
    }

    public void setMultiEntryTime(String date, String time, int position) {
        MultiEntry entry = multiEntries.get(position);
        entry.setTime(time);
        // The begin time comes from date and time joined by one space and parsed by
        // DateUtil.getMillisWithTime.
        entry.setTimeBegin(DateUtil.getMillisWithTime(date + " " + time));
    }

    public void setEntryTime(String date, String time, int position) {
        multiEntry.setTimeAt(position, date, time);
    }

    public void addMultiCopy() {
        // The copy takes the working entry's current state and is appended after it.
        MultiEntry copy = new MultiEntry(multiEntry);
        multiEntries.add(copy);
    }

    public void addCopy(ArrayList<Entry> entries) {
        for (Entry entry : entries)
            multiEntry.addEntryCopy(entry);
    }

    /**
     * The entry at position flips its visibility. Every other entry with a nonzero begin time is
     * hidden, while entries whose begin time is 0 keep their state.
     */
    public void setupVisibilities(int position) {
        for (int i = 0; i < multiEntries.size(); i++) {
            MultiEntry multiEntry = multiEntries.get(i);
            if (i == position) multiEntry.setVisible(!multiEntry.isVisible());
            else {
                if (multiEntry.getTimeBegin() != 0) multiEntry.setVisible(false);
            }
        }
    }

    public void removeMultiEntry(int position) {
        multiEntries.remove(position);
    }

    public void removeEntry(int position) {
        multiEntry.removeEntryAt(position);
    }

    public void setReservedIDs(ArrayList<Integer> reserved, int position) {
        // Here position indexes multiEntries, whereas setReserveID indexes the entries inside
        // multiEntry.
        multiEntries.get(position).setIDsForOneTime(reserved);
    }

    public void removeAllEntries() {
        clearState();
        multiEntry.clear();
    }

    public void cancelAllReservations() {
        // Collects the nonzero IDs from the entries of every multi entry and sends them in one
        // request; with none collected, no request is made.
        ArrayList<Long> ids = new ArrayList<>();
        for (MultiEntry entry : multiEntries) {
            for (Entry e : entry.getEntries())
                if (e.getId() != 0)
                    ids.add(e.getId());
        }
        if (ids.isEmpty()) return;
        new MultiPartQuery(Queries.megaCancelReservation(), getContext(), createCancelListener(), POST.createCancelParams(ids, getContext().getCompany().getId())).execute();
    }

    private HttpResponseListener createCancelListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // A successful cancel resets the IDs of the working multiEntry only.
                multiEntry.resetIDS();
            }

            @Override
            public void onError(String message, int code) {

            }
        };
    }

    public void setReserveID(Integer reserved, int position) {
        multiEntry.setIDat(position, reserved);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the up arrow that onResume replaced with the close icon.
        getContext().getToolbar().setNavigationIcon(Garnetix.getImage(R.drawable.ic_action_up));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reservations are cancelled here only when the flow has not reached the edit screen and
        // the fragment is not being removed.
        if (!isDeep && !isRemoving()) {
            cancelAllReservations();
            fragments = null;
        }
    }

    public int getWorkerId() {
        return workerId;
    }

    public void setAcquiringUrl(String acquiringUrl) {
        this.acquiringUrl = acquiringUrl;
    }
}
