package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortFragmentTest {

    public static class HostActivity extends FragmentActivity implements SortListener {
        String chosenKey;

        @Override
        public void onSortChanged(String sortKey) {
            chosenKey = sortKey;
        }
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static HostActivity showSort(String activeSortKey) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        SortFragment fragment = new SortFragment();
        Bundle bundle = new Bundle();
        bundle.putString("activeSortKey", activeSortKey);
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, SortFragment.TAG).commitNow();
        return activity;
    }

    @Test
    public void noStoredKeyMarksTheDefaultAndAChoiceSendsItsServerKey() {
        HostActivity activity = showSort("");
        View root = activity.findViewById(android.R.id.content);
        // No stored key means the default order, sortAsc.
        assertNotNull(findText(root, "\u2713 Kavelnummer oplopend"));

        findText(root, "Prijs laag - hoog").performClick();
        assertEquals("sortPriceAsc", activity.chosenKey);
    }

    @Test
    public void theStoredKeyIsMarked() {
        HostActivity activity = showSort("sortYearDesc");
        View root = activity.findViewById(android.R.id.content);
        assertNotNull(findText(root, "\u2713 Bouwjaar nieuw - oud"));
        assertNotNull(findText(root, "Kavelnummer oplopend"));

        findText(root, "Kavelnummer oplopend").performClick();
        assertEquals("sortAsc", activity.chosenKey);
    }
}
