package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootReminderTest {

    @Test
    public void storedRemindersAreScheduledAgainWithTheirTextAndAuction() {
        Context context = StubServerRule.context();
        context.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).edit()
                .putString("101", "De veiling begint;1893484800000#Dagveiling Utrecht")
                .putString("102", "Over 10 minuten;1893571200000")
                .putString("103", "0")
                .commit();
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);

        // Without the exact-alarm permission nothing is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        HashMap<String, ShadowAlarmManager.ScheduledAlarm> byAuction = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            byAuction.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("veilingId"), alarm);
        }
        assertEquals(byAuction.keySet().toString(), 2, byAuction.size());

        ShadowAlarmManager.ScheduledAlarm titled = byAuction.get("101");
        assertEquals(1893484800000L, titled.triggerAtTime);
        assertEquals(101, shadowOf(titled.operation).getRequestCode());
        Intent intent = shadowOf(titled.operation).getSavedIntent();
        assertEquals("ReminderBroadcastReceiver", intent.getAction());
        assertEquals("De veiling begint", intent.getStringExtra("message"));
        assertEquals("Dagveiling Utrecht", intent.getStringExtra("title"));
        assertEquals("veiling", intent.getStringExtra("type"));
        assertEquals(2, intent.getIntExtra("function", 0));

        // Without "#title" the reminder gets the default title.
        ShadowAlarmManager.ScheduledAlarm untitled = byAuction.get("102");
        assertEquals(1893571200000L, untitled.triggerAtTime);
        assertEquals(102, shadowOf(untitled.operation).getRequestCode());
        assertEquals("Start veiling", shadowOf(untitled.operation).getSavedIntent().getStringExtra("title"));
        assertEquals("Over 10 minuten", shadowOf(untitled.operation).getSavedIntent().getStringExtra("message"));
    }
}
