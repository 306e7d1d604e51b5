package net.garnetix.adapter;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * PagerAdapter with the RecyclerView.Adapter shape: pages are view holders that are created once
 * per view type and reused for other positions after the pager removes them.
 * <p>
 * notifyDataSetChanged binds the shown pages again at their positions and then calls
 * onNotifyItemChanged for each of them, so a page can reload what binding alone does not; pages
 * past the new count are removed and new positions are created by the pager.
 */
public abstract class RecyclerPagerAdapter<VH extends RecyclerPagerAdapter.ViewHolder> extends PagerAdapter {

    public static final int NO_POSITION = -1;

    /**
     * Removed holders per view type, ready for instantiateItem to reuse. The shown list holds the
     * holders that are currently in the pager.
     */
    private final SparseArray<ArrayList<ViewHolder>> recycled = new SparseArray<>();
    private final ArrayList<ViewHolder> shown = new ArrayList<>();

    public abstract int getItemCount();

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * Called for a shown page after it was bound again by notifyDataSetChanged.
     */
    protected abstract void onNotifyItemChanged(ViewHolder holder);

    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemViewType(position);
        ArrayList<ViewHolder> pool = recycled.get(viewType);
        // Takes the last pooled holder. destroyItem reset its position to NO_POSITION.
        VH holder = pool != null && !pool.isEmpty()
                ? (VH) pool.remove(pool.size() - 1)
                : onCreateViewHolder(container, viewType);
        // Written through the ViewHolder type: private fields cannot be reached through the type
        // variable VH.
        ViewHolder page = holder;
        page.position = position;
        page.viewType = viewType;
        // Bound before it is added: a page view may start loading as soon as it is attached.
        onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        shown.add(holder);
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewHolder holder = (ViewHolder) object;
        container.removeView(holder.itemView);
        shown.remove(holder);
        // Marks the page as removed, so a caller that still holds it gets NO_POSITION from
        // getAdapterPosition.
        holder.position = NO_POSITION;
        ArrayList<ViewHolder> pool = recycled.get(holder.viewType);
        if (pool == null) {
            pool = new ArrayList<>();
            recycled.put(holder.viewType, pool);
        }
        pool.add(holder);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((ViewHolder) object).itemView == view;
    }

    @Override
    public int getItemPosition(Object object) {
        ViewHolder holder = (ViewHolder) object;
        // A page stays while its position is inside the data and has the same view type. Otherwise
        // the pager removes it and creates the position again, e.g. position 4 after the count
        // dropped to 3.
        return isValid(holder) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    private boolean isValid(ViewHolder holder) {
        return holder.position != NO_POSITION && holder.position < getItemCount()
                && holder.viewType == getItemViewType(holder.position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void notifyDataSetChanged() {
        // Only valid pages are rebound. Invalid ones are left for super.notifyDataSetChanged,
        // which removes them through getItemPosition.
        for (ViewHolder holder : new ArrayList<>(shown)) {
            if (isValid(holder)) {
                onBindViewHolder((VH) holder, holder.position);
                onNotifyItemChanged(holder);
            }
        }
        super.notifyDataSetChanged();
    }

    public static class ViewHolder {

        public final View itemView;
        private int position = NO_POSITION;
        private int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Position of the page, or NO_POSITION once the pager has removed it.
         */
        public int getAdapterPosition() {
            return position;
        }
    }
}
