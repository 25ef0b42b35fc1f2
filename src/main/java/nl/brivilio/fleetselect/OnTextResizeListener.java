/*
 * Callback given a TextView and its text size before and after a resize.
 */
package nl.brivilio.fleetselect;

import android.widget.TextView;

public interface OnTextResizeListener {
    public void onTextResize(TextView textView, float oldSize, float newSize);
}
