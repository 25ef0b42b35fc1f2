/*
 * A LinearLayout that caps its measured width and height at optional maximums. The caps come from
 * the constructor or from the bounded_width and bounded_height attributes, and 0 means no cap.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BoundedLinearLayout extends LinearLayout {

    private final int maxWidth;
    private final int maxHeight;

    public BoundedLinearLayout(Context context, int maxWidth, int maxHeight) {

        super(context);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * Only lowers the size in a spec and keeps its mode. Example: maxWidth 600 turns AT_MOST 900
     * into AT_MOST 600, while a spec of 400 stays as it is.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (maxWidth > 0 && maxWidth < width)
        {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (maxHeight > 0 && maxHeight < height)
        {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public BoundedLinearLayout(Context context, AttributeSet attr)
    {
        super(context, attr);

        int[] v = R.styleable.BoundedView;
        TypedArray a = getContext().obtainStyledAttributes(attr, v);

        // A missing attribute gives 0, meaning no limit.
        maxWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
        maxHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);

        a.recycle();
    }
}
