/*
 * Shows a list of countries, each row with its name and an image loaded by Universal Image Loader,
 * and reports row taps to a SimpleItemClickListener. The caller supplies the list through
 * setCountries, onBindViewHolder fills a row from the country at that position, and each holder
 * forwards its clicks with its adapter position.
 */
package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;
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
import net.garnetix.model.Country;

public class ChooseCountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Starts empty so getItemCount returns 0 before any countries are set; setCountries replaces
	 * it with the caller's list by reference.
	 */
	private ArrayList<Country> countriesList = new ArrayList<>();
	private final SimpleItemClickListener listener;

	public ChooseCountryAdapter(SimpleItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choose_country, parent, false);
		return new ViewHolderCountry(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ViewHolderCountry country = (ViewHolderCountry) holder;
		Country model = countriesList.get(position);
		country.countryName.setText(model.getName());
		// The image URL comes from the model and the display options are the shared ones from
		// Garnetix; the loader fills the ImageView once the image is ready.
		ImageLoader.getInstance().displayImage(model.getImage(), country.countryImage, Garnetix.getPhotoOptions());
	}

	@Override
	public int getItemCount() {
		return countriesList.size();
	}

	public void setCountries(ArrayList<Country> countries) {
		this.countriesList = countries;
	}

	class ViewHolderCountry extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView countryName;
		private final ImageView countryImage;

		ViewHolderCountry(View itemView) {
			super(itemView);
			countryName = (TextView) itemView.findViewById(R.id.country_name);
			countryImage = (ImageView) itemView.findViewById(R.id.country_image);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is passed as is, so it is -1 (RecyclerView.NO_POSITION) while the row
			// has no adapter position.
			listener.onItemClick(v, getAdapterPosition());
		}
	}
}
