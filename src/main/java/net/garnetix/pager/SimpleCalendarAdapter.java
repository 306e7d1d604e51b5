/*
 * Binds the dates of one month into a grid of plain day cells. Each date in datesList becomes a
 * cell showing its day number, with Saturday and Sunday in the weekend color, and a tap reports
 * the cell's date to the listener.
 */
package net.garnetix.pager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.CalendarModel;
import net.garnetix.util.DateUtil;

public class SimpleCalendarAdapter extends CalendarAdapter {
	private final int weekendColor;
	private final int dayColor;

	/**
	 * Both colors are resolved once here rather than on every bind.
	 */
	public SimpleCalendarAdapter(int position, int month, int firstDayOfWeek, CalendarModel model) {
		super(position, month, firstDayOfWeek, model);
		weekendColor = Garnetix.getClr(R.color.calendar_failure_text);
		dayColor = Garnetix.getClr(R.color.body_text_1);

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.gridview_item_simple_date, parent, false);
		return new DayViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Long date = datesList.get(position);
		DayViewHolder dayViewHolder = (DayViewHolder) holder;
		int weekDay = DateUtil.getWeekDayFromDate(date);
		// Decided by the date's weekday, so the color is right whatever day the grid starts on.
		dayViewHolder.date.setTextColor(weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY ? dayColor : weekendColor);
		// Dates outside this month keep their cell but show no number; the text must be cleared
		// because a recycled holder may still hold an earlier number.
		if (DateUtil.getCalendarMonthFromDate(date) == this.month) {
			String dayNumber = String.valueOf(DateUtil.getDayFromDate(date));
			dayViewHolder.date.setText(dayNumber);
		} else {
			dayViewHolder.date.setText("");
		}
	}

	@Override
	public int getItemCount() {
		return datesList.size();
	}

	protected class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final TextView date;

		public DayViewHolder(View itemView) {
			super(itemView);
			date = (TextView) itemView.findViewById(R.id.day_number);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getLayoutPosition picks the date at the tapped cell, including blank cells that
			// belong to another month.
			listener.onDateClicked(datesList.get(getLayoutPosition()));
		}
	}

}
