/*
 * Pages through a list of date strings, and each page holds its own nested list of worker time
 * slots for that date. Binding a page sets the nested AvailableWorkersAdapter's checked date and
 * sends a schedule request built from the date plus the entry, company ID, worker ID and discount
 * ID stored by setModel. The response rows become WorkerTime objects, which go to the nested
 * adapter together with the company currency. On failure the page shows an error view whose retry
 * button repeats the request. setModel must run before any page is bound, since requests read
 * company and entry from it.
 */
package net.garnetix.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SingleTimeChooseListener;
import net.garnetix.model.Company;
import net.garnetix.model.Entry;
import net.garnetix.model.WorkerTime;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerScheduleAdapter extends RecyclerPagerAdapter<WorkerScheduleAdapter.ScheduleHolder> {

    private final SingleTimeChooseListener listener;

    private ArrayList<String> dates = new ArrayList<>();

    private Entry entry;

    private Company company;

    private int workerId;

    private int discountId;

    public WorkerScheduleAdapter(SingleTimeChooseListener timeChooseListener) {
        listener = timeChooseListener;
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public ScheduleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_choose_time, parent, false);
        return new ScheduleHolder(view);
    }

    @Override
    public void onBindViewHolder(ScheduleHolder holder, int position) {
        // Every bind sends a fresh request, so a page that is bound again reloads its slots.
        holder.adapter.setCheckedDate(dates.get(position));
        holder.executeQuery();
    }

    @Override
    protected void onNotifyItemChanged(ViewHolder holder) {
    }

    public void setModel(ArrayList<String> models, Entry entry, int discountId, Company company, int workerId) {
        this.discountId = discountId;
        this.dates = models;
        this.entry = entry;
        this.company = company;
        this.workerId = workerId;
        notifyDataSetChanged();
    }

    public class ScheduleHolder extends ViewHolder implements View.OnClickListener {

        private final ArrayList<WorkerTime> workerTimes = new ArrayList<>();

        /**
         * Each page owns its own nested adapter and shares only the time-choose listener with the
         * other pages.
         */
        private final AvailableWorkersAdapter adapter = new AvailableWorkersAdapter(listener);

        private final RecyclerView availableWorkers;

        private final View itemView;

        private final View errorView;

        ScheduleHolder(View v) {
            super(v);

            View retry = v.findViewById(R.id.retry_button);
            retry.setOnClickListener(this);

            itemView = v;

            errorView = v.findViewById(R.id.error_view);
            availableWorkers = (RecyclerView)v.findViewById(R.id.available_workers_list);
            availableWorkers.setLayoutManager(new LinearLayoutManager(v.getContext()));
            availableWorkers.setAdapter(adapter);
            // Passes on the discountId current when this holder is created, whereas each request
            // reads the field at query time.
            adapter.setDiscountId(discountId);
        }

        @Override
        public void onClick(View v) {
            // Hides the error view before retrying; it appears again only if this request also
            // fails.
            errorView.setVisibility(View.GONE);
            executeQuery();
        }

        void executeQuery() {
            // The date is looked up by the holder's current adapter position, so the request
            // follows whichever page this holder now shows.
            String date = dates.get(getAdapterPosition());
            new MultiPartQuery(Queries.getWorkersSchedule(date, entry, company.getId(), workerId, discountId), createTimeTableQuery(), itemView).execute();
        }

        private HttpResponseListener createTimeTableQuery() {
            return new HttpResponseListener() {
                @Override
                public void onAnswerReceived(JSONObject result) throws JSONException {
                    availableWorkers.setVisibility(View.VISIBLE);
                    // The same list is cleared and refilled on each response, so the nested
                    // adapter always receives this holder's single list instance.
                    workerTimes.clear();
                    JSONArray array = new JSONArray(result.getJSONArray("data"));
                    for (int i = 0; i < array.size(); i++) {
                        workerTimes.add(new WorkerTime(array.getJSONObject(i)));
                    }
                    adapter.setWorkerTimes(workerTimes, company.getCurrency());
                }

                @Override
                public void onError(String msg, int errorCode) {
                    // A null message skips the toast, but the error view is shown either way and
                    // the list's visibility is left unchanged.
                    if (msg != null) {
                        Garnetix.showToast(msg);
                    }
                    errorView.setVisibility(View.VISIBLE);
                }
            };
        }
    }

}
