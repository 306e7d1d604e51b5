/*
 * Drives the time-picking step of an entry flow, running inside a CreateEntryWrapper parent
 * fragment within an EntryActivity host. On activity creation it takes the wrapper's first
 * MultiEntry and requests the available dates. The dates response fills availableDateList and
 * tabModel, which feed a ViewPager of WorkerScheduleAdapter pages and a DaysTabLayout header.
 * Tapping a slot calls timeChoose, which opens a MoveDialog in create mode 32, posts a new
 * reservation, or edits an existing one. Successful replies write the time back to the wrapper and
 * replace the slider with a worker summary; only the new-reservation path also advances the
 * wrapper.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.WorkerScheduleAdapter;
import net.garnetix.data.model.ReservationResponse;
import net.garnetix.dialog.CalendarDialog;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.dialog.entry.MoveDialog;
import net.garnetix.dialog.entry.UpdateTimeDialog;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SingleTimeChooseListener;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.JournalDay;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.GsonUnmarshaller;
import net.garnetix.view.DaysTabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleSliderFragment extends BaseFragment implements
        Toolbar.OnMenuItemClickListener, View.OnClickListener{

    /**
     * Built once in onCreate and handed to the pager again on every setupPager call, so slot taps
     * from any page always reach timeChoose.
     */
    private WorkerScheduleAdapter adapter;
    /**
     * Raw date strings in the order the dates response lists them. Index i is pager page i and
     * tabModel entry i, and moveToDate depends on that.
     */
    private final ArrayList<String> availableDateList = new ArrayList<>();
    /**
     * One header tab per entry of availableDateList, filled in the same loop so both lists always
     * have the same length.
     */
    private final ArrayList<JournalDay> tabModel = new ArrayList<>();

    /**
     * The wrapper's first MultiEntry, set in onActivityCreated. Every read and write in this class
     * goes through sub-entry 0.
     */
    private MultiEntry entry;
    private Currency currency;
    private TextView cost, timeText, oldPriceText;
    private RelativeLayout oldPriceArea;
    private View fragmentView;
    /**
     * Set only by timeChoose. setupWorkerView and the setupItem helpers dereference it, so the
     * summary can only be built after a slot has been picked.
     */
    private Service selectedService;
    /**
     * Assigned in setupPager, which runs after each successful dates response.
     */
    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The listener is passed at construction, so every page of the adapter reports slot taps
        // through timeChoose.
        adapter = new WorkerScheduleAdapter(createTimeSelectListener());
    }

    private SingleTimeChooseListener createTimeSelectListener() {
        return (date, time, workerID, service) -> ScheduleSliderFragment.this.timeChoose(date, time, workerID, service);
    }

    /**
     * In create mode 32 this only asks for confirmation, and the move continues in
     * onActivityResult under MoveDialog.MOVE_CODE. Otherwise the first wrapper entry's id picks
     * the path: 0 posts a new reservation, and any other id edits that entry.
     */
    private void timeChoose(String date, String time, int workerID, Service service) {
        selectedService = service;
        if (getContext().getCreateMode() == 32) {
            showConfirmDialog(date, time, workerID);
            return;
        }

        long entryID = getWrapper().getEntries().get(0).getId();
        // The worker is stored on the entry before either request goes out, because reserveTime
        // sends the worker only through the Entry it is given.
        entry.getEntryAt(0).setWorkerId(workerID);
        if (entryID == 0) {
            reserveTime(getWrapper().getEntries().get(0), date, time, workerID);
        } else {
            editReservation(entryID, date, time, workerID);
        }
    }

    /**
     * Returns silently when the fragment is detached. The POST carries the entry, date, time,
     * company id and the host's discount id. workerID is not sent here; it is only captured for
     * the summary view built after success.
     */
    private void reserveTime(Entry entry, final String date, final String time,
                             final int workerID) {
        if (getContext() == null) return;
        new MultiPartQuery(Queries.megaReservation(getContext().getCompanyId()), getContext(),
                createReservationListener(date, time, workerID),
                POST.diffTimeReservationParams(entry, date, time, getContext()
                        .getCompanyId(), getContext().getDiscountID()), Garnetix.getStr(R.string.time_reservation)).execute();
    }

    @NonNull
    private HttpResponseListener createReservationListener(final String date, String time,
                                                           final int workerID) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                ReservationResponse reserve = GsonUnmarshaller.unmarshal(ReservationResponse.class, response.toString());
                // The record list must hold at least one id, because saveIDs reads element 0.
                saveIDs(reserve.getData().getRecord(), date, time);
                setAcquiringUrl(reserve.getData().getAcquiring());
                setupDate();
                setupWorkerView(workerID);
                setCheckedTime(true);
                nextStep();
            }

            @Override
            public void onError(final String error, int errorCode) {
                processReservationError(error, errorCode);
            }
        };
    }

    /**
     * A null or empty value is stored as "", so the wrapper is never given null. Nothing is stored
     * when there is no parent fragment.
     */
    private void setAcquiringUrl(String acquiring){
        if (getWrapper() == null) return;
        if(TextUtils.isEmpty(acquiring)){
            getWrapper().setAcquiringUrl("");
        } else {
            getWrapper().setAcquiringUrl(acquiring);
        }
    }

    /**
     * Only the first returned id is used, and it is saved as the reservation id of entry 0. An
     * empty list throws IndexOutOfBoundsException. The adapter is then refreshed so the pages
     * redraw with the new state.
     */
    private void saveIDs(List<Integer> ids, String date, String time) {
        List<Integer> serviceIDs = new ArrayList<>(ids);
        entry.setTimeBegin(DateUtil.createDateTime(date, time));
        getWrapper().setReserveID(serviceIDs.get(0), 0);
        getWrapper().setEntryTime(date, time, 0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows nothing while no start time is set (timeBegin 0). Otherwise it shows the formatted
     * range, built from start, end and the entry's calculated length.
     */
    private void setupDate() {
        TextView dateText = (TextView) fragmentView.findViewById(R.id.date);
        Entry entry = this.entry.getEntryAt(0);
        if (entry.getTimeBegin() == 0) {
            dateText.setText("");
        } else {
            dateText.setText(DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd(),
                    entry.calculateLength()));
        }
    }

    /**
     * Unlike reserveTime, this sends the worker id directly in the edit parameters, together with
     * the date, time, entry id and company id. It does nothing when the fragment is detached.
     */
    public void editReservation(long entryID, final String date, final String time, final int workerID) {
        if (getContext() == null) return;
        new MultiPartQuery(Queries.megaEditReservation(getContext().getCompanyId(), entryID), getContext(),
                createEditListener(date, time, workerID),
                POST.createEditParams(date, time, entryID, getContext().getCompanyId(), workerID)).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toolbar listener is re-attached each time the menu is built, so the "next" item
        // reaches onMenuItemClick.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @NonNull
    private HttpResponseListener createEditListener(final String date, final String time,
                                                    final int workerID) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // A null response leaves the stored acquiring URL unchanged. The check looks for
                // the word anywhere in the JSON text before unmarshalling. The time update below
                // runs either way. This path never calls nextStep, so the user advances with the
                // menu item.
                if (response != null) {
                    if (response.toString().contains("acquiring")) {
                        ReservationResponse reserve = GsonUnmarshaller.unmarshal(ReservationResponse.class, response.toString());
                        setAcquiringUrl(reserve.getData().getAcquiring());
                    } else {
                        setAcquiringUrl("");
                    }
                }
                entry.setTimeBegin(DateUtil.createDateTime(date, time));
                getWrapper().setEntryTime(date, time, 0);
                setupDate();
                setupWorkerView(workerID);
                setCheckedTime(true);
            }

            @Override
            public void onError(final String error, int errorCode) {
                processReservationError(error, errorCode);
            }
        };
    }

    /**
     * Code 606 opens UpdateTimeDialog through the child fragment manager. Any other code opens
     * ErrorDialog through the fragment manager, with the message under "error_message".
     */
    private void processReservationError(String error, int errorCode) {
        if (errorCode == 606) {
            UpdateTimeDialog dialog = new UpdateTimeDialog();
            dialog.show(getChildFragmentManager(), UpdateTimeDialog.class.getSimpleName());
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("error_message", error);
            ErrorDialog dialog = new ErrorDialog();
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), ErrorDialog.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_schedule_slider, container, false);
        return fragmentView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A start time of 0 means no slot has been picked, so the user is only warned. The method
        // returns false on both paths.
        if (entry.getTimeBegin() == 0) {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
        } else {
            getWrapper().nextStep();
        }
        return false;
    }

    private void showCalendar() {
        CalendarDialog dialog = new CalendarDialog();
        Bundle args = new Bundle();
        // Sends the dates from the latest dates response, which is empty before the first response
        // arrives.
        args.putStringArrayList("date", availableDateList);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), CalendarDialog.class.getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_a_time));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In create mode 32 the date line stays hidden for the life of this view.
        if (getContext().getCreateMode() == 32) {
            fragmentView.findViewById(R.id.date).setVisibility(View.GONE);
        }

        // entry, currency and the cached views must be set before executeQuery or setupWorkerView,
        // since both read them.
        entry = getWrapper().getMultiEntries().get(0);
        currency = entry.getCompany().getCurrency();
        cost = (TextView) fragmentView.findViewById(R.id.service_cost);
        timeText = (TextView) fragmentView.findViewById(R.id.service_time);
        oldPriceArea = (RelativeLayout) fragmentView.findViewById(R.id.old_cost_area);
        oldPriceText = (TextView) fragmentView.findViewById(R.id.old_cost);

        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.calendar_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.more_area).setOnClickListener(this);
        // If a time was already chosen and its service is known, the summary is shown again instead
        // of fetching dates. This reads selectedService, which only timeChoose sets.
        if (entry.getEntryAt(0).getTimeBegin() != 0 && selectedService != null) {
            setupWorkerView(entry.getWorkerIDAt(0));
        } else {
            executeQuery();
        }
    }

    @Override
    public void onClick(View v) {
        // The three checks are independent ifs, and a click matches at most one id.
        if (v.getId() == R.id.retry_button) {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            executeQuery();
        }

        if (v.getId() == R.id.calendar_button) {
            showCalendar();
        }

        if (v.getId() == R.id.more_area) {
            // Goes back from the summary to the slider, which also re-fetches the dates.
            setCheckedTime(false);
        }
    }

    /**
     * Requests the dates for the entry, the wrapper's worker id and the host's discount id. Each
     * successful reply rebuilds both date lists and the pager. Does nothing when the fragment is
     * detached.
     */
    private void executeQuery() {
        if (getContext() == null) return;
        new MultiPartQuery(Queries.getDates(entry, getWrapper().getWorkerId(),
                getContext().getDiscountID()), createDatesResponse(), fragmentView).execute();
    }

    /**
     * Needs a non-null selectedService and a worker id known to the host. It shows the worker's
     * name and round thumbnail, plus the price and duration. costView is the same view as the
     * cached cost field, so setupItem then replaces the price text with the discount-aware
     * version.
     */
    private void setupWorkerView(int workerID) {
        fragmentView.findViewById(R.id.worker_area).setVisibility(View.VISIBLE);
        Worker worker = getContext().getWorkerById(workerID);

        ImageView imageView = (ImageView) fragmentView.findViewById(R.id.worker_icon);
        TextView nameView = (TextView) fragmentView.findViewById(R.id.worker_name);
        TextView costView = (TextView) fragmentView.findViewById(R.id.service_cost);
        TextView timeView = (TextView) fragmentView.findViewById(R.id.service_time);

        String price = selectedService.getPrice() + " " + entry.getCompany().getCurrency().getAbbr();
        // A floating price gets the from_ot prefix. For example, a price of 500 becomes "<from_ot>
        // 500 <abbr>".
        String formattedPrice = selectedService.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + price : price;

        costView.setText(formattedPrice);
        timeView.setText(DateUtil.getUiTime(selectedService.getTime(), true));
        ImageLoader.getInstance().displayImage(worker.getThumb(), imageView, Garnetix.getRoundOptions());
        nameView.setText(worker.getName());
        setupItem(selectedService);
        setupDate();
    }

    private void setupItem(Service service) {
        // A discounted service shows both prices with the old-price row visible. Otherwise the
        // old-price row is hidden.
        if (service.hasDiscount()) {
            setupDiscountService();
        } else {
            setupService();
        }
    }

    private void setupDiscountService() {
        timeText.setText(DateUtil.getUiTime(selectedService.getTime(), true));

        // For example, a floating service priced 500 with a discount price of 400 shows "<from_ot>
        // 400 <abbr>" as the cost and "<from_ot> 500 <abbr>" as the old price.
        String sale = selectedService.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + selectedService.getDiscountPrice() : String.valueOf(selectedService.getDiscountPrice());
        cost.setText(sale + " " + currency.getAbbr());

        String price = selectedService.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + selectedService.getPrice() : String.valueOf(selectedService.getPrice());
        oldPriceText.setText(price + " " + currency.getAbbr());
        oldPriceArea.setVisibility(View.VISIBLE);
    }

    private void setupService() {
        String price = selectedService.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + selectedService.getPrice() : String.valueOf(selectedService.getPrice());
        cost.setText(price + " " + currency.getAbbr());

        timeText.setText(DateUtil.getUiTime(selectedService.getTime(), true));
        oldPriceArea.setVisibility(View.GONE);
    }

    @NonNull
    private HttpResponseListener createDatesResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The reply is dropped if the fragment is no longer attached, since the code below
                // touches views and the host activity.
                if (!isAdded()) return;

                JSON json = new JSON(response);
                JSONArray data = json.getArray("data");
                // An empty date array shows the empty-schedule message without retry. A non-empty
                // one hides the error view and resets its text and retry button for later
                // failures.
                setupError(data);
                fragmentView.findViewById(R.id.slider_layout).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.slider_layout).setBackgroundColor(Garnetix.getClr(R.color.white));

                // The lists are cleared before refilling, so a retry or a return from the summary
                // does not append duplicate dates or tabs.
                clearData();
                createHeaderBar(data);
                setupPager();
            }

            @Override
            public void onError(final String error, int errorCode) {
                if (error != null) {
                    Garnetix.showToast(error);
                }
                // For a positive code the error text replaces the message and retry is hidden. For
                // any other code the retry button keeps its previous visibility.
                if (errorCode > 0) {
                    ((TextView) fragmentView.findViewById(R.id.message)).setText(error);
                    fragmentView.findViewById(R.id.retry_button).setVisibility(View.GONE);
                }
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private HttpResponseListener createMoveResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON data = new JSON(response.getJSONObject("data"));
                Entry entry = new Entry(data);
                Intent result = new Intent();
                result.putExtra("entry", entry);
                getContext().setResult(Activity.RESULT_OK, result);
                getContext().finish();
            }

            @Override
            public void onError(String error, int errorCode) {
                Garnetix.showToast(error);
            }
        };
    }

    /**
     * true hides the slider and shows the worker summary. false does the reverse and re-fetches
     * the dates.
     */
    private void setCheckedTime(boolean isChecked) {
        fragmentView.findViewById(R.id.slider_layout).setVisibility(isChecked ? View.GONE : View.VISIBLE);
        fragmentView.findViewById(R.id.worker_area).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (!isChecked) {
            executeQuery();
        }
    }

    /**
     * The worker is looked up in the host's worker list by the new id. Its name, id, date and
     * start time go to MoveDialog, whose confirmation returns through onActivityResult.
     */
    private void showConfirmDialog(String date, String timeFrom, int newMasterID) {
        Bundle args = new Bundle();

        Worker worker = GarnetixUtils.findWorkerByID(newMasterID, getContext().getWorkerList());
        args.putInt("master_id", newMasterID);
        args.putString("worker", worker.getName());
        args.putString("date", date);
        args.putString("time", timeFrom);
        MoveDialog dialog = new MoveDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), MoveDialog.class.getSimpleName());
    }

    private void nextStep() {
        // Advances only when the wrapper accepts every entry's time. Otherwise the user gets the
        // same warning as for an unpicked time.
        if (getWrapper().validateEntriesTimes()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
        }
    }

    private void setupError(JSONArray data) {
        if (data.size() == 0) {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.message)).setText(Garnetix.getStr(R.string.empty_schedule_error));
            fragmentView.findViewById(R.id.retry_button).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.message)).setText(Garnetix.getStr(R.string.error_loading));
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
        }
    }

    private void clearData() {
        availableDateList.clear();
        tabModel.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 999 carries a date as millis (default 0). It is turned into the same string
        // form as availableDateList, and the pager jumps to that date.
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            String calcDate = DateUtil.createDate(data.getLongExtra("date", 0));
            moveToDate(calcDate);
        }

        // A confirmed move records the new time, date, worker and the current record id on the
        // host. It then reserves the new time through the normal reservation path, after updating
        // the entry's worker.
        if (resultCode == Activity.RESULT_OK && requestCode == MoveDialog.MOVE_CODE) {
            if (getContext() == null) return;
            String time = data.getStringExtra("time");
            String date = data.getStringExtra("date");
            int masterID = data.getIntExtra("master_id", 0);
            getContext().setMoveTime(time);
            getContext().setMoveDate(date);
            getContext().setMoveWorkerId(masterID);
            getContext().setMoveRecordId(entry.getEntryAt(0).getId());
            entry.getEntryAt(0).setWorkerId(masterID);
            reserveTime(entry.getEntryAt(0), date, time, masterID);
        }
    }

    private void moveToDate(String calcDate) {
        // indexOf gives -1 for a date that was not loaded, and ViewPager clamps a negative index
        // to the first page.
        int dateIndex = availableDateList.indexOf(calcDate);
        pager.setCurrentItem(dateIndex);
    }

    private void createHeaderBar(JSONArray data) throws JSONException {
        // Each date string is stored unchanged, and its millis value fills the Calendar from which
        // that date's header tab is built.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < data.size(); i++) {
            String rawDate = data.getString(i);
            availableDateList.add(data.getString(i));
            calendar.setTimeInMillis(DateUtil.getMillis(rawDate));
            tabModel.add(new JournalDay(calendar));
        }
    }

    /**
     * Runs after every dates response and rebinds the same adapter. An offscreen limit of 1 keeps
     * one page on each side of the current one. The adapter gets the dates, entry 0, the discount
     * id, the company and the wrapper's worker id.
     */
    private void setupPager() {
        pager = (ViewPager) fragmentView.findViewById(R.id.schedule_pager);
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(1);
        DaysTabLayout dateHeader = (DaysTabLayout) fragmentView.findViewById(R.id.header);
        dateHeader.setTabModel(tabModel);
        dateHeader.setViewPager(pager);
        adapter.setModel(availableDateList, entry.getEntryAt(0), getContext().getDiscountID(), entry.getCompany(), getWrapper().getWorkerId());
    }

    /**
     * Returns the host activity cast to EntryActivity. It is null while detached, which the null
     * checks above rely on.
     */
    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    /**
     * Assumes the parent fragment is a CreateEntryWrapper. With no parent it returns null.
     */
    public CreateEntryWrapper getWrapper() {
        return (CreateEntryWrapper) getParentFragment();
    }
}
