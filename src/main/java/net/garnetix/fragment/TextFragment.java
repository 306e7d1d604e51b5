/*
 * Shows the "text" argument in a single TextView under the full-description title.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;

public class TextFragment extends ChildFragment {
    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        // Only GarnetixActivity hosts have a drawer to disable. Other hosts only get the title set.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.full_description));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_text, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be set. A missing "text" key gives null, which TextView shows as empty
        // text.
        String description = getArguments().getString("text");
        ((TextView)fragmentView.findViewById(R.id.text)).setText(description);
    }
}
