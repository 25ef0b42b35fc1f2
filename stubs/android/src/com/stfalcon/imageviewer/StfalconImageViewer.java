// Stand-in for StfalconImageViewer v1.0.1 (com.stfalcon.imageviewer.StfalconImageViewer), which is not
// served on Maven Central. A full-screen dialog with a ViewPager of ImageViews, each filled through the
// given ImageLoader, and an optional overlay view laid over the pager. Back closes it.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {

    private final Dialog dialog;

    private StfalconImageViewer(final Builder<T> builder) {
        Context context = builder.context;
        dialog = new Dialog(context, builder.hiddenStatusBar
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_Black_NoTitleBar);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        ViewPager pager = new ViewPager(context);
        pager.setPageMargin(builder.imageMarginPixels);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A plain ImageView, so pages cannot be pinch-zoomed, unlike the library's viewer,
                // whose images zoom.
                ImageView imageView = new ImageView(container.getContext());
                container.addView(imageView);
                builder.imageLoader.loadImage(imageView, builder.images.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setCurrentItem(builder.startPosition, false);
        if (builder.imageChangeListener != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    builder.imageChangeListener.onImageChange(position);
                }
            });
        }
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The overlay covers the pager; touches it does not handle reach the pager below.
        if (builder.overlayView != null) {
            root.addView(builder.overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        dialog.setContentView(root);
    }

    /**
     * Only some of the library's Builder options are offered; background color, transition image,
     * dismiss listener, zooming and swipe-to-dismiss settings are not.
     */
    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private int startPosition;
        private View overlayView;
        private OnImageChangeListener imageChangeListener;
        private int imageMarginPixels;
        private boolean hiddenStatusBar = true;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> withOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            this.imageChangeListener = listener;
            return this;
        }

        /**
         * Space in pixels between neighbouring images while paging.
         */
        public Builder<T> withImageMarginPixels(int marginPixels) {
            this.imageMarginPixels = marginPixels;
            return this;
        }

        /**
         * true (the default) hides the status bar while the viewer is open.
         */
        public Builder<T> withHiddenStatusBar(boolean hidden) {
            this.hiddenStatusBar = hidden;
            return this;
        }

        /**
         * Opens without an animation, and the returned viewer has no dismiss, close or
         * image-update calls, unlike the library's, which has show(animate) and those methods.
         */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
