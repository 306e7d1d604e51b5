package net.garnetix.adapter.dragadapter;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * RecyclerView adapter whose rows can be reordered by dragging, with the platform drag and drop:
 * a holder starts the drag (ViewHolder.startDrag), and while the shadow passes over another row the
 * dragged row is moved there through move(from, to). Rows are known by their stable ids, so
 * subclasses return an id from getItemId and find it again in getPositionForId. While a row is
 * dragged, getDraggingId returns its id (RecyclerView.NO_ID otherwise); subclasses hide that row
 * when they bind it, so only the shadow is seen.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * A weak reference, so the adapter does not keep the list alive. startDrag does nothing once
     * the list is gone.
     */
    private final WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Last touch in the list, to hold the shadow where the row was touched.
     */
    private final PointF lastTouch = new PointF();
    private long draggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        // Stable ids let a row be found again after it moved. Subclasses must return a real id
        // from getItemId.
        setHasStableIds(true);
        recyclerViewRef = new WeakReference<>(recyclerView);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only records the point and returns false, so touches still reach the rows.
                lastTouch.set(e.getX(), e.getY());
                return false;
            }
        });
        // The list itself gets the drag events, so locations are in its coordinates, as
        // findChildViewUnder expects.
        recyclerView.setOnDragListener(new DragListener());
    }

    public long getDraggingId() {
        return draggingId;
    }

    /**
     * Adapter position of the row with this id.
     */
    public abstract int getPositionForId(long id);

    /**
     * Moves the row at fromPosition to toPosition in the data; true when it was moved.
     */
    public abstract boolean move(int fromPosition, int toPosition);

    private void startDrag(ViewHolder holder) {
        RecyclerView recyclerView = recyclerViewRef.get();
        long id = holder.getItemId();
        int position = holder.getAdapterPosition();
        // A row without an id, or one that is no longer in the adapter, is not dragged.
        if (recyclerView == null || id == RecyclerView.NO_ID || position == RecyclerView.NO_POSITION)
            return;

        View itemView = holder.itemView;
        // The touch relative to the row, e.g. a touch at (120, 530) on a row with left 0 and top
        // 500 gives (120, 30).
        Point touchPoint = new Point((int) lastTouch.x - itemView.getLeft(), (int) lastTouch.y - itemView.getTop());
        View.DragShadowBuilder shadowBuilder = holder.getShadowBuilder(itemView, touchPoint);
        DragInfo dragInfo = new DragInfo(this, id);
        // DragInfo travels as the drag's local state, so the listener can tell this adapter's
        // drags apart. Nothing changes when the drag does not start.
        if (ViewCompat.startDragAndDrop(itemView, null, shadowBuilder, dragInfo, 0)) {
            draggingId = id;
            // Rebinds the row so the subclass hides it, now that getDraggingId returns its id.
            notifyItemChanged(position);
        }
    }

    /**
     * Moves the dragged row over the row under (x, y) once the pointer has passed that row's
     * middle, so the rows do not swap back and forth when they differ in height.
     */
    private void onDragLocation(RecyclerView recyclerView, float x, float y) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Locations are ignored while a move animates, so rows still in motion are not hit-tested.
        if (animator != null && animator.isRunning()) return;

        View target = recyclerView.findChildViewUnder(x, y);
        if (target == null) return;
        int to = recyclerView.getChildAdapterPosition(target);
        int from = getPositionForId(draggingId);
        if (to == RecyclerView.NO_POSITION || from == to) return;

        // Without a layout manager the list is taken to be vertical.
        boolean vertical = recyclerView.getLayoutManager() == null
                || recyclerView.getLayoutManager().canScrollVertically();
        float pointer = vertical ? y : x;
        float middle = vertical ? (target.getTop() + target.getBottom()) / 2f
                : (target.getLeft() + target.getRight()) / 2f;
        // E.g. dragging down onto a row spanning 100 to 200: nothing moves until the pointer
        // reaches 150.
        if ((from < to && pointer < middle) || (from > to && pointer > middle)) return;

        if (move(from, to)) {
            // Only the moved rows are notified. The dragged row keeps its id, so it stays hidden.
            notifyItemMoved(from, to);
        }
    }

    private void onDragEnded() {
        // The id is cleared before the full rebind, so the hidden row is bound visible again.
        draggingId = RecyclerView.NO_ID;
        notifyDataSetChanged();
    }

    private class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            Object localState = event.getLocalState();
            // Only drags started by this adapter are handled.
            if (!(localState instanceof DragInfo) || ((DragInfo) localState).adapter != DragSortAdapter.this)
                return false;

            switch (event.getAction()) {
                // Returning true here makes the view receive the later events of this drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    onDragLocation((RecyclerView) v, event.getX(), event.getY());
                    return true;
                case DragEvent.ACTION_DROP:
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Only the drag that is still the current one ends it, so the end event of an
                    // older drag does not clear a newer one.
                    if (draggingId == ((DragInfo) localState).id) onDragEnded();
                    return true;
                default:
                    return true;
            }
        }
    }

    private static class DragInfo {
        private final DragSortAdapter<?> adapter;
        private final long id;

        DragInfo(DragSortAdapter<?> adapter, long id) {
            this.adapter = adapter;
            this.id = id;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final DragSortAdapter<?> adapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        /**
         * Starts dragging this row, e.g. from a long click on its handle.
         */
        public final void startDrag() {
            adapter.startDrag(this);
        }

        /**
         * Shadow of the row while it is dragged; touchPoint is where the row was touched.
         */
        public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
            return new NoForegroundShadowBuilder(itemView, touchPoint);
        }
    }
}
