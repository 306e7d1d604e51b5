/*
 * Lets the user choose between one shared time and different times for the entries, and hosts the
 * matching slider fragment in its own container. Both sliders are created once and kept in a map
 * keyed by ONE and DIFFERENT. Switching replaces the child fragment, restyles the two tabs, and
 * tells the parent wrapper to clear its state and adopt the new mode. When the wrapper has exactly
 * one source, the mode is forced to DIFFERENT and the tabs are hidden.
 */
package net.garnetix.fragment.multientry;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;

public class TimeTypeFragment extends ChildFragment implements View.OnClickListener {

    public static final int ONE = 1;
    public static final int DIFFERENT = 2;

    private View fragmentView;

    private int mode = ONE;

    /**
     * The same two slider instances are reused on every switch rather than created again.
     */
    private final HashMap<Integer, Fragment> fragments = new HashMap<>();

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_time));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments.put(ONE, new OneTimeSliderFragment());
        fragments.put(DIFFERENT, new DiffTimeSliderFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_time_type, container, false);
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already active does nothing, so the wrapper's state is not
        // cleared needlessly.
        if (v.getId() == R.id.different_time_button && mode != DIFFERENT) {
            diffClick();
        }
        if (v.getId() == R.id.one_time_button && mode != ONE) {
            oneClick();
        }
    }

    private void diffClick() {
        mode = DIFFERENT;
        setFragment(DIFFERENT);
        setupButtons();
        // The wrapper's state is cleared before the new mode is set, so choices made under the old
        // mode are dropped.
        getWrapper().clearState();
        getWrapper().setMode(mode);
    }

    private void oneClick() {
        mode = ONE;
        setFragment(ONE);
        setupButtons();
        getWrapper().clearState();
        getWrapper().setMode(mode);
    }

    private void setupButtons() {
        TextView differentTimeText = fragmentView.findViewById(R.id.different_time);
        View differentTimeBottom = fragmentView.findViewById(R.id.different_time_bottom);
        TextView oneTimeText = fragmentView.findViewById(R.id.one_time);
        View oneTimeBottom = fragmentView.findViewById(R.id.one_time_bottom);

        if (mode == ONE) {
            // делаем нижнюю границу активной
            oneTimeBottom.setVisibility(View.VISIBLE);
            differentTimeBottom.setVisibility(View.GONE);
            // меняем цвет шрифтов
            oneTimeText.setTextColor(Garnetix.getClr(R.color.theme_accent_2));
            differentTimeText.setTextColor(Garnetix.getClr(R.color.body_text_2));
        } else {
            oneTimeBottom.setVisibility(View.GONE);
            differentTimeBottom.setVisibility(View.VISIBLE);

            oneTimeText.setTextColor(Garnetix.getClr(R.color.body_text_2));
            differentTimeText.setTextColor(Garnetix.getClr(R.color.theme_accent_2));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fragmentView.findViewById(R.id.different_time_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.one_time_button).setOnClickListener(this);

        // если у нас только 1 источники, то дальше мы отправляемся на выбор
        // мультизаписи в разное время
        if (getWrapper().getSources().size() == 1) {
            mode = DIFFERENT;
            getWrapper().setMode(mode);
            fragmentView.findViewById(R.id.modes_area).setVisibility(View.GONE);
        }

        setupButtons();
        setFragment(mode);
    }

    public void setFragment(int mode) {
        // The mode field is updated here as well, so calls from outside the tab clicks keep the
        // tab styling consistent.
        this.mode = mode;
        // commitAllowingStateLoss lets the replacement run even after the state has been saved, at
        // the cost of the change possibly not being restored.
        getChildFragmentManager().beginTransaction().replace(R.id.container, fragments.get(mode)).commitAllowingStateLoss();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        return (CreateEntryWrapper) getParentFragment();
    }
}
