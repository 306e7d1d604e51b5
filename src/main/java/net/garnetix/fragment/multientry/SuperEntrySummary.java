/*
 * Shows the final summary of a multi-entry booking and submits it. The MultiEntry list comes from
 * the arguments. In mode 1 ("one time") each MultiEntry is one row; otherwise only the first
 * MultiEntry is shown and its entries are the rows. Deleting a row cancels on the server any of
 * its entries that already have a nonzero id. The submit button either confirms the reservations,
 * moves an existing record when the activity's create mode is 32, or opens a prepayment screen
 * when an acquiring argument is present. A successful submit returns the result to the activity's
 * caller through setResult and finish.
 */
package net.garnetix.fragment.multientry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.MultiDiffTimeAdapter;
import net.garnetix.adapter.multientry.MultiOneTimeAdapter;
import net.garnetix.dialog.entry.DescriptionDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.multientry.prepayment.PrepaymentFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Worker;
import net.garnetix.util.BlurExecutor;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperEntrySummary extends ChildFragment implements View.OnClickListener, PrepaymentFragment.Callback {

    /**
     * This request code makes onActivityResult route a comment result to onDescriptionReceived.
     */
    public static final int DESCRIPTION_CODE = 21312;

    private View fragmentView;

    private boolean isOneTime;

    private ArrayList<MultiEntry> multiEntries;

    private MultiOneTimeAdapter multiOneAdapter;
    private MultiDiffTimeAdapter multiDiffTimeAdapter;

    /**
     * These indices are saved when the comment icon is tapped and read again when the edited
     * comment comes back, so they must stay valid between the two calls.
     */
    private int clickedEntry;
    private int clickedMultiEntry;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.entry_saving));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        multiOneAdapter = new MultiOneTimeAdapter(createDeleteListener());
        multiDiffTimeAdapter = new MultiDiffTimeAdapter(createDeleteListener());
    }

    private ChangeEntryListener createDeleteListener() {
        return new ChangeEntryListener() {
            @Override
            public void onDelete(int position) {
                // In one-time mode the position is an index into multiEntries; the cancel runs
                // before the removal because cancelOne reads the item at that position.
                if (isOneTime) {
                    cancelOne(position);
                    multiEntries.remove(position);
                    multiOneAdapter.notifyDataSetChanged();
                } else {
                    // In different-time mode all rows belong to the first MultiEntry, so the
                    // position is an entry index inside it.
                    cancelDiff(position);
                    multiEntries.get(0).removeEntryAt(position);
                    multiDiffTimeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCommentClicked(int entryPosition, int multiEntryPosition) {
                clickedEntry = entryPosition;
                clickedMultiEntry = multiEntryPosition;
                showDescription();
            }
        };
    }

    private void showDescription() {
        Bundle arguments = new Bundle();
        String comment = multiEntries.get(clickedMultiEntry).getEntryAt(clickedEntry).getComment();
        arguments.putString("description", comment);
        DescriptionDialog dialog = new DescriptionDialog();
        dialog.setCustomTitle(Garnetix.getStr(R.string.comment));
        dialog.setCustomMessage(Garnetix.getStr(R.string.leave_comment));
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), DescriptionDialog.class.getSimpleName());
    }

    public void cancelOne(int position) {
        ArrayList<Long> entries = new ArrayList<>();
        // Only sources with a nonzero id are sent for cancellation, since a zero id means no
        // reservation exists yet; if nothing qualifies, no request is made.
        List<Entry> multiSources = multiEntries.get(position).getSources();
        for (Entry source: multiSources) {
            if (source.getId() != 0) {
                entries.add(source.getId());
            }
        }
        if (entries.isEmpty()) return;
        new MultiPartQuery(Queries.megaCancelReservation(), getContext(),
                createCancelListener(), POST.createCancelParams(entries, getContext().getCompany().getId())).execute();
    }

    public void cancelDiff(int position) {
        ArrayList<Long> entries = new ArrayList<>();
        Entry entry = multiEntries.get(0).getEntryAt(position);
        if (entry.getId() != 0) {
            entries.add(entry.getId());
        }
        if (entries.isEmpty()) return;
        new MultiPartQuery(Queries.megaCancelReservation(), getContext(),
                createCancelListener(), POST.createCancelParams(entries, getContext().getCompany().getId())).execute();
    }

    private HttpResponseListener createCancelListener() {
        // Both callbacks ignore the outcome; the row has already been removed locally whatever the
        // server answers.
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {

            }

            @Override
            public void onError(String error, int errorCode) {

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_super_entry_summary, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        multiEntries = getArguments().getParcelableArrayList("super_entry");
        // Mode 1 selects the one-time layout and adapter; any other value uses the different-time
        // adapter built from the first MultiEntry.
        isOneTime = multiEntries.get(0).getMode() == 1;
        RecyclerView listView = fragmentView.findViewById(R.id.multi_entry_list);
        ImageView logoView = fragmentView.findViewById(R.id.logo);
        ImageLoader.getInstance().displayImage(multiEntries.get(0).getCompany().getOrigin(), logoView, Garnetix.getLogoOptions());
        TextView shopName = fragmentView.findViewById(R.id.beauty_shop_name);
        shopName.setText(multiEntries.get(0).getCompany().getName());
        TextView shopAddress = fragmentView.findViewById(R.id.beauty_shop_address);
        shopAddress.setText(multiEntries.get(0).getCompany().getAddress());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        ImageView backgroundView = fragmentView.findViewById(R.id.logo_background);
        BlurExecutor executor = new BlurExecutor(backgroundView);
        // The blurred background is made from the same company origin image used for the logo.
        executor.execute(multiEntries.get(0).getCompany().getOrigin());
        setupAdapter(listView);
        setupButtons(getArguments().getString("ARGUMENT_ACQUIRING"));
    }

    private void setupButtons(String acquiring) {
        if (getContext() == null) return;
        // A null or empty acquiring value shows the plain record button; otherwise the payment
        // button is shown and the record button stays hidden.
        if (TextUtils.isEmpty(acquiring)) {
            Button recordButton = fragmentView.findViewById(R.id.record_button);
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setOnClickListener(this);
            recordButton.setBackground(GarnetixUtils.createBackground(Garnetix.getClr(R.color.record_color), 80, 0));
            // Create mode 32 is the move flow; it only changes the label here, and onClick uses
            // the same check to choose the request.
            if (getContext().getCreateMode() == 32) {
                recordButton.setText(R.string.move);
            } else {
                recordButton.setText(R.string.entry);
            }
        } else {
            Button paymentButton = fragmentView.findViewById(R.id.payment_button);
            paymentButton.setVisibility(View.VISIBLE);
            paymentButton.setOnClickListener(this);
            paymentButton.setBackground(GarnetixUtils.createBackground(Garnetix.getClr(R.color.record_color), 80, 0));
        }
    }

    private void setupAdapter(RecyclerView list) {
        if (isOneTime) {
            multiOneAdapter.setMultiEntries(multiEntries);
            multiOneAdapter.setWorkers(getContext().getWorkerList());
            list.setAdapter(multiOneAdapter);
        } else {
            multiDiffTimeAdapter.setModel(multiEntries.get(0));
            multiDiffTimeAdapter.setWorkers(getContext().getWorkerList());
            list.setAdapter(multiDiffTimeAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so any result with this request code updates the
        // comment.
        if (requestCode == DESCRIPTION_CODE) {
            onDescriptionReceived(data);
        }
    }

    private void onDescriptionReceived(Intent data) {
        String description = data.getStringExtra("description");
        // The comment is written into the entry at the indices saved in onCommentClicked, and only
        // the active adapter is refreshed.
        multiEntries.get(clickedMultiEntry).getEntryAt(clickedEntry).setComment(description);
        if (isOneTime) {
            multiOneAdapter.notifyDataSetChanged();
        } else {
            multiDiffTimeAdapter.notifyDataSetChanged();
        }
    }

    private HttpResponseListener createSaveEntriesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON json = new JSON(response.getJSONObject("data"));
                Garnetix.showToast(json.getString("message"));
                sendEntriesToGarnetix();
            }

            @Override
            public void onError(String error, int errorCode) {
                Garnetix.showToast(error);
                // Error code 333 sends the user back to time selection; other errors only show the
                // toast.
                if (errorCode == 333) {
                    returnToTime();
                }
            }
        };
    }

    private void returnToTime() {
        // Times are cleared, items made visible again and entry ids reset to 0, so that later
        // deletes skip cancellation and the entries are treated as unreserved before the back
        // stack is popped.
        for (MultiEntry multiEntry: multiEntries) {
            multiEntry.clearTime();
            multiEntry.setVisible(true);
            for (Entry entry: multiEntry.getEntries()) {
                entry.setEntryID(0);
            }
        }
        popBackStack();
    }

    private void sendEntriesToGarnetix() {
        Intent data = new Intent();
        ArrayList<Entry> entries = new ArrayList<>();

        for (MultiEntry multiEntry: multiEntries) {
            for (Entry entry : multiEntry.getEntries()) {
                entry.setCompany(getContext().getCompany());
                // Each entry is filled with company, worker name, thumbnail and currency from the
                // activity so the caller receives complete entries.
                Worker worker = GarnetixUtils.findWorkerByID(entry.getWorkerID(), getContext().getWorkerList());
                entry.setWorkerImage(worker.getThumb());
                entry.setWorkerName(worker.getName());
                entry.setCurrency(getContext().getCompany().getCurrency());

                // The reminder value is multiplied by 60 in place, e.g. 15 becomes 900, before
                // being handed back.
                entry.setRemind(entry.getRemind() * 60);

                // добавляем запись в хранилище
                entries.add(entry);
            }
        }

        data.putParcelableArrayListExtra("super", entries);
        // Result code 221 with the "super" extra carries every entry of every MultiEntry back to
        // the caller.
        getContext().setResult(221, data);
        getContext().finish();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        if (getContext() == null) return;
        int id = v.getId();

        if (id == R.id.payment_button) {
            // The prepayment screen is added on top with this fragment as its target; this class
            // implements PrepaymentFragment.Callback and receives onSuccessPay or onFailurePay.
            Fragment prepaymentFragment = PrepaymentFragment.newInstance(getArguments().getString("ARGUMENT_ACQUIRING"));
            prepaymentFragment.setTargetFragment(this, 0);
            FragmentTransaction transaction = getContext().getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(prepaymentFragment.getClass().getSimpleName());
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            transaction.add(R.id.container, prepaymentFragment, prepaymentFragment.getClass().getSimpleName()).commitAllowingStateLoss();
        } else if (id == R.id.record_button) {
            if (getContext().getCreateMode() == 32) {
                moveRecordApiCall();
            } else {
                createRecordApiCall();
            }
        }
    }

    private void moveRecordApiCall() {
        if (getContext() == null) return;
        // The id of the first entry of the first MultiEntry is passed as the service id; the
        // record id, date, time and worker for the move come from the activity.
        long serviceID = multiEntries.get(0).getEntryAt(0).getId();
        new MultiPartQuery(Queries.updateEntry(getContext().getMoveRecordId(), serviceID, getContext().getMoveDate(), getContext().getMoveTime(), getContext().getMoveWorkerId()), getContext(),
                createMoveResponse(), null, Garnetix.getStr(R.string.moving_entry)).execute();
    }

    private void createRecordApiCall() {
        if (getContext() == null) return;
        new MultiPartQuery(Queries.megaConfirmReservation(), getContext(), createSaveEntriesListener(),
                POST.createConfirmParams(multiEntries, getContext().getCompany().getId()),
                Garnetix.getStr(R.string.entry_creating)).execute();
    }

    /**
     * After a successful prepayment no confirm request is sent from here; the entries are returned
     * to the caller directly with a success toast.
     */
    private void createPrePaymentRecordApiCall() {
        if (getContext() == null) return;
        Garnetix.showToast(R.string.entry_prepayment_succes);
        sendEntriesToGarnetix();
    }

    private HttpResponseListener createMoveResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                if (getContext() == null) return;
                JSON data = new JSON(response.getJSONObject("data"));
                // The server's updated entry is parsed and returned with RESULT_OK, unlike the
                // create path, which uses code 221 and a list.
                Entry entry = new Entry(data);
                Intent intent = new Intent();
                intent.putExtra("entry", entry);
                getContext().setResult(Activity.RESULT_OK, intent);
                getContext().finish();
            }

            @Override
            public void onError(String error, int errorCode) {
                Garnetix.showToast(error);
            }
        };
    }

    /**
     * Callbacks from both adapters, for deleting a row and for opening its comment editor.
     */
    public interface ChangeEntryListener {
        void onDelete(int position);
        void onCommentClicked(int entryPosition, int multiEntryPosition);
    }

    @Override
    public void onSuccessPay() {
        if (getContext() == null) return;
        getContext().setCurrentTitle(getString(R.string.entry_saving));
        // In the move flow a successful payment still performs the move request.
        if (getContext().getCreateMode() == 32) {
            moveRecordApiCall();
        } else {
            createPrePaymentRecordApiCall();
        }
    }

    @Override
    public void onFailurePay() {
        if (getContext() == null) return;
        getContext().setCurrentTitle(getString(R.string.entry_saving));
        // A failed payment only shows a dialog; the user stays on the summary and can try again.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.attention)
                .setMessage(R.string.entry_prepayment_failed)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create().show();
    }
}
