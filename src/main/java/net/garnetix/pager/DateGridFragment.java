/*
 * Fragment showing one month page as a seven-column RecyclerView grid. Its adapter comes from
 * setGridAdapter, which CalendarView.setupFragments calls. That call must happen before
 * onCreateView, since the view takes whichever adapter is held at that moment.
 */
package net.garnetix.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.garnetix.R;

public class DateGridFragment extends Fragment {

    private CalendarAdapter gridAdapter;

    public DateGridFragment() {
    }

    public void setGridAdapter(CalendarAdapter gridAdapter) {
        this.gridAdapter = gridAdapter;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_month_grid, container, false);
        view.setAdapter(gridAdapter);
        view.setLayoutManager(new GridLayoutManager(getActivity(), 7));
        view.setHasFixedSize(true);
        return view;
    }

}
