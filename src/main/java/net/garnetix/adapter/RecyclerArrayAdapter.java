package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Abstract adapter class that is backed underneath by a list of items.
 *
 * @param <M> The type of object for the list.
 * @param <V> The ViewHolder class for the root view in any of the layout types.
 */
public abstract class RecyclerArrayAdapter<M, V extends RecyclerView.ViewHolder> extends SelectableAdapter<V> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * List of items underneath this adapter.
     */
    protected final ArrayList<M> items = new ArrayList<>();

    /**
     * Stable IDs are the positions themselves (see getItemId), so an ID follows the slot rather
     * than the item after inserts or removals.
     */
    public RecyclerArrayAdapter() {
        setHasStableIds(true);
    }

    /**
     * see {@link java.util.List#add(Object)}
     *
     * @param object target
     */
    public void add(M object) {
        items.add(object);
        notifyDataSetChanged();
    }

    public void set(int position, M object) {
        items.set(position, object);
        notifyDataSetChanged();
    }

    /**
     * see {@link java.util.List#add(int, Object)}
     *
     * @param index  target
     * @param object target
     */
    public void add(int index, M object) {
        items.add(index, object);
        notifyDataSetChanged();
    }

    /**
     * see {@link java.util.List#addAll(Collection)}
     *
     * @param collection target
     */
    public void addAll(Collection<? extends M> collection) {
        if (collection != null) {
            items.addAll(collection);
            notifyDataSetChanged();
        }
    }

    /**
     * erasing the previous data, set a new list
     *
     * @param collection target
     */
    public void setAll(Collection<? extends M> collection) {
        items.clear();
        items.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * adds all given items to the end of the list
     *
     * @param items target
     */
    public void addAll(M... items) {
        addAll(Arrays.asList(items));
    }

    /**
     * see {@link java.util.List#clear()}
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * see {@link java.util.List#remove(Object)}
     *
     * @param object target
     */
    public void remove(M object) {
        items.remove(object);
        notifyDataSetChanged();
    }

    /**
     * Each element is inserted at index 0 in turn, so the collection ends up in reverse order at
     * the top. Compare addT, which keeps the order.
     */
    public void addTop(Collection<? extends M> object) {
        for (M m : object) {
            items.add(0, m);
            notifyItemInserted(0);
        }
    }

    /**
     * Keeps the collection's order and reports one range insert, so existing rows keep their views
     * without a full rebind.
     */
    public void addT(Collection<? extends M> object) {
        items.addAll(0, object);
        notifyItemRangeInserted(0, object.size());
    }

    /**
     * see {@link java.util.List#remove(int)}
     *
     * @param position target
     */
    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * see {@link java.util.List#get(int)}
     *
     * @param position target
     */
    public M getItem(int position) {
        // Returns null for -1, the NO_POSITION value from getAdapterPosition, so click handlers
        // can pass it straight in. Other out-of-range values still throw.
        if (position == -1) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Position-based IDs stay correct only with full refreshes; the partial inserts in addTop
        // and addT shift the IDs of every existing item.
        return position;
    }
}
