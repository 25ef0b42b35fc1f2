// Stand-in for androidx.percentlayout:percentlayout 1.0.0 (androidx.percentlayout.widget.PercentRelativeLayout),
// which is not served on Maven Central. A RelativeLayout whose children may give their width, height,
// start margin and top margin as a percentage of this layout's size. In layout XML the width is the
// attribute layout_widthPercent (for example app:layout_widthPercent="35%"); the others are set in code.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Turns each child's percentages into pixels of this layout's inner size, then lets
     * RelativeLayout measure as usual.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightHint = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            if (params instanceof LayoutParams) {
                LayoutParams percentParams = (LayoutParams) params;
                PercentLayoutHelper.PercentLayoutInfo info = percentParams.getPercentLayoutInfo();
                // The computed sizes and margins stay in the params, since this stub never
                // restores them after layout and never measures a second time for a child left too
                // small, as the library's PercentRelativeLayout does.
                if (info.widthPercent >= 0) {
                    percentParams.width = Math.round(widthHint * info.widthPercent);
                }
                if (info.heightPercent >= 0) {
                    percentParams.height = Math.round(heightHint * info.heightPercent);
                }
                if (info.startMarginPercent >= 0) {
                    percentParams.setMarginStart(Math.round(widthHint * info.startMarginPercent));
                }
                if (info.topMarginPercent >= 0) {
                    percentParams.topMargin = Math.round(heightHint * info.topMarginPercent);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private final PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only layout_widthPercent is read from XML, unlike the library, which also reads the
            // height, margin and aspect-ratio percentages.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equals("layout_widthPercent")) {
                    percentLayoutInfo.widthPercent = parsePercent(attrs.getAttributeValue(i));
                }
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }

        /**
         * "35%" (as written) or "35.0%" (as a compiled fraction reads back) gives 0.35.
         */
        private static float parsePercent(String value) {
            return Float.parseFloat(value.substring(0, value.indexOf('%'))) / 100f;
        }
    }
}
