/*
 * Draws a page counter over the photo viewer as a single white 16sp label pinned 16 dp below the
 * top centre. The label's text is rebuilt from the stored total and position whenever either
 * setter runs.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.ArrayList;

/**
 * The overlay of the full-screen photo viewer: "position/total" at the top. It lies over the
 * whole viewer, so it takes no touches itself; swipes and taps reach the photos below.
 */
public class ImageViewerDialog extends FrameLayout {

    public ArrayList<String> images;
    public StfalconImageViewer<String> viewer;

    private final TextView counterView;
    /**
     * Both counts start at 0, and the label stays empty until a setter is first called;
     * setTotal(5) alone then shows "1/5".
     */
    private int total;
    private int position;

    public ImageViewerDialog(Context context, ItemDetailActivity activity) {
        super(context);

        counterView = new TextView(context);
        counterView.setTextColor(Color.WHITE);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // With wrap-content size and TOP|CENTER_HORIZONTAL gravity, the label stays centred on the
        // top edge whatever the overlay's size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = FleetApi.dpToPx(context, 16);
        addView(counterView, params);
    }

    public void setTotal(int total) {
        this.total = total;
        updateCounter();
    }

    /**
     * position counts from 0, as the viewer reports it; the text counts from 1.
     */
    public void setPosition(int position) {
        this.position = position;
        updateCounter();
    }

    private void updateCounter() {
        // This reads both fields, so the setters may run in either order: setTotal(8) then
        // setPosition(2) shows "3/8". A position past total is shown as is, not clamped.
        counterView.setText((position + 1) + "/" + total);
    }
}
