/*
 * Shows prebuilt DashboardWidget views in a RecyclerView and forwards activity results to every
 * widget. Each position has its own view type, so onCreateViewHolder wraps the widget at that
 * index instead of inflating a layout, and binding asks the widget to refresh itself.
 */
package net.garnetix.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.view.company.DashboardWidget;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DashboardWidgetHolder> {

	private ArrayList<DashboardWidget> widgets = new ArrayList<>();

	@Override
	public DashboardWidgetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		DashboardWidget view = widgets.get(viewType);
		ViewGroup container = (ViewGroup) view.getParent();
		// A View can have only one parent, so the widget is removed from any earlier container
		// before RecyclerView attaches it again.
		if (container != null) {
			container.removeView(view);
		}
		return new DashboardWidgetHolder(view);
	}

	@Override
	public void onBindViewHolder(DashboardWidgetHolder holder, int position) {
		holder.widget.onBindView();
	}

	public void performActivityResult(int requestCode, Intent data) {
		for (DashboardWidget widget : widgets) {
			widget.onActivityResult(requestCode, data);
		}
	}

	@Override
	public int getItemCount() {
		return widgets.size();
	}

	public ArrayList<DashboardWidget> getItems() {
		return widgets;
	}

	public void setItems(ArrayList<DashboardWidget> widgets) {
		this.widgets = widgets;
		notifyDataSetChanged();
	}

	public void clear() {
		widgets.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// With the position as the type, index 2 always gets widgets.get(2) in onCreateViewHolder
		// and holders are never shared between positions.
		return position;
	}

	class DashboardWidgetHolder extends RecyclerView.ViewHolder {

		private final DashboardWidget widget;

		DashboardWidgetHolder(View itemView) {
			super(itemView);
			widget = (DashboardWidget) itemView;
		}
	}
}
