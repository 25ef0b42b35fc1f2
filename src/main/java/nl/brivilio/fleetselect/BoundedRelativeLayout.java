/*
 * Caps the size a RelativeLayout is measured with. Before measuring, a width or height spec larger
 * than the positive limit given to the constructor is replaced by that limit, keeping the parent's
 * mode. A limit of zero or less leaves that axis uncapped.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.widget.RelativeLayout;

public class BoundedRelativeLayout extends RelativeLayout {
    private final int maxWidth;
    private final int maxHeight;

    public BoundedRelativeLayout(Context context, int maxWidth, int maxHeight) {
        super(context);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: with maxWidth 600, an EXACTLY 1080 spec becomes EXACTLY 600, while a spec of
        // 400 stays unchanged.
        if (maxWidth > 0 && maxWidth < width) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < height) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
