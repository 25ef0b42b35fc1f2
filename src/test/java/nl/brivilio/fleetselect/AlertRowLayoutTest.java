package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertRowLayoutTest {

    static class RecordingListener implements ItemActionListener {
        final ArrayList<String> actions = new ArrayList<>();

        public void onShowAuction(String slotId) { actions.add("show " + slotId); }
        public void onAlertToggled(String slotId) { actions.add("alert " + slotId); }
        public void onCalendarAdded(String slotId) { actions.add("calendar " + slotId); }
        public void openStage(String slotId) { actions.add("stage " + slotId); }
        public void openRegistration(String slotId) { actions.add("register " + slotId); }
        public void onInfoRequested(String slotId) { actions.add("info " + slotId); }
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

    @Test
    public void theBellShowsTheStoredReminderOnlyWhileAlertsAreAllowed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Hashtable<String, String> auction = new Hashtable<>();
        auction.put("id", "101");
        auction.put("name", "Dagveiling Utrecht");
        auction.put("date", "01-01-2030 09:00");
        auction.put("stageIsActive", "1");
        auction.put("isPhysicalAuction", "1");
        RecordingListener listener = new RecordingListener();

        AlertRowLayout row = new AlertRowLayout(activity, auction, listener, true);
        assertEquals("101", row.veilingId);
        // children: name and date, Podium, Aanmelden, calendar, bell, info
        TextView bell = (TextView) row.getChildAt(row.getChildCount() - 2);
        int off = Color.parseColor("#444444");
        assertEquals(off, bell.getCurrentTextColor());

        activity.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).edit().putString("101", "De veiling begint;1893484800000").commit();
        row.setAlert(true);
        assertEquals(FleetApi.getPrimaryColor(), bell.getCurrentTextColor());
        row.setAlert(false);
        assertEquals(off, bell.getCurrentTextColor());

        activity.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).edit().putString("101", "0").commit();
        row.setAlert(true);
        assertEquals(off, bell.getCurrentTextColor());

        bell.performClick();
        findText(row, "Podium").performClick();
        findText(row, "Aanmelden").performClick();
        row.getChildAt(0).performClick();
        row.getChildAt(row.getChildCount() - 1).performClick();
        assertEquals("[alert 101, stage 101, register 101, show 101, info 101]", listener.actions.toString());
    }
}
