// Stand-in for StfalconImageViewer v1.0.1 (com.stfalcon.imageviewer.loader.ImageLoader), which is not
// served on Maven Central.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/**
 * Loads one image of the viewer's list into the page's ImageView.
 */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
