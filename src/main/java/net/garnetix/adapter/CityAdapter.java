/*
 * Lists city names and marks at most one of them as selected by showing a selector image on that
 * row. The selection is kept as an index, -1 for none, and setSelectedPosition and setCities both
 * rebind every row so the marker moves and the old one disappears. Taps go to the listener with
 * the row's adapter position, and the caller decides what becomes selected.
 */
package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.SimpleItem;

public class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<SimpleItem> cities = new ArrayList<>();
	private final SimpleItemClickListener listener;
	/**
	 * -1 matches no position, so at first no row shows the selector.
	 */
	private int selectedPosition = -1;

	public CityAdapter(SimpleItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
		return new ViewHolderCity(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolderCity city = (ViewHolderCity) holder;
		city.cityName.setText(cities.get(position).getValue());
		// Set on every bind, and GONE rather than INVISIBLE, because a recycled holder may still
		// show the selector from the row it showed before.
		city.selector.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return cities.size();
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setCities(ArrayList<SimpleItem> cities) {
		this.cities = cities;
		notifyDataSetChanged();
	}

	class ViewHolderCity extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView cityName;
		private final ImageView selector;

		ViewHolderCity(View view) {
			super(view);
			cityName = (TextView) view.findViewById(R.id.city_name);
			selector = (ImageView) view.findViewById(R.id.selector_button);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			listener.onItemClick(v, getAdapterPosition());
		}
	}
}
