package nl.brivilio.fleetselect;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span which applies synthetic styling for another {@link Typeface}.
 */

public class SyntheticStyleSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    /**
     * Creates a new {@link SyntheticStyleSpan} with the given
     * {@link Typeface}.
     */

    public SyntheticStyleSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Fakes only the styles the new typeface lacks. Example: the paint is bold-italic (3) and the
     * typeface is bold (1). Then 3 & ~1 = 2, so only italic is faked with a skew.
     */
    private void applyStyle(Paint paint) {
        Typeface themeTypeface = paint.getTypeface();
        int existingStyle = themeTypeface != null ? themeTypeface.getStyle() : 0;

        // Remove the styles the typeface already provides
        existingStyle = existingStyle & (~this.typeface.getStyle());

        // If we still have some style present
        if ( (existingStyle & Typeface.BOLD) != 0)
            paint.setFakeBoldText(true);

        if ( (existingStyle & Typeface.ITALIC) != 0)
            paint.setTextSkewX(-0.25f);

        // Set last, because the existing style is read from the old typeface first.
        paint.setTypeface(this.typeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyStyle(tp);
    }

    /**
     * Applied in both places so the measured width matches the drawn text.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint);
    }
}
