/*
 * Shows a list of image URLs one per page in a ViewPager, each page loaded through the shared
 * image loader with a spinner while it loads. onCreate reads the URL list and start index from the
 * launching intent, then lets a saved page index override the start so a re-created screen stays
 * on its page; onSaveInstanceState writes that index back under the same key. The adapter inflates
 * a page layout for a position on demand, and the pager removes it again through destroyItem.
 */
package com.cybetor.beauty;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lanviren.cloudscan.R;

import java.util.List;

/**
 * Full-screen pager over the image URLs in Constants.Extra.IMAGES, opened at
 * Constants.Extra.IMAGE_POSITION.
 */
public class ImagePagerActivity extends BaseActivity {

    private static final String STATE_POSITION = "STATE_POSITION";

    private ViewPager pager;

    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_pager);
        // The layout's profile labels belong to BeautyPager.
        findViewById(R.id.beauty_contact).setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        List<String> imageUrls = bundle.getStringArrayList(Constants.Extra.IMAGES);
        // The default of 0 opens the first page when the intent carries no position.
        int pagerPosition = bundle.getInt(Constants.Extra.IMAGE_POSITION, 0);
        if (savedInstanceState != null) {
            // After re-creation the saved page wins over the intent's start, e.g. the intent says
            // 0, the user had reached page 3, and the pager reopens at 3.
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        // One option set for every page: a placeholder for an empty URI, an error drawable on
        // failure, the view cleared before each load, disk caching, and RGB_565, which takes 2
        // bytes per pixel instead of ARGB_8888's 4.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(imageUrls));
        // Set after the adapter so the position is checked against getCount; ViewPager clamps a
        // position past the last page.
        pager.setCurrentItem(pagerPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private List<String> images;
        private LayoutInflater inflater;

        ImagePagerAdapter(List<String> images) {
            this.images = images;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the layout that instantiateItem added and returned, so removing it undoes
            // that addView.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One page per URL; an empty list gives a pager with no pages.
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // The listener shows and hides only this page's spinner, captured as a final local, so
            // loads on neighbouring pages never touch each other's spinners.
            imageLoader.displayImage(images.get(position), imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });

            // The layout must be in the container before it is returned, since the pager pairs it
            // with its key through isViewFromObject.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True only for the page's own layout, because instantiateItem returns the view itself
            // as the key.
            return view.equals(object);
        }
    }
}
