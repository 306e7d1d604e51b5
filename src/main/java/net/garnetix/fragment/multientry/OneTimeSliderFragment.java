/*
 * Drives the time step for the multi-entries held by the grandparent CreateEntryWrapper, one row
 * each in OneTimeAdapter. Choosing a time reserves it when the row's first source has id 0, or
 * edits the reservation with that id otherwise. A successful reply stores the acquiring URL (empty
 * when absent) and the time in the wrapper; a new reservation also stores the returned record ids.
 * Deleting a row asks the server to cancel its reserved ids and removes the row locally without
 * waiting, while adding copies a multi-entry. Error code 606 opens UpdateTimeDialog and other
 * errors an ErrorDialog; the next item advances only when validateMultiEntryTimes passes.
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
import net.garnetix.adapter.multientry.OneTimeAdapter;
import net.garnetix.data.model.ReservationResponse;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.dialog.entry.UpdateTimeDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.util.GsonUnmarshaller;

import org.json.JSONException;
import org.json.JSONObject;

public class OneTimeSliderFragment extends ChildFragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Created in onCreate, before any view exists, and attached to the list in onActivityCreated;
     * every change made to the wrapper here is followed by a full notifyDataSetChanged on it.
     */
    private OneTimeAdapter adapter;
    private View fragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new OneTimeAdapter(createAddClickListener(), getChildFragmentManager());
    }

    private TimeChooseListener createAddClickListener() {
        return new TimeChooseListener() {
            @Override
            public void onTimeChoose(String date, String time, int id) {
                timeChoose(date, time, id);
            }

            @Override
            public void onAddClicked(int pos) {
                addClicked(pos);
            }

            @Override
            public void onHeaderClicked(int pos) {
                headerClicked(pos);
            }

            @Override
            public void onDeleteClicked(int pos) {
                deleteClicked(pos);
            }
        };
    }

    private void headerClicked(int pos) {
        getWrapper().setupVisibilities(pos);
        adapter.notifyDataSetChanged();
    }

    private void deleteClicked(int pos) {
        // The cancel request must be built before removal, because cancelReservation reads the
        // sources at multiPos from the wrapper; afterwards that index points at another row or
        // none.
        cancelReservation(pos);
        getWrapper().removeMultiEntry(pos);
        adapter.notifyDataSetChanged();
    }

    private void addClicked(int pos) {
        // The copy is added first, then setupVisibilities is applied for the row that was clicked.
        getWrapper().addMultiCopy();
        getWrapper().setupVisibilities(pos);
        adapter.notifyDataSetChanged();
    }

    private void timeChoose(String date, String time, int multiPos) {
        getWrapper().setupVisibilities(multiPos);
        // Only the first source's id is checked: 0 means this row holds no reservation yet, and
        // any other value is used as the id of the reservation to edit.
        long reservationId = getWrapper().getMultiEntries().get(multiPos).getSources().get(0).getId();
        if (reservationId == 0) {
            reserveTime(getWrapper().getMultiEntries().get(multiPos), date, time, multiPos);
        } else {
            editReservation(getWrapper().getMultiEntries().get(multiPos).getSources(), date, time, multiPos, reservationId);
        }
    }

    public void editReservation(ArrayList<Entry> entries, final String date, final String time, final int multiPos, final long reservationId) {
        // Returns early when the fragment has no activity, since the query needs the activity for
        // its company ids.
        if (getContext() == null) return;
        new MultiPartQuery(Queries.megaEditReservation(getContext().getCompanyId(), reservationId),
                getContext(),
                createEditListener(date, time, multiPos),
                POST.creatMultiEdit(date, time, entries, getContext().getCompany().getId())
        ).execute();
    }

    private void setAcquiringUrl(String acquiringUrl) {
        if (getWrapper() == null) return;
        // Null and empty URLs are both stored as "".
        if (TextUtils.isEmpty(acquiringUrl)) {
            getWrapper().setAcquiringUrl("");
        } else {
            getWrapper().setAcquiringUrl(acquiringUrl);
        }
    }

    private HttpResponseListener createEditListener(final String date, final String time, final int multiPos) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {
                if (result != null) {
                    // The reply text is searched for "acquiring" anywhere before unmarshalling;
                    // without it the URL is reset to "". A null reply leaves the stored URL as it
                    // was but still saves the new time.
                    if (result.toString().contains("acquiring")) {
                        ReservationResponse gsonObj =
                                GsonUnmarshaller.unmarshal(ReservationResponse.class, result.toString());
                        setAcquiringUrl(gsonObj.getData().getAcquiring());
                    } else {
                        setAcquiringUrl("");
                    }
                }
                // An edit keeps the existing reservation ids, so only the time is written back.
                getWrapper().setMultiEntryTime(date, time, multiPos);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error, int code) {
                processReservationError(error, code);
            }
        };
    }

    public void cancelReservation(int multiPos) {
        // Sources with id 0 were never reserved and are skipped; if none remain, no request is
        // sent.
        ArrayList<Long> revIDs = new ArrayList<>();
        for (Entry entry : getWrapper().getMultiEntries().get(multiPos).getSources()) {
            if (entry.getId() != 0) {
                revIDs.add(entry.getId());
            }
        }
        if (revIDs.isEmpty()) return;
        // The cancel listener ignores both reply and error, so the local removal that follows does
        // not depend on the server's answer.
        new MultiPartQuery(Queries.megaCancelReservation(), getContext(), createCancelListener(), POST.createCancelParams(revIDs, getContext().getCompany().getId())).execute();
    }

    private HttpResponseListener createCancelListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {
            }

            @Override
            public void onError(String error, int code) {
            }
        };
    }

    private void reserveTime(MultiEntry entry, final String date, final String time, final int multiID) {
        if (getContext() == null) return;
        new MultiPartQuery(Queries.megaReservation(getContext().getCompanyId()),
                getContext(),
                createReservationListener(date, time, multiID),
                POST.oneTimeReservationParams(entry, date, time, getContext().getCompanyId(), getContext().getDiscountID()),
                Garnetix.getStr(R.string.time_reservation)
        ).execute();
    }

    private HttpResponseListener createReservationListener(final String date, final String time, final int multiID) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {
                ReservationResponse gsonObj =
                        GsonUnmarshaller.unmarshal(ReservationResponse.class, result.toString());
                // When data has no acquiring value, setAcquiringUrl stores "" instead.
                setAcquiringUrl(gsonObj.getData().getAcquiring());
                // The returned record ids are stored for the row before its time, and the list
                // refreshes last.
                saveIDs(gsonObj.getData().getRecord(), date, time, multiID);
            }

            @Override
            public void onError(String error, int code) {
                // No time is held: the row that timeChoose closed is opened again for another choice.
                getWrapper().setupVisibilities(multiID);
                processReservationError(error, code);
            }
        };
    }

    private void saveIDs(List<Integer> reservedIDs, String date, String time, int pos) {
        // The ids are copied into a new ArrayList before being handed to the wrapper.
        ArrayList<Integer> integers = new ArrayList<>(reservedIDs);
        getWrapper().setReservedIDs(integers, pos);
        getWrapper().setMultiEntryTime(date, time, pos);
        adapter.notifyDataSetChanged();
    }

    private void processReservationError(String error, int errorCode) {
        // UpdateTimeDialog is shown on the child manager, and its UPDATE_CODE result refreshes the
        // list in onActivityResult; every other code shows the error text in an ErrorDialog on the
        // fragment manager.
        if (errorCode == 606) {
            new UpdateTimeDialog().show(getChildFragmentManager(), UpdateTimeDialog.class.getSimpleName());
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("error_message", error);
            ErrorDialog errorDialog = new ErrorDialog();
            errorDialog.setArguments(bundle);
            errorDialog.show(getFragmentManager(), ErrorDialog.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_entry_one_time, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView hint = fragmentView.findViewById(R.id.hint);
        hint.setText(R.string.hint_one_time);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.times_list);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The model is handed over after the adapter is attached, together with the activity's
        // worker list.
        adapter.setModel(getWrapper().getMultiEntries(), getContext().getWorkerList());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UpdateTimeDialog.UPDATE_CODE) {
            // Only the UpdateTimeDialog result is handled, and it just redraws the rows from the
            // wrapper's current data.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // This fragment sits one level below another fragment that lives inside the wrapper;
        // without a parent this throws NullPointerException, and with a wrong grandparent
        // ClassCastException.
        return (CreateEntryWrapper) getParentFragment().getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false on both branches, so the click is never reported as consumed.
        if (getWrapper().validateMultiEntryTimes()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
        }
        return false;
    }
}
