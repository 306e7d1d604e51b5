package net.garnetix.util;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Endless scroll for a RecyclerView: asks its callback for the next part when the list is scrolled
 * near its end. The offset counts the items received so far (updateState adds each part's size),
 * and a part shorter than the limit ends the loading until reset.
 */
public class Paging {

    public interface PagingCallback {
        /**
         * @param limit  how many items to request
         * @param offset how many items are loaded already
         */
        void onNextPartNeed(int limit, int offset);
    }

    /**
     * Sent as the limit until setLimit changes it; a part of fewer items than this ends the
     * loading.
     */
    private static final int DEFAULT_LIMIT = 20;
    /**
     * The next part is requested once the last visible position is this close to the offset.
     */
    private static final int THRESHOLD = 6;

    private static final String KEY_LIMIT = "limit";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_FINISHED = "load_finished";

    private final PagingCallback callback;
    private int limit = DEFAULT_LIMIT;
    private int offset;
    private boolean loading;
    private boolean loadFinished;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
            RecyclerView.LayoutManager manager = view.getLayoutManager();
            // No request while one is on its way or after a short part; without a layout manager
            // no position can be read.
            if (manager == null || loading || loadFinished) return;
            // Measured against the offset rather than the adapter's size, so a caller that counts
            // a short part as a full one is not asked again and again for parts that are empty.
            if (findLastVisiblePosition(manager) >= offset - THRESHOLD) {
                // Example: limit 20 and one full part received give offset 20, so the next part is
                // asked for once position 14 is visible.
                load();
            }
        }
    };

    public Paging(PagingCallback callback) {
        this.callback = callback;
    }

    /**
     * Watches the list for scrolling; a fresh paging also requests its first part here.
     */
    public void bindRecyclerView(RecyclerView recyclerView) {
        // Rebinding moves the listener, so an earlier list no longer asks for parts.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        // Only a fresh paging asks here; one restored with an offset waits for the list to be
        // scrolled.
        if (!loading && !loadFinished && offset == 0) {
            load();
        }
    }

    /**
     * Requests the part at the current offset, whatever the loading state; used for retries and
     * reloads.
     */
    public void load() {
        loading = true;
        callback.onNextPartNeed(limit, offset);
    }

    /**
     * Records a received part of itemCount items.
     */
    public void updateState(int itemCount) {
        // Example with limit 20: parts of 20 and then 7 give offset 27 and end the loading; an
        // empty part ends it too.
        offset += itemCount;
        if (itemCount < limit) {
            loadFinished = true;
        }
        loading = false;
    }

    /**
     * One loaded item was removed from the list, so the next part starts one item earlier.
     */
    public void remove() {
        if (offset > 0) offset--;
    }

    /**
     * Starts again from the first part. An emptied list is not scrolled, so the first part is asked
     * for once the caller is done, unless it asked for it itself or a part on its way fills the list.
     */
    public void reset() {
        boolean partOnItsWay = loading;
        offset = 0;
        loading = false;
        loadFinished = false;
        if (recyclerView != null && !partOnItsWay)
            recyclerView.post(() -> {
                // Runs after the caller's current work; a load it started or a part already
                // counted leaves nothing to do.
                if (!loading && offset == 0) load();
            });
    }

    /**
     * Limit, offset and whether loading has ended, to continue the same list elsewhere. A load in
     * progress is not saved: its answer belongs to the paging that sent it.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt(KEY_LIMIT, limit);
        state.putInt(KEY_OFFSET, offset);
        state.putBoolean(KEY_FINISHED, loadFinished);
        return state;
    }

    public void readState(Bundle state) {
        if (state == null) return;
        limit = state.getInt(KEY_LIMIT, limit);
        offset = state.getInt(KEY_OFFSET, offset);
        loadFinished = state.getBoolean(KEY_FINISHED, loadFinished);
        // After a restore nothing is on its way for this paging, so scrolling may ask again.
        loading = false;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    private static int findLastVisiblePosition(RecyclerView.LayoutManager manager) {
        if (manager instanceof StaggeredGridLayoutManager) {
            int last = RecyclerView.NO_POSITION;
            // Each span reports its own last position, not in order; the largest counts, and an
            // empty span gives NO_POSITION.
            for (int position : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        if (manager instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too.
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        // For other layout managers scrolling therefore asks only while the offset is at most 5.
        return RecyclerView.NO_POSITION;
    }
}
