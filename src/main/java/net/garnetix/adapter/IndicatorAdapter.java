/*
 * Draws a row of dot indicators, one per position up to size, with the dot at selectedPosition in
 * the checked color and the others in the unchecked color. Each bind builds a fresh oval drawable
 * from a color resource.
 */
package net.garnetix.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.garnetix.Garnetix;
import net.garnetix.R;

public class IndicatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Defaults to 0, so the first dot is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition;
    /**
     * Both color fields hold color resource IDs, resolved through Garnetix.getClr when a dot is
     * drawn.
     */
    private int uncheckedItem = R.color.separator_dark_color;
    private int checkedItem = R.color.theme_accent_2;
    private int size = 5;

    public IndicatorAdapter() {
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_indicator, parent, false);
        return new ViewHolderIndicator(view, parent);
    }

    public void setSize(int size) {
        this.size = size;
        notifyDataSetChanged();
    }

    private Drawable createBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Garnetix.getClr(color));
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderIndicator viewHolderIndicator = (ViewHolderIndicator) holder;
        viewHolderIndicator.view.setBackground(createBackground(position == selectedPosition ? checkedItem : uncheckedItem));
    }

    /**
     * Neither color setter refreshes the dots; a new color appears on the next bind.
     */
    public void setUncheckedItem(int uncheckedItem) {
        this.uncheckedItem = uncheckedItem;
    }

    public void setCheckedItem(int checkedItem) {
        this.checkedItem = checkedItem;
    }


    @Override
    public int getItemCount() {
        return size;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }


    private class ViewHolderIndicator extends RecyclerView.ViewHolder {

        private final View view;

        ViewHolderIndicator(View itemView, ViewGroup parent) {
            super(itemView);
            this.view = itemView;
            // Assumes the RecyclerView's own layout params are RelativeLayout params; any other
            // parent type fails this cast.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getLayoutParams();
            int margin = (int) Garnetix.getDimen(R.dimen.small_margin);
            // The parent's height value serves as both width and height, so a fixed height gives
            // square dots of that size, spaced by small_margin left and right.
            RecyclerView.LayoutParams viewMargin = new RecyclerView.LayoutParams(params.height, params.height);
            viewMargin.setMargins(margin, 0, margin, 0);
            view.setLayoutParams(viewMargin);
        }

    }
}
