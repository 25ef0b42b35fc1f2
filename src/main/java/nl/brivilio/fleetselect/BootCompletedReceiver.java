/*
 * Re-arms auction reminder alarms from the "alertsAgenda" preferences on each broadcast it
 * receives. On Android 12 and later it does nothing unless exact alarms may be scheduled. Each
 * string value of the form "message;time" or "message;time#title", whose time parses to a non-zero
 * number, becomes an alarm clock. That alarm fires a broadcast with action
 * "ReminderBroadcastReceiver" inside this package, carrying the message, title and key as
 * veilingId.
 */
package nl.brivilio.fleetselect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // canScheduleExactAlarms exists only from API 31, so older versions go on without the
            // check.
            if (!alarmManager.canScheduleExactAlarms()) {
                return;
            }
        }

        LogHelper.logInfo("will reschedule alarms");

        SharedPreferences prefs = context.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);
        // Keys are auction ids. Each one is parsed to an int request code below, so every auction
        // gets its own PendingIntent.
        Map<String, ?> alertData = prefs.getAll();

        for (String key : alertData.keySet())
        {
            String value = null;
            try {

                // A value that is not a String is logged and left null, so the entry is skipped.
                value = (String)alertData.get(key);
            }
            catch (ClassCastException cce)
            {
                cce.printStackTrace();
            }

            // Entries without ";", such as the "0" the agenda treats as off, are skipped.
            if (value != null && value.indexOf(";") != -1) {

                // Example: "msg;123#T" gives message "msg", time 123 and title "T"; "msg;123" gets
                // the title "Start veiling".
                String[] parts = value.split(";");
                String timestamp = parts[1];
                String title = null;

                if (timestamp.indexOf("#") != -1) {
                    String tmp[] = timestamp.split("#");

                    timestamp = tmp[0];
                    title = tmp[1];
                }

                if (title == null) {
                    title = "Start veiling";
                }

                // An unparsable time leaves 0, so no alarm is set for that entry.
                long timeLong = 0;

                try {
                    timeLong = Long.parseLong(timestamp);
                }
                catch (NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                }

                Intent intentAlarm = new Intent("ReminderBroadcastReceiver");
                intentAlarm.putExtra("function", 2);
                intentAlarm.putExtra("title", title);
                intentAlarm.putExtra("veilingId", key);
                intentAlarm.putExtra("type", "veiling");
                intentAlarm.putExtra("message", parts[0]); //Message
                intentAlarm.setPackage(context.getPackageName());

                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for the
                // same auction id, so no second alarm target is made.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context,
                        Integer.parseInt(key),
                        intentAlarm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                if (timeLong != 0) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeLong, pendingIntent), pendingIntent);
                }
            }
        }
    }
}
