package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterDueTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private static AlertDialog prompt(Activity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        AppRater.promptIfNeeded(activity);
        Dialog after = ShadowDialog.getLatestDialog();
        return after != before ? (AlertDialog) after : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usesAreCountedAtMostOncePerFourHours() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("mbapprater", 0);

        AppRater.countUseIfDue(activity);
        AppRater.countUseIfDue(activity);
        assertEquals(1, prefs.getInt("kMBAppraterUseCount", 0));
        long firstUse = prefs.getLong("kMBAppraterFirstUseDate", 0);

        prefs.edit().putLong("kMBAppraterLastIncrementDate", firstUse - 5 * HOUR).commit();
        AppRater.countUseIfDue(activity);
        assertEquals(2, prefs.getInt("kMBAppraterUseCount", 0));
        assertEquals(firstUse, prefs.getLong("kMBAppraterFirstUseDate", 0));
    }

    @Test
    public void thePromptComesAfterAWeekAndSixUsesWaitsAfterCancelAndStopsAfterAnAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("mbapprater", 0);
        AppRater.countUseIfDue(activity);
        long now = prefs.getLong("kMBAppraterFirstUseDate", 0);

        prefs.edit().putLong("kMBAppraterFirstUseDate", now - 8 * DAY).putInt("kMBAppraterUseCount", 5).commit();
        assertNull(prompt(activity));
        prefs.edit().putLong("kMBAppraterFirstUseDate", now - 6 * DAY).putInt("kMBAppraterUseCount", 6).commit();
        assertNull(prompt(activity));

        prefs.edit().putLong("kMBAppraterFirstUseDate", now - 8 * DAY).commit();
        AlertDialog dialog = prompt(activity);
        assertNotNull(dialog);
        assertEquals("Bent u tevreden met deze app?", shadowOf(dialog).getMessage().toString());

        // "Annuleren" asks again after 20 days.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        long reminder = prefs.getLong("kMBAppraterReminderRequestDate", 0);
        prefs.edit().putLong("kMBAppraterReminderRequestDate", reminder - 19 * DAY).commit();
        assertNull(prompt(activity));
        prefs.edit().putLong("kMBAppraterReminderRequestDate", reminder - 21 * DAY).commit();
        dialog = prompt(activity);
        assertNotNull(dialog);

        // Satisfied, but no rating: never asked again.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        prefs.edit().putLong("kMBAppraterReminderRequestDate", 0).commit();
        assertNull(prompt(activity));
    }
}
