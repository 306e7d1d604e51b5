/*
 * Shows an album of images as full-screen swipeable pages. The arguments supply either a
 * parcelable "images_list" of ImagesURL or, if that is absent, a serializable "images_server" list
 * of ServerImage, plus the zero-based "clicked_pos". onActivityCreated builds one PhotoFragment
 * per image into a ViewPager through IconsAdapter and jumps to the clicked page. The toolbar
 * subtitle reads "position from_iz total" and is kept current by PageChangeListener. onResume
 * restyles the toolbar to white on black, and onPause puts back the app colours and up icon.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.adapter.IconsAdapter;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.ServerImage;

/**
 * Full screen image view to display an album of images
 *
 */

public class AlbumFragment extends Fragment {

    /**
     * Non-null when "images_list" was passed, and then it takes priority over array everywhere.
     */
    private ArrayList<ImagesURL> imagesURLs;
    private ArrayList<Fragment> pagerFragments;
    private ViewPager viewPager;
    private View fragmentView;
    /**
     * Set only from "clicked_pos" and never updated on swipes, so onResume writes the subtitle for
     * the page that was first opened.
     */
    private int currentPosition;
    /**
     * Read from the arguments only when imagesURLs is null.
     */
    private ArrayList<ServerImage> array;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_album, container, false);
        return fragmentView;
    }

    /**
     * set toolbar
     */

    @Override
    public void onResume() {
        super.onResume();
        Toolbar toolbar = getContext().getToolbar();
        // For example, currentPosition 2 with five images gives the subtitle "3 from_iz 5", using
        // the from_iz string.
        if (imagesURLs != null) {
            toolbar.setSubtitle((currentPosition + 1) + " " + Garnetix.getStr(R.string.from_iz) + " " + imagesURLs.size());
        } else {
            toolbar.setSubtitle((currentPosition + 1) + " " + Garnetix.getStr(R.string.from_iz) + " " + array.size());
        }
        toolbar.setTitleTextColor(Garnetix.getClr(R.color.white));
        toolbar.setSubtitleTextColor(Garnetix.getClr(R.color.white));
        toolbar.setBackgroundColor(Garnetix.getClr(R.color.black));
        getContext().setCurrentTitle(Garnetix.getStr(R.string.album));
        // The drawer is disabled only when the host is a GarnetixActivity; other
        // NavigationActivity hosts keep theirs.
        if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).disableDrawer();
        }
        toolbar.setNavigationIcon(R.drawable.ic_album_action_up);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before any subtitle is set, since both onResume and this method choose the list
        // by checking imagesURLs for null.
        imagesURLs = getArguments().getParcelableArrayList("images_list");
        if (imagesURLs == null) {
            array = (ArrayList<ServerImage>) getArguments().getSerializable("images_server");
        }
        // Bundle.getInt returns 0 when the key is missing, so the album then opens at the first
        // image.
        currentPosition = getArguments().getInt("clicked_pos");
        // An empty list shows the empty_image placeholder and skips the pager, but the subtitle is
        // still set, for example "1 from_iz 0".
        if ((imagesURLs != null && imagesURLs.isEmpty()) || (array != null && array.isEmpty())) {
            fragmentView.findViewById(R.id.empty_image).setVisibility(View.VISIBLE);
        } else {
            setupPager();
        }
        // set title to the toolbar
        if (imagesURLs != null) {
            getContext().getToolbar().setSubtitle((currentPosition + 1) + " " + Garnetix.getStr(R.string.from_iz) + " " + imagesURLs.size());
        } else {
            getContext().getToolbar().setSubtitle((currentPosition + 1) + " " + Garnetix.getStr(R.string.from_iz) + " " + array.size());
        }

    }

    /**
     * initialize view pager with images
     */

    private void setupPager() {
        viewPager = (ViewPager) fragmentView.findViewById(R.id.garnetix_ad_pager);
        createFragmentArray();
        IconsAdapter fad = new IconsAdapter(getChildFragmentManager(), pagerFragments);
        viewPager.setAdapter(fad);
        // The jump to the clicked page runs after a 100 ms delay instead of straight after
        // setAdapter, and passing false turns off the scroll animation.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(currentPosition, false);
            }
        }, 100);
        // The page count is fixed here, so the subtitle total does not follow later changes to the
        // adapter.
        viewPager.addOnPageChangeListener(new PageChangeListener(fad.getCount()));
    }

    /**
     * Create fragments to create viewPager
     */
    private void createFragmentArray() {
        pagerFragments = new ArrayList<Fragment>();
        // check which image source was passed
        if (imagesURLs != null) {
            for (int i = 0; i < imagesURLs.size(); i++) {
                ImagesURL adsData = imagesURLs.get(i);
                pagerFragments.add(createFragment(adsData));
            }
        } else {
            for (int i = 0; i < array.size(); i++) {
                ServerImage adsData = array.get(i);
                pagerFragments.add(createFragment(adsData));
            }
        }
    }

    /**
     * create listener to change counter showing in toolbar
     */

    public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private int count = 0;

        public PageChangeListener(int count) {
            this.count = count;
        }

        @Override
        public void onPageSelected(int position) {
            // The pager position is zero-based, so one is added for display.
            getContext().getToolbar().setSubtitle((position + 1) + " " + Garnetix.getStr(R.string.from_iz) + " " + count);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // reset toolbar when fragment is closed
        Toolbar t = getContext().getToolbar();
        // Clearing the subtitle stops the page counter from staying on the screen that is shown
        // next; the title text itself is left as it is.
        t.setSubtitle(null);
        t.setTitleTextColor(Garnetix.getClr(R.color.toolbar_text_color));
        t.setSubtitleTextColor(Garnetix.getClr(R.color.toolbar_text_color));
        t.setBackgroundColor(Garnetix.getClr(R.color.color_primary));
        t.setNavigationIcon(R.drawable.ic_action_up);
    }

    /**
     * Creates Photo fragment
     *
     * @param data image data, either a file or a link to the big image
     * @return Fragment item
     */
    private Fragment createFragment(ImagesURL data) {
        // With "from_file" true the page loads the local file of the image, otherwise its big
        // link; the flag defaults to false.
        boolean isFromFile = getArguments().getBoolean("from_file", false);
        return PhotoFragment.newInstance(isFromFile ? data.getFile() : data.getBig(), isFromFile);
    }

    /**
     * Creates Photo fragment
     *
     * @param data images data from server
     * @return Fragment item
     */
    private Fragment createFragment(ServerImage data) {
        // Server images always load from their link, never from a file.
        return PhotoFragment.newInstance(data.getLink(), false);
    }

    /**
     * The cast throws ClassCastException when the host activity is not a NavigationActivity.
     */
    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }
}
