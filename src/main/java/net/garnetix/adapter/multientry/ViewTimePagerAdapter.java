/*
 * Pages through a list of journal days, one MultiEntryTimeView page per day, each set up on bind
 * with that day's date and the values this adapter passes to every page: the entries, the diffTime
 * flag, the adapterPosition, the discount ID and the time-choose listener. setData replaces days,
 * entries and position together and refreshes. The other setters only store values, so pages get
 * them at their next bind.
 */
package net.garnetix.adapter.multientry;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.adapter.RecyclerPagerAdapter;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Entry;
import net.garnetix.model.JournalDay;
import net.garnetix.util.DateUtil;
import net.garnetix.view.time.MultiEntryTimeView;

public class ViewTimePagerAdapter extends RecyclerPagerAdapter<ViewTimePagerAdapter.TimeViewHolder> {
    /**
     * Passed to every page view's constructor.
     */
    private final int company;
    private int adapterPosition;
    private int discountId;
    private ArrayList<Entry> entries;
    /**
     * Starts empty, so there are no pages until setData is called.
     */
    private ArrayList<JournalDay> days = new ArrayList<>();
    private boolean diffTime;
    private TimeChooseListener timeChooseListener;

    public ViewTimePagerAdapter(int company) {
        this.company = company;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onBindViewHolder(TimeViewHolder holder, int position) {
        holder.timeView.setDate(DateUtil.createDate(days.get(position).getDate()));
        holder.timeView.setEntries(entries);
        holder.timeView.setDiffTime(diffTime);
        // Each page gets its own day index alongside the adapterPosition given to setData.
        holder.timeView.setPosition(position);
        holder.timeView.setAdapterPosition(adapterPosition);
        holder.timeView.setTimeChooseListener(timeChooseListener);
        holder.timeView.setDiscountId(discountId);
    }

    public void setDiffTime(boolean diffTime) {
        this.diffTime = diffTime;
    }

    @Override
    public TimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TimeViewHolder(new MultiEntryTimeView(parent.getContext(), company));
    }

    public void setData(ArrayList<JournalDay> journalDays, ArrayList<Entry> entries, int adapterPosition) {
        this.days = journalDays;
        this.entries = entries;
        this.adapterPosition = adapterPosition;
        notifyDataSetChanged();
    }

    /**
     * A changed page is not rebound; its view only re-queries its dates.
     */
    @Override
    protected void onNotifyItemChanged(ViewHolder holder) {
        TimeViewHolder h = (TimeViewHolder) holder;
        h.timeView.queryDates(false);
    }

    public void setTimeChooseListener(TimeChooseListener timeChooseListener) {
        this.timeChooseListener = timeChooseListener;
    }

    public void setDiscountId(int discountId) {
        this.discountId = discountId;
    }

    class TimeViewHolder extends RecyclerPagerAdapter.ViewHolder {

        private final MultiEntryTimeView timeView;

        TimeViewHolder(View itemView) {
            super(itemView);
            timeView = (MultiEntryTimeView) itemView;
        }
    }
}
