/*
 * Supplies the seven weekday headers. The constructor builds the names once, starting from the
 * given first day of the week, and fixes an equal width for each; binding then sets the name, the
 * weekend or normal color, and that width.
 */
package net.garnetix.pager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.util.DateUtil;

public class WeekAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final ArrayList<String> dayNames;
	private final int oneItemWidth;

	public WeekAdapter(int firstDayOfWeek, int parentWidth) {
		dayNames = getDaysOfWeek(firstDayOfWeek);
		// A zero parent width falls back to Garnetix.getWidth(); integer division drops the
		// remainder, so 1080 gives 154 per item.
		oneItemWidth = parentWidth == 0 ? Garnetix.getWidth() / 7 : parentWidth / 7;

	}

	/**
	 * Moves to this week's Monday, then shifts by startDay minus Calendar.MONDAY days. For
	 * example, Calendar.SUNDAY (1) moves back one day, so the names run from Sunday through
	 * Saturday. It then reads seven consecutive day names, advancing one day after each.
	 */
	protected ArrayList<String> getDaysOfWeek(int startDay) {
		ArrayList<String> days = new ArrayList<>();
		Calendar start = Calendar.getInstance();
		start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		start.add(Calendar.DAY_OF_MONTH, startDay - Calendar.MONDAY);
		Long date = start.getTimeInMillis();
		for (int i = 0; i < 7; i++) {
			days.add(DateUtil.getDayName(DateUtil.getWeekDayFromDate(date)));
			start.add(Calendar.DAY_OF_MONTH, 1);
			date = start.getTimeInMillis();
		}
		return days;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_week_day, parent, false);
		return new DayViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		DayViewHolder dayViewHolder = (DayViewHolder) holder;
		dayViewHolder.dayName.setText(dayNames.get(position));
		// The weekend color goes by index alone; with a Monday start, positions 5 and 6 are
		// Saturday and Sunday.
		if (position == 5 || position == 6)
			dayViewHolder.dayName.setTextColor(Garnetix.getClr(R.color.calendar_failure_text));
		else
			dayViewHolder.dayName.setTextColor(Garnetix.getClr(R.color.body_text_1));
		// Width and height are set on every bind, so each header takes one seventh of the width,
		// whatever the inflated layout says.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(oneItemWidth, (int) Garnetix.getDimen(R.dimen.sub_toolbar_height));
		dayViewHolder.linearLayout.setLayoutParams(params);
	}

	@Override
	public int getItemCount() {
		return dayNames.size();
	}


	class DayViewHolder extends RecyclerView.ViewHolder {
		private final TextView dayName;
		private final LinearLayout linearLayout;

		public DayViewHolder(View itemView) {
			super(itemView);
			linearLayout = (LinearLayout) itemView.findViewById(R.id.layout);
			dayName = (TextView) itemView.findViewById(R.id.week_day);
		}

	}
}
