// Stand-in for StfalconImageViewer v1.0.1 (com.stfalcon.imageviewer.listeners.OnImageChangeListener),
// which is not served on Maven Central.
package com.stfalcon.imageviewer.listeners;

/**
 * Told the index of the image that is now shown, each time the viewer pages to another image.
 */
public interface OnImageChangeListener {
    void onImageChange(int position);
}
