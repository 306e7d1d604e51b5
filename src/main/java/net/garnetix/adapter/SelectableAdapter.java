package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * RecyclerView adapter that keeps a set of selected keys. The callers select by item id, not by
 * adapter position, so a selection follows its item when the shown list is filtered or reordered.
 * getSelectedItems lists the keys in the order they were selected.
 *
 * @param <VH> the ViewHolder class of the adapter
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * A linked set: a key is held at most once, and iteration follows the order of selection.
     */
    private final LinkedHashSet<Integer> selectedItems = new LinkedHashSet<>();

    public boolean isSelected(int key) {
        return selectedItems.contains(key);
    }

    /**
     * Selects the key if it is not selected, otherwise deselects it. Rows are rebound as a whole,
     * because a key is an item id and not a position.
     */
    public void toggleSelection(int key) {
        // remove returns false when the key was absent, so that one call decides between
        // deselecting and selecting.
        if (!selectedItems.remove(key)) {
            selectedItems.add(key);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * A copy of the selected keys in selection order; changing it does not change the selection.
     */
    public List<Integer> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }
}
