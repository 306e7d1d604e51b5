/*
 * Shows a list of image URLs as pager pages. Each page is an ImageView that is made when the pager
 * asks for that position, filled through the shared ImageLoader, and removed when the pager drops
 * it. setImages swaps the list and makes the pager rebuild every page.
 */
package net.garnetix.adapter.discount;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;

/**
 * Pages of a campaign's pictures: one full-size image per URL, in list order.
 */
public class DiscountImagesAdapter extends PagerAdapter {

    /**
     * Starts empty, so getCount is zero and no page is made until setImages is called.
     */
    private ArrayList<String> images = new ArrayList<>();

    public DiscountImagesAdapter() {
    }

    public void setImages(ArrayList<String> images) {
        // The given list is kept, not copied, and must not be null because getCount reads its
        // size.
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(images.get(position), imageView, Garnetix.getPhotoOptions());
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the ImageView itself, so a view matches only its own page.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // A new image list rebuilds every page instead of keeping pages of the old one.
        return POSITION_NONE;
    }
}
