// Stand-in for androidx.percentlayout:percentlayout 1.0.0 (androidx.percentlayout.widget.PercentLayoutHelper),
// which is not served on Maven Central. Only the percentages the app sets are here; PercentRelativeLayout
// applies them when it measures its children.
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    /**
     * Sizes and margins of one child as fractions of its parent's inner size: 0.35 means 35%.
     * Width and start margin are fractions of the parent's width, height and top margin of its
     * height. A negative value means "not set": the child keeps its own size or margin.
     */
    public static class PercentLayoutInfo {
        /**
         * The library's class also has left, right, bottom, end margin percents and aspectRatio.
         */
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float startMarginPercent = -1f;
        public float topMarginPercent = -1f;
    }
}
