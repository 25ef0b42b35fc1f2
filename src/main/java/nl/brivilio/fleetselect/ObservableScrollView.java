/*
 * A ScrollView that reports each scroll position change to at most one listener, after the base
 * class has handled the change.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    /**
     * Setting a listener replaces the previous one, and passing null stops the callbacks.
     */
    public void setScrollViewListener(ScrollViewListener pScrollViewListener) {
        scrollListener = pScrollViewListener;
    }


}
