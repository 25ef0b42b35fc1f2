/*
 * Extends LinkMovementMethod so that pressing on linked text also highlights it. On ACTION_DOWN it
 * collects every ToggleColorSpan in the whole buffer, marks each one selected and sets the text
 * selection over it. Any later event other than ACTION_MOVE clears those flags and the selection.
 * That event is passed to the parent's link handling only when spans were collected, so a link
 * click needs the full press-and-release sequence on this object.
 */
package nl.brivilio.fleetselect;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Custom implementation of a Movement method.
 */
public class HighlightLinkMovementMethod extends LinkMovementMethod {
    
	/**
	 * Filled on ACTION_DOWN and reset to null on the next non-move event; it holds the spans that
	 * must be deselected.
	 */
	private ToggleColorSpan[] highlightedSpans;
	
    public HighlightLinkMovementMethod() {
    }
    
    private ToggleColorSpan[] getHighlightSpans(Spannable spannable) {
        return spannable.getSpans(0, spannable.length(), ToggleColorSpan.class);
    }
    
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        
    	int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
        	highlightedSpans = getHighlightSpans(buffer);
            if (highlightedSpans != null) {
                for (ToggleColorSpan span : highlightedSpans) {
                	span.setSelected(true);
                    // The selection is reset for each span in turn, so after the loop only the
                    // last span's range stays selected.
                    Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
                }
            }
        }
        else if (event.getAction() != MotionEvent.ACTION_MOVE) {
        	if (highlightedSpans != null) {
	        	for (ToggleColorSpan colorSpan : highlightedSpans) {
	        		colorSpan.setSelected(false);
	        	}
        		
	        	// ACTION_DOWN never reaches the parent, so the parent only sees the release or
	        	// cancel event when it decides on a link click.
	        	super.onTouchEvent(widget, buffer, event);
	        }
        	highlightedSpans = null;
        	Selection.removeSelection(buffer);
        }
        
        // the touch event is always reported as handled.
        return true;
    }
}
