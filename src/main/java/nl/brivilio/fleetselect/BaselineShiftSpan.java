/*
 * Text span that shifts glyphs vertically by a fixed pixel offset, applying the same shift when
 * text is measured and when it is drawn.
 */
package nl.brivilio.fleetselect;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

public class BaselineShiftSpan extends SuperscriptSpan {
	protected int shift;

	BaselineShiftSpan(final int shiftInPixels) {
		shift = shiftInPixels;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.baselineShift = shift;
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		updateDrawState(tp);
	}
}
