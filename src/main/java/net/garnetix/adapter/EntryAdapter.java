/*
 * Binds Entry records to RecyclerView rows showing time span, service name, company logo, name and
 * HTML address, plus an optional status label. Lists are replaced through setEntries or setItems
 * and extended through addEntries or addItems, each followed by notifyDataSetChanged so every row
 * rebinds. Taps on a row and on its delete button both reach the one SimpleItemClickListener with
 * the row's position.
 */
package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Entry;
import net.garnetix.util.DateUtil;

public class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LoadingAdapter<Entry> {


    private final SimpleItemClickListener listener;
    private ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Read only while binding, so changing it through setShowStatus alone does not update rows
     * already on screen.
     */
    private boolean showStatus = false;

    public EntryAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_entry, parent, false);
        return new ViewHolderEntry(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderEntry viewHolder = (ViewHolderEntry) holder;
        Entry entry = entries.get(position);
        // DateUtil builds the text from begin, end and the entry's calculated length.
        viewHolder.time.setText(DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd(), entry.calculateLength()));
        viewHolder.serviceName.setText(entries.get(position).getServiceName());
        ImageLoader.getInstance().displayImage(entries.get(position).getCompany().getOrigin(), viewHolder.icon, Garnetix.getRoundOptions());
        // The label is hidden when showStatus is false, but its text and color are still set
        // below.
        viewHolder.cancelText.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        // Deleted entries read as cancelled in the failure color; all others read as completed.
        if (entries.get(position).isDeleted()) {
            viewHolder.cancelText.setText(Garnetix.getStr(R.string.cancel_entry_txt));
            viewHolder.cancelText.setTextColor(Garnetix.getClr(R.color.calendar_failure_text));
        } else {
            viewHolder.cancelText.setText(Garnetix.getStr(R.string.completed_entry_txt));
            viewHolder.cancelText.setTextColor(Garnetix.getClr(R.color.reply_menu_color));
        }
        viewHolder.beautyShopName.setText(entries.get(position).getCompany().getName());
        viewHolder.beautyShopAdress.setText(Html.fromHtml(entries.get(position).getCompany().getAddress()));
    }

    /**
     * Takes effect on the next bind, so call it before setting data or refresh afterwards.
     */
    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public void setEntries(ArrayList<Entry> entries) {
        // Keeps the caller's list itself, so addEntries and addItems later append into that same
        // object.
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Appends and notifies the RecyclerView, so new rows appear at once.
     */
    public void addEntries(ArrayList<Entry> entries) {
        // Appends only when a list is held; the notify runs either way.
        if (this.entries != null) this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    public void clear() {
        this.entries.clear();
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList<Entry> nearStuff) {
        this.entries.addAll(nearStuff);
        notifyDataSetChanged();
    }

    @Override
    public void setItems(ArrayList<Entry> list) {
        // Unlike setEntries, copies the incoming list, so later changes to the caller's list do
        // not reach the adapter.
        this.entries = new ArrayList<>(list);
        notifyDataSetChanged();
    }


    class ViewHolderEntry extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView cancelText;
        private final TextView time;
        private final TextView serviceName;
        private final ImageView icon;
        private final TextView beautyShopName;
        private final TextView beautyShopAdress;
        private final ImageView button;

        ViewHolderEntry(View itemView) {
            super(itemView);
            cancelText = (TextView) itemView.findViewById(R.id.cancel_text);
            time = (TextView) itemView.findViewById(R.id.time);
            serviceName = (TextView) itemView.findViewById(R.id.service_name);
            icon = (ImageView) itemView.findViewById(R.id.beauty_shop_icon);
            beautyShopName = (TextView) itemView.findViewById(R.id.beauty_shop_name);
            beautyShopAdress = (TextView) itemView.findViewById(R.id.beauty_shop_adrress);
            button = (ImageView) itemView.findViewById(R.id.delete_button);
            button.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The clicked view lets the listener tell a delete-button tap from a row tap; the
            // position is RecyclerView's NO_POSITION if the row is being removed.
            listener.onItemClick(v, getAdapterPosition());
        }
    }

}
