/*
 * Tests FieldPickerHandler's picker dialog without a server. field wires a handler to a TextView
 * holding the stored value and records every value the listener reports. open clicks that view and
 * takes the dialog it shows, and tap clicks a list row. The multi-select and range modes are each
 * checked for the value they start from and the strings they report.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FieldPickerTest {

    /** A search-form row's handler, set up as SearchFieldsActivity builds it. */
    private static FieldPickerHandler field(Activity activity, ArrayList<String> results, String value, boolean range, boolean multiSelect, String... choices) {
        // The text already in the value view is the stored value the dialog starts from.
        TextView valueView = new TextView(activity);
        valueView.setText(value);
        FieldPickerHandler handler = new FieldPickerHandler();
        handler.setChoices(new ArrayList<>(Arrays.asList(choices)));
        handler.rangeMode = range;
        handler.setValueView(valueView);
        handler.setMultiSelect(multiSelect);
        handler.setActivity(activity);
        // Each report is appended, so results holds the values in the order they were chosen.
        handler.setListener((fph, chosen) -> results.add(chosen));
        handler.setTitle("Veld");
        return handler;
    }

    private static AlertDialog open(FieldPickerHandler handler) {
        // The handler is the value view's click listener; clicking that view opens the dialog.
        handler.onClick(handler.getValueView());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(ListView list, int position) {
        // Only the position matters here; no row view is passed and the id is the position.
        list.performItemClick(null, position, position);
    }

    @Test
    public void aMultiSelectStartsFromTheStoredValuesAndATappedOneIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> results = new ArrayList<>();

        FieldPickerHandler brands = field(activity, results, "Opel, Audi", false, true, "Audi", "BMW", "Opel");
        AlertDialog multi = open(brands);
        // Tapping BMW adds it after the stored values, giving "Opel, Audi, BMW"; tapping Audi then
        // drops it, giving "Opel, BMW".
        tap(multi.getListView(), 1);
        tap(multi.getListView(), 0);
        assertEquals("Opel, Audi, BMW", results.get(0));
        assertEquals("Opel, BMW", results.get(1));
        // The value view takes the last reported value.
        assertEquals("Opel, BMW", brands.getValueView().getText().toString());
    }

    private static String pickRange(Activity activity, String value, int from, int to) {
        ArrayList<String> results = new ArrayList<>();
        StubServerRule.pickRange(open(field(activity, results, value, true, false, "10.000 km", "50.000 km", "100.000 km")), from, to);
        // get(0) needs at least one report; picking nothing is reported as "", as the second check
        // below shows.
        return results.get(0);
    }

    @Test
    public void aRangeHandsOnToOrNothingAndStartsFromTheStoredRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // From-to and "vanaf" are picked in SearchJobsTest.
        assertEquals("tot 50.000 km", pickRange(activity, "", -1, 1));
        assertEquals("", pickRange(activity, "", -1, -1));

        // The stored range is preselected; tapping its start again drops it.
        assertEquals("10.000 km-50.000 km", pickRange(activity, "10.000 km-50.000 km", -1, -1));
        // Tapping choice 0, the stored start, drops that start and leaves only the upper bound.
        assertEquals("tot 50.000 km", pickRange(activity, "10.000 km-50.000 km", 0, -1));
    }
}
