/*
 * Checks that BoundedLinearLayout caps its measured width at its bound while a height bound of 0
 * leaves the height as offered. Both sides are measured against an exact 500.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoundedLinearLayoutTest {

    private static int measuredWidth(BoundedLinearLayout layout, int offered) {
        // Exact specs would make a plain layout take the full 500, so the 300 result shows the
        // bound wins even over an exact size.
        layout.measure(MeasureSpec.makeMeasureSpec(offered, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(offered, MeasureSpec.EXACTLY));
        return layout.getMeasuredWidth();
    }

    @Test
    public void theStagePlaceholderIsBoundInWidthOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // The stage's empty place: a width bound and no height bound.
        BoundedLinearLayout placeholder = new BoundedLinearLayout(app, 300, 0);
        assertEquals(300, measuredWidth(placeholder, 500));
        // A height bound of 0 sets no limit, so the offered 500 stays.
        assertEquals(500, placeholder.getMeasuredHeight());
    }
}
