/*
 * Lets the user pick a date and time for each entry of a multi-entry booking, reserving new
 * entries on the server and editing the reservation of saved ones. Entries live in the
 * CreateEntryWrapper two fragment levels up. Each server answer writes into the wrapper before
 * DiffTimeAdapter rebuilds its visibility state and redraws. Copies are added directly for a
 * single source or through ChooseWorkerDialog. Deleting cancels any reservation before removing
 * the entry, and the toolbar's next item advances only when the wrapper reports all times valid.
 */
package net.garnetix.fragment.multientry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.DiffTimeAdapter;
import net.garnetix.data.model.ReservationResponse;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.dialog.entry.ChooseWorkerDialog;
import net.garnetix.dialog.entry.UpdateTimeDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Entry;
import net.garnetix.util.GsonUnmarshaller;

import org.json.JSONException;
import org.json.JSONObject;

public class DiffTimeSliderFragment extends ChildFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Request code matched in onActivityResult; a result with it must carry an "entries" list,
     * which is appended as copies.
     */
    public static final int ADD_COPY_CODE = 123312;
    private View fragmentView;
    /**
     * Created once in onCreate with this fragment's callbacks, then given its workers and model in
     * onActivityCreated.
     */
    private DiffTimeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the next item and hooks up the
        // toolbar listener.
        setHasOptionsMenu(true);
        // Built in onCreate so it already exists when onActivityCreated attaches it to the list.
        adapter = new DiffTimeAdapter(createAddClickListener(), getChildFragmentManager());
    }

    private TimeChooseListener createAddClickListener() {
        // Bridges adapter row events to this fragment. Header clicks are ignored, and the position
        // of an add click is not passed on.
        return new TimeChooseListener() {
            @Override
            public void onTimeChoose(String date, String time, int parentPosition) {
                timeChoose(date, time, parentPosition);
            }

            @Override
            public void onAddClicked(int parentPosition) {
                addClicked();
            }

            @Override
            public void onDeleteClicked(int position) {
                deleteClicked(position);
            }

            @Override
            public void onHeaderClicked(int position) {

            }
        };
    }

    private void deleteClicked(int position) {
        // Cancels first, because cancelReservation reads the entry at this position from the
        // wrapper. Removing first would cancel the next entry's id instead, or throw when the last
        // entry is deleted.
        cancelReservation(position);
        getWrapper().removeEntry(position);
        adapter.createVisibilityArray();
        adapter.notifyDataSetChanged();
    }

    private void addClicked() {
        // With one source, that source list is added as copies at once. With several,
        // ChooseWorkerDialog is given the worker list and the source entries so the user can
        // choose.
        if (getWrapper().getSources().size() == 1) {
            addCopies(getWrapper().getSources());
        } else {
            ChooseWorkerDialog dialog = new ChooseWorkerDialog();
            Bundle b = new Bundle();
            b.putParcelableArrayList("worker_list", getContext().getWorkerList());
            b.putParcelableArrayList("entries", getWrapper().getSources());
            dialog.setArguments(b);
            dialog.show(getChildFragmentManager(), ChooseWorkerDialog.class.getSimpleName());
        }
    }

    // New entries (id 0) are reserved, already reserved ones are edited
    private void timeChoose(String date, String time, int parentPosition) {
        // parentPosition indexes the wrapper's entry list; a non-zero id is passed on as the
        // reservation id to edit.
        long entryId = getWrapper().getEntries().get(parentPosition).getId();
        if (entryId == 0) {
            reserveTime(getWrapper().getEntries().get(parentPosition), date, time, parentPosition);
        } else {
            editReservation(entryId, date, time, parentPosition);
        }
    }

    private void reserveTime(Entry entry, final String date, final String time, final int entryPosition) {
        // Returns quietly once detached, since the company id, discount id and query context all
        // come from the activity.
        if (getContext() == null) return;

        // Posts the entry with the chosen date and time, the company id and the discount id to the
        // reservation endpoint.
        MultiPartQuery multiPartQuery = new MultiPartQuery(Queries.megaReservation(getContext().getCompanyId()),
                getContext(), createReservationListener(date, time, entryPosition),
                POST.diffTimeReservationParams(entry,
                        date,
                        time,
                        getContext().getCompanyId(),
                        getContext().getDiscountID()),
                Garnetix.getStr(R.string.time_reservation));

        multiPartQuery.execute();
    }

    /**
     * date, time and entryPosition are captured so the answer is stored against the same entry the
     * request was made for.
     */
    private HttpResponseListener createReservationListener(final String date, final String time, final int entryPosition) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The response can arrive after the fragment is detached and has no parent.
                if (getParentFragment() == null) return;
                ReservationResponse model = GsonUnmarshaller.unmarshal(ReservationResponse.class, response.toString());
                // The acquiring URL is stored first, then the first record id and the chosen time
                // for this entry.
                setAcquiringUrl(model.getData().getAcquiring());
                saveIDs(model.getData().getRecord(), date, time, entryPosition);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                processReservationError(errorMessage, errorCode);
            }
        };
    }

    private void setAcquiringUrl(String url) {
        if (getWrapper() == null) return;

        // TextUtils.isEmpty is also true for null, so a missing URL is stored as an empty string
        // rather than null.
        if (TextUtils.isEmpty(url)) {
            getWrapper().setAcquiringUrl("");
        } else {
            getWrapper().setAcquiringUrl(url);
        }
    }

    private void saveIDs(List<Integer> input, String date, String time, int parentPosition) {
        // Expects at least one record id; only the first is stored as the reservation id at this
        // position.
        ArrayList<Integer> ids = new ArrayList<>(input);
        getWrapper().setReserveID(ids.get(0), parentPosition);
        getWrapper().setEntryTime(date, time, parentPosition);
        adapter.buildVisibilityArray(parentPosition);
        adapter.notifyDataSetChanged();
    }

    public void editReservation(long reservationID, final String date, final String time, final int itemPosition) {
        if (getContext() == null) return;
        // Sends the new date and time for an existing reservation id. The last createEditParams
        // argument is fixed at 0 here, while reserveTime sends the discount id.
        MultiPartQuery multiPartQuery = new MultiPartQuery(Queries.megaEditReservation(getContext().getCompanyId(), reservationID), getContext(), createEditListener(date, time, itemPosition),
                POST.createEditParams(date,
                        time,
                        reservationID,
                        getContext().getCompanyId(),
                        0));
        multiPartQuery.execute();
    }

    private HttpResponseListener createEditListener(final String date, final String time, final int itemPosition) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                if (response != null) {
                    // The model is parsed only when the response text contains "acquiring";
                    // otherwise the URL is reset to empty. A null response leaves the stored URL
                    // unchanged but still records the new time below.
                    if (response.toString().contains("acquiring")) {
                        ReservationResponse model = GsonUnmarshaller.unmarshal(ReservationResponse.class, response.toString());
                        setAcquiringUrl(model.getData().getAcquiring());
                    } else {
                        setAcquiringUrl("");
                    }
                }

                getWrapper().setEntryTime(date, time, itemPosition);
                adapter.buildVisibilityArray(itemPosition);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                processReservationError(errorMessage, errorCode);
            }
        };
    }

    private void processReservationError(String errorMessage, int errorCode) {
        // Error code 606 opens UpdateTimeDialog without the message. Any other code shows the
        // message in ErrorDialog on the manager this fragment belongs to, not on its child
        // manager.
        if (errorCode == 606) {
            new UpdateTimeDialog().show(getChildFragmentManager(), UpdateTimeDialog.class.getSimpleName());
        } else {
            Bundle b = new Bundle();
            b.putString("error_message", errorMessage);
            ErrorDialog dialog = new ErrorDialog();
            dialog.setArguments(b);
            dialog.show(getFragmentManager(), ErrorDialog.class.getSimpleName());
        }
    }

    public void cancelReservation(int itemPosition) {
        // Only a saved entry (id not 0) is cancelled, as a one-element id list; an unsaved entry
        // sends no request.
        ArrayList<Long> recordIDs = new ArrayList<>();
        Entry entry = getWrapper().getEntries().get(itemPosition);
        if (entry.getId() != 0) {
            recordIDs.add(entry.getId());
        }

        if (recordIDs.isEmpty()) return;

        // Uses getCompany().getId(), where the reserve and edit queries use getCompanyId().
        MultiPartQuery multiPartQuery = new MultiPartQuery(Queries.megaCancelReservation(), getContext(), createCancelListener(),
                POST.createCancelParams(recordIDs, getContext().getCompany().getId()));
        multiPartQuery.execute();
    }

    private HttpResponseListener createCancelListener() {
        // deleteClicked removes the entry without waiting for this answer, and both callbacks do
        // nothing.
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {

            }

            @Override
            public void onError(String errorMessage, int errorCode) {

            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_entry_one_time, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu clicks reach this fragment through the activity toolbar's listener rather than
        // through onOptionsItemSelected.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView hint = fragmentView.findViewById(R.id.hint);
        // The hint area is hidden when there is a single source; the hint text is set either way.
        if (getWrapper().getSources().size() == 1) {
            fragmentView.findViewById(R.id.hint_area).setVisibility(View.GONE);
        }

        hint.setText(R.string.hint_diff_time);

        RecyclerView timesList = fragmentView.findViewById(R.id.times_list);
        timesList.setNestedScrollingEnabled(false);
        timesList.setLayoutManager(new LinearLayoutManager(getContext()));
        timesList.setAdapter(adapter);

        adapter.setWorkers(getContext().getWorkerList());
        // Only the wrapper's first multi-entry is shown, so getMultiEntries must be non-empty
        // here.
        adapter.setModel(getWrapper().getMultiEntries().get(0));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes are checked separately and resultCode is ignored. For ADD_COPY_CODE, data
        // must be non-null or this line throws.
        if (requestCode == ADD_COPY_CODE) {
            addCopies(data.getParcelableArrayListExtra("entries"));
        }

        if (requestCode == UpdateTimeDialog.UPDATE_CODE) {
            adapter.notifyDataSetChanged();
        }
    }

    private void addCopies(ArrayList<Entry> copies) {
        getWrapper().addCopy(copies);
        adapter.createVisibilityArray();
        adapter.notifyDataSetChanged();
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // Two levels up: the direct parent fragment's parent must be a CreateEntryWrapper or the
        // cast throws. With no parent fragment this throws a NullPointerException.
        return (CreateEntryWrapper) getParentFragment().getParentFragment();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // When validation fails, only a toast is shown and the flow stays on this step.
        if (getWrapper().validateEntriesTimes()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
        }
        return false;
    }

    @Override
    public EntryActivity getContext() {
        // The cast throws if this fragment is hosted by any activity other than EntryActivity.
        return (EntryActivity) getActivity();
    }
}
