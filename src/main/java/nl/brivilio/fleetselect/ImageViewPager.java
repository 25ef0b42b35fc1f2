/*
 * A ViewPager that, for a ZoomableWebView child, asks that view whether it can still scroll in the
 * swipe's direction. It turns the page only when the answer is no.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ImageViewPager extends ViewPager {

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ZoomableWebView) {
            // the zoomable view alone decides whether it handles the horizontal scroll
            return ((ZoomableWebView) v).canScrollHorizontallyInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
