/*
 * Builds the navigation drawer from a list of Partition entries: the entry with ID 11 becomes a
 * user header, every other entry a simple row with icon, label, badge and amount. One selected
 * position, starting at 0, decides which row gets the highlight colour, and setSelection and
 * setModel rebind every row. The user header is filled from Preferences at bind time, not from its
 * partition, so it changes only after a rebind such as notifyChanged. Each holder reports a tap as
 * view, position and partition ID to the DrawerClickListener.
 */
package net.garnetix.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.DrawerClickListener;
import net.garnetix.model.AppUser;
import net.garnetix.model.Partition;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Partition> partitions = new ArrayList<>();
	private final DrawerClickListener listener;
	private Integer selectedPosition;

	public DrawerAdapter(DrawerClickListener listener) {
		this.listener = listener;
		selectedPosition = 0;
	}

	private void setupAmountBadge(ViewHolderItem holder, Partition partition) {
		float amount = partition.getAmountBadge();
		// Only a positive amount shows the label; zero or less hides it, so a recycled row does
		// not keep an old value.
		if (amount > 0) {
			holder.amount.setVisibility(View.VISIBLE);
			// The pattern "##" has no fraction digits, so the amount is rounded in DecimalFormat's
			// default half-even mode, e.g. 12.5 gives "12" and 13.7 gives "14".
			DecimalFormat df = new DecimalFormat("##");
			// getIso must give an ISO 4217 code; Currency.getInstance throws
			// IllegalArgumentException for an unknown one, and the label ends with that currency's
			// symbol for the default locale.
			Currency currency = Currency.getInstance(partition.getIso());
			String formattedAmount = df.format(partition.getAmountBadge()) + (" ") + currency.getSymbol();
			holder.amount.setText(formattedAmount);
		} else {
			holder.amount.setVisibility(View.GONE);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view type is itself a layout resource ID, so it is inflated directly and then
		// matched to the holder class for that layout.
		View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		if (viewType == R.layout.list_item_drawer_simple) {
			return new ViewHolderItem(view);
		} else if (viewType == R.layout.list_item_drawer_user) {
			return new ViewHolderUser(view);
		} else if (viewType == R.layout.list_item_drawer_business) {
			return new ViewHolderBusiness(view);
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Partition partition = partitions.get(position);
		if (holder instanceof ViewHolderUser) {
			setupUserHolder((ViewHolderUser) holder);
		} else if (holder instanceof ViewHolderItem) {
			setupSimpleItemHolder(((ViewHolderItem) holder), position, partition);
		} else if (holder instanceof ViewHolderBusiness) {
			((ViewHolderBusiness) holder).itemView.setBackgroundColor(position == selectedPosition ? Garnetix.getClr(R.color.drawer_selected_color) : Garnetix.getClr(R.color.white));
		}
	}

	private void setupSimpleItemHolder(ViewHolderItem holder, int position, Partition partition) {
		boolean isSelected = (position == selectedPosition);
		// Every bind sets the background, so a row that was highlighted goes back to white once it
		// is no longer selected.
		holder.itemView.setBackgroundColor(Garnetix.getClr(isSelected ? R.color.drawer_selected_color : R.color.white));
		holder.icon.setBackground(Garnetix.getImage(partition.getImageID()));
		holder.text.setTextColor(Garnetix.getClr(R.color.body_text_1));
		holder.text.setText(partition.getName());
		// Partitions that pass isMainPartition get the bold light sans-serif face, all others the
		// normal one.
		holder.text.setTypeface(Typeface.create("sans-serif-light", isMainPartition(partition) ? Typeface.BOLD : Typeface.NORMAL));
		// Only the partition with ID 9 shows its divider view; every other row hides it.
		if (partition.getID() == 9) {
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			holder.separator.setVisibility(View.GONE);
		}
		setupBadge(holder, partition);
		setupAmountBadge(holder, partition);
	}

	private boolean isMainPartition(Partition partition) {
		return (partition.getID() == 3 || partition.getID() == 13 || partition.getID() == 77
				|| partition.getID() == 8 || partition.getID() == 7 || partition.getID() == 21 || partition.getID() == 20 || partition.getID() == 5
		);
	}

	public void notifyChanged() {
		// Public hook to rebind every row, including the user header, whose content comes from
		// Preferences rather than from the partitions list.
		notifyDataSetChanged();
	}

	private void setupUserHolder(ViewHolderUser holder) {
		// Signed-out users see a login prompt: the login icon and label, with the phone and
		// settings icon hidden.
		if (Preferences.getInstance().isUserAuthenticated()) {
			setupIcon(holder);
		} else {
			holder.userIcon.setText("");
			holder.icon.setImageResource(R.drawable.ic_menu_login);
			holder.userName.setText(Garnetix.getStr(R.string.login));
			holder.userPhone.setVisibility(View.GONE);
			holder.settingIcon.setVisibility(View.GONE);
			holder.userIcon.setBackground(Garnetix.getImage(R.drawable.ic_menu_login));
		}
	}

	private void setupIcon(ViewHolderUser holder) {
		AppUser user = Preferences.getInstance().getUser();
		// With no stored user the method returns before touching any view, leaving the header as
		// last bound.
		if (user == null)
			return;
		// Without a photo, the image is cleared and a text avatar is shown instead: the
		// bkg_user_icon background with short text built from the user name.
		if (user.getIcon() == null) {
			holder.icon.setImageResource(0);
			holder.userIcon.setBackgroundResource(0);
			holder.userIcon.setBackground(createRoundAvatar());
			holder.userIcon.setText(createShortName());
			holder.userIcon.setVisibility(View.VISIBLE);
		} else {
			holder.userIcon.setVisibility(View.GONE);
			// The builder keeps the last displayer set, so the circle displayer with a white
			// border of 1 dp (3 px at density 3) is the one applied.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.displayer(new SimpleBitmapDisplayer())
					.cacheOnDisk(true)
					.cacheInMemory(true)
					.displayer(new CircleBitmapDisplayer(Garnetix.getClr(R.color.white), 1f * Garnetix.getDensity()))
					.build();
			ImageLoader.getInstance().displayImage(user.getIcon(), holder.icon, options);
		}
		// These run after either branch, so the settings icon and phone, hidden for signed-out
		// users, become visible again on a reused header.
		holder.settingIcon.setVisibility(View.VISIBLE);
		holder.userPhone.setVisibility(View.VISIBLE);
		holder.userPhone.setText(createFormattedPhone());
		holder.userName.setText(Preferences.getInstance().getUserName());
	}

	private Drawable createRoundAvatar() {
		return Garnetix.getImage(R.drawable.bkg_user_icon);
	}

	private String createShortName() {
		return FormatUtils.getShortName(Preferences.getInstance().getUserName(), 2);
	}

	private String createFormattedPhone() {
		return FormatUtils.getUIPhone(Preferences.getInstance().getUserPhone());
	}

	private void setupBadge(ViewHolderItem holder, Partition partition) {
		// The badge is hidden for a null or empty value and for exactly "0"; any other string,
		// including "00", is shown as is on an accent-coloured background.
		if (TextUtils.isEmpty(partition.getBadgeValue())) {
			holder.badge.setVisibility(View.GONE);
		} else if (partition.getBadgeValue().equals("0")) {
			holder.badge.setVisibility(View.GONE);
		} else {
			holder.badge.setBackground(createBadgeBackground(R.color.theme_accent_2));
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(partition.getBadgeValue());
		}
	}

	private Drawable createBadgeBackground(int clr) {
		GradientDrawable drawable = new GradientDrawable();
		// A radius of 360 dp is far more than half the badge height, so the short ends are drawn
		// fully round.
		drawable.setCornerRadius(360 * Garnetix.getDensity());
		drawable.setColor(Garnetix.getClr(clr));
		return drawable;
	}

	@Override
	public int getItemViewType(int position) {
		// Only partitions with ID 11 use the user layout; every other ID maps to the simple
		// layout, which onCreateViewHolder pairs with ViewHolderItem.
		return partitions.get(position).getID() == 11 ? R.layout.list_item_drawer_user : R.layout.list_item_drawer_simple;
	}

	@Override
	public int getItemCount() {
		return partitions.size();
	}

	public int getPositionById(int id) {
		for (Partition partition : partitions) {
			if (partition.getID() == id)
				return partitions.indexOf(partition);
		}
		return -1;
	}

	public void setSelection(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	public int getCurrentID() {
		// Throws IndexOutOfBoundsException if the selection lies outside the list, for example the
		// default 0 while the list is still empty.
		return partitions.get(selectedPosition).getID();
	}

	public void setModel(ArrayList<Partition> partitions) {
		// Keeps the caller's list by reference, so later changes to it appear in the drawer on the
		// next rebind.
		this.partitions = partitions;
		notifyDataSetChanged();
	}

	class ViewHolderUser extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final ImageView icon;
		private final TextView userPhone;
		private final TextView userName;
		private final ImageView settingIcon;
		private final TextView userIcon;

		ViewHolderUser(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			userPhone = (TextView) itemView.findViewById(R.id.secondary_text);
			userName = (TextView) itemView.findViewById(R.id.main_text);
			settingIcon = (ImageView) itemView.findViewById(R.id.profile_icon);
			userIcon = (TextView) itemView.findViewById(R.id.user_icon);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// With no pending position this is -1, so the click is ignored.
			if (position == RecyclerView.NO_POSITION)
				return;
			Partition partition = partitions.get(position);
			listener.onDrawerItemClicked(v, position, partition.getID());
		}
	}

	class ViewHolderBusiness extends RecyclerView.ViewHolder implements View.OnClickListener {

		ViewHolderBusiness(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// With no pending position this is -1, so the click is ignored.
			if (position == RecyclerView.NO_POSITION)
				return;
			Partition partition = partitions.get(position);
			listener.onDrawerItemClicked(v, position, partition.getID());
		}
	}

	public class ViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final View separator;
		private final TextView badge;
		private final ImageView icon;
		private final TextView text;
		private final View itemView;
		public TextView amount;

		ViewHolderItem(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			this.itemView = itemView;
			separator = itemView.findViewById(R.id.divider);
			badge = (TextView) itemView.findViewById(R.id.badge_id);
			icon = (ImageView) itemView.findViewById(R.id.drawer_icon);
			text = (TextView) itemView.findViewById(R.id.main_text);
			amount = (TextView) itemView.findViewById(R.id.tv_amount);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// With no pending position this is -1, so the click is ignored.
			if (position == RecyclerView.NO_POSITION)
				return;
			Partition partition = partitions.get(position);
			listener.onDrawerItemClicked(v, position, partition.getID());
		}
	}
}
