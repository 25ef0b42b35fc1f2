package nl.brivilio.fleetselect;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view showing one zoomable photo. While the photo is zoomed in, it keeps horizontal drags
 * for panning (see ImageViewPager).
 */
public class ZoomableWebView extends WebView {

    public ZoomableWebView(Context context) {
        super(context);
    }

    public ZoomableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // True while the page can still be panned in this direction (negative: towards the left edge).
    public boolean canScrollHorizontallyInDirection(int direction) {
        return canScrollHorizontally(direction);
    }
}
