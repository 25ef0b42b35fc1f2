/*
 * A character style whose text colour switches between a normal and a selected colour. Text
 * already drawn does not change until it is redrawn, because updateDrawState reads the flag only
 * at draw time.
 */
package nl.brivilio.fleetselect;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ToggleColorSpan extends CharacterStyle {
	private boolean selected;
	private int selectedColor;
	private int normalColor;
	
	public ToggleColorSpan(int normalColor, int selectedColor) {
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	@Override
	public void updateDrawState(TextPaint textPaint) {
		// Before the first setSelected call the flag is false, so the normal colour is used.
		textPaint.setColor(selected ? selectedColor : normalColor);
	}
}
