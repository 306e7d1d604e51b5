/*
 * Binds a list of companies to pager pages, one card per company showing logo, name, address,
 * distance, rating and categories. setCompanies swaps in the caller's list and rebinds, and each
 * bind loads the logo through Universal Image Loader with options from createOptions. Three views
 * per card, the popup, the card itself and the route button, share one click handler that passes
 * the tapped view and the adapter position to the listener.
 */
package net.garnetix.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;
import net.garnetix.util.displayer.RoundedRightCornersDisplayer;

public class CompanyPagerAdapter extends RecyclerPagerAdapter {

	private ArrayList<Company> companies = new ArrayList<>();
	private final SimpleItemClickListener listener;

	public CompanyPagerAdapter(SimpleItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return companies.size();
	}

	@Override
	public RecyclerPagerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_item_company, parent, false);
		return new CompanyHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerPagerAdapter.ViewHolder holder, int position) {
		Company company = companies.get(position);
		CompanyHolder companyHolder = (CompanyHolder) holder;
		// createOptions runs on every bind, so each page gets a new options object and a new
		// displayer.
		ImageLoader.getInstance().displayImage(company.getOrigin(), companyHolder.icon, createOptions());
		companyHolder.address.setText(company.getAddress());
		companyHolder.name.setText(company.getName());
		companyHolder.distance.setText(company.getRangeImMeters());
		companyHolder.rating.setText(String.valueOf(company.getRating()));
		// The same float drives both the text and the stars, e.g. 4.5 shows as "4.5" and four and
		// a half stars; setIsIndicator makes the bar display-only so touches cannot change it.
		companyHolder.ratingBar.setRating(company.getRating());
		companyHolder.ratingBar.setIsIndicator(true);
		companyHolder.categories.setText(company.getCategories());
	}

	private DisplayImageOptions createOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes at a quarter of the width and height, e.g. an 800x600 logo
		// becomes 200x150, a sixteenth of the pixels; RGB_565 then stores each pixel in 2 bytes.
		options.inSampleSize = 4;
		options.inJustDecodeBounds = false;
		return new DisplayImageOptions.Builder()
				.decodingOptions(options)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedRightCornersDisplayer((int) (Garnetix.getDensity() * 2)))
				.build();
	}

	@Override
	protected void onNotifyItemChanged(RecyclerPagerAdapter.ViewHolder holder) {

	}

	public void setCompanies(ArrayList<Company> companies) {
		this.companies = companies;
		notifyDataSetChanged();
	}

	class CompanyHolder extends RecyclerPagerAdapter.ViewHolder implements View.OnClickListener {

		private final ImageView icon;
		private final TextView rating;
		private final RatingBar ratingBar;
		private final TextView name;
		private final TextView address;
		private final TextView distance;
		private final TextView categories;

		CompanyHolder(View view) {
			super(view);
			view.findViewById(R.id.popup).setOnClickListener(this);
			view.findViewById(R.id.card_view).setOnClickListener(this);
			view.findViewById(R.id.route_button).setOnClickListener(this);

			icon = (ImageView) view.findViewById(R.id.icon);
			rating = (TextView) view.findViewById(R.id.rating);
			ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
			name = (TextView) view.findViewById(R.id.name);
			address = (TextView) view.findViewById(R.id.address);
			distance = (TextView) view.findViewById(R.id.distance);
			categories = (TextView) view.findViewById(R.id.categories);
		}

		@Override
		public void onClick(View v) {
			listener.onItemClick(v, getAdapterPosition());
		}
	}
}
