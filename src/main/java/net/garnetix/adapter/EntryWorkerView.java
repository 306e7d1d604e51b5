/*
 * Compound view that inflates an entry-info layout with a date label and a vertical list of worker
 * icons, then fills both from a MultiEntry or a single Entry. Workers are found by matching each
 * entry's worker ID against the supplied list.
 */
package net.garnetix.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

public class EntryWorkerView extends FrameLayout {

    /**
     * Created once with the view; each setData call replaces its worker list.
     */
    private final WorkersIconAdapter adapter = new WorkersIconAdapter();
    private final TextView date;

    public EntryWorkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_entry_info, this, true);
        RecyclerView workers = (RecyclerView) findViewById(R.id.workers);
        workers.setLayoutManager(new LinearLayoutManager(getContext()));
        workers.setAdapter(adapter);
        date = (TextView) findViewById(R.id.date);
    }

    public void setData(MultiEntry entry, ArrayList<Worker> workers) {
        ArrayList<Worker> data = new ArrayList<>();
        // Example: three sub-entries whose second worker is not found give two workers and one
        // toast; list and date are pushed again after each found worker.
        for (Entry en : entry.getEntries()) {
            final Worker worker = GarnetixUtils.findWorkerByID(en.getWorkerID(), workers);
            if (worker != null) {
                data.add(worker);
                adapter.setWorkerList(data);
                // A begin time of 0 leaves the date blank instead of formatting it.
                date.setText(entry.getTimeBegin() == 0 ? "" : DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd(), entry.getLength()));
            } else {
                Garnetix.showToast(Garnetix.getStr(R.string.error_employee_not_found));
            }
        }
    }

    public void setData(Entry e, ArrayList<Worker> workers) {
        ArrayList<Worker> data = new ArrayList<>();
        data.add(GarnetixUtils.findWorkerByID(e.getWorkerID(), workers));
        adapter.setWorkerList(data);
        // Uses the entry's calculated length, while the MultiEntry form uses getLength.
        date.setText(e.getTimeBegin() == 0 ? "" : DateUtil.formatDateForEntry(e.getTimeBegin(), e.getTimeEnd(), e.calculateLength()));
    }
}
