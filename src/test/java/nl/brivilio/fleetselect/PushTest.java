/*
 * Tests push handling end to end. MBFcmListenerService turns FCM messages into notifications on
 * per-kind channels, and a tap starts MainActivity, which clears them and offers the push's action
 * in a dialog. FleetApi.setAuctionAlert schedules exact alarms whose PendingIntent shows a
 * reminder once, and a boot broadcast reschedules the reminders kept in "alertsAgenda".
 * Notifications, alarms and their intents are read back through Robolectric shadows, and the
 * StubServerRule server records the push token sent after onNewToken.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The application context, so its system services and preferences are the ones the code under
     * test uses.
     */
    private final Context context = StubServerRule.context();

    /**
     * Read fresh on every call, because notifications are posted and cancelled during the test.
     */
    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Channel, title, text and badge count of the notification. */
    private static String describe(Notification notification) {
        // Title and text come from the extras and the count from number; for the first push this
        // gives "notificationChannelSearchProfileId Zoekagent: 2 nieuwe kavels (2)".
        return notification.getChannelId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (" + notification.number + ")";
    }

    @Test
    public void eachPushIsShownOnItsChannelAndATapActsOnItOnHome() throws Exception {
        StubServerRule.logIn("dealer1", "welkom1");
        // setupService creates the service and runs onCreate before messages arrive.
        MBFcmListenerService service = Robolectric.setupService(MBFcmListenerService.class);
        // type, title, text, pushInfo, badge; the notification's channel; the button on home and the screen it opens
        String[][] pushes = {
                {"spider", "Zoekagent", "2 nieuwe kavels", "", "2", "notificationChannelSearchProfileId", "Bekijken", "SearchResultsActivity noToolBar=true spider=true"},
                {"overbidden", "Overboden", "U bent overboden op de VW Golf", "9001", "1", "notificationChannelOverbiddenId", "Bod aanpassen",
                        "SearchResultsActivity differentPath=/aanbod noToolBar=true objectIds=9001 showBiddingInDetailView=true showDetailsIfOneResult=true"},
                {"veiling", "Veiling", "Dagveiling Utrecht begint", "101", "3", "notificationChannelAuctionsId", "Bekijken", "SearchResultsActivity slotId=101"},
                {"veiling", "Veiling", "De veilingen van vandaag", "", "1", "notificationChannelAuctionsId", "Bekijken", "AgendaActivity"},
                {"object_change", "Prijswijziging", "De prijs van de VW Golf is aangepast", "9001", "1", "notificationChannelGeneralId", "Negeren", null},
                {"melding", "Veilex", "De app is vernieuwd", "", "1", "notificationChannelGeneralId", "OK", null}};
        // Holds the previous pass's alert so nextDialog can find the new one; null on the first
        // pass.
        Dialog seen = null;
        for (String[] push : pushes) {
            // Every data value is a string, including the badge ("2") and an empty pushInfo where
            // the push refers to nothing.
            service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("type", push[0]).addData("title", push[1])
                    .addData("message", push[2]).addData("pushInfo", push[3]).addData("badge", push[4]).build());
            // Exactly one notification, because opening home at the end of the previous pass
            // cleared the earlier ones.
            assertEquals(1, notifications().size());
            assertEquals(push[5] + " " + push[1] + ": " + push[2] + " (" + push[4] + ")", describe(notifications().get(0)));

            // The tap opens the app, and home (which clears the notifications) offers the push's action.
            MainActivity main = StubServerRule.startApp(shadowOf(notifications().get(0).contentIntent).getSavedIntent()).get();
            assertEquals(0, notifications().size());
            AlertDialog alert = StubServerRule.nextDialog(seen);
            assertEquals(push[1] + ": " + push[2], shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
            StubServerRule.click(alert, push[6]);
            // Null for the object_change and melding pushes, whose buttons only close the alert;
            // it matches their null expectation below.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(push[7], opened == null ? null : StubServerRule.describe(opened));
            seen = alert;
        }
        // Auction reminders come with high importance, the other kinds with the default one.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Checked after the loop, when every channel has been created by a posted notification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("notificationChannelAuctionsId").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("notificationChannelOverbiddenId").getImportance());

        // A new token goes to the stand-in under this device's id.
        String deviceID = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceID", null);
        // The token is sent asynchronously; the app writes pushTokenSendToServer afterwards, and
        // the wait uses that.
        service.onNewToken("token-2");
        StubServerRule.waitFor(() -> "token-2".equals(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("pushTokenSendToServer", null)));
        synchronized (stub.server.getState()) {
            // Locked on the server's state, which is written off the test thread; tokens are keyed
            // by the stored deviceID.
            assertEquals("token-2", stub.server.getState().pushTokens.get(deviceID));
        }
    }

    @Test
    public void aDueReminderIsShownOnceAndNotWhenAuctionPushesAreOff() throws Exception {
        // Exact alarms are allowed, so setAuctionAlert schedules one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Hashtable<String, String> auction = new Hashtable<>();
        auction.put("id", "102");
        auction.put("name", "Dagveiling Eindhoven");
        // The auction is tomorrow at 10:00 so the alarm lies in the future; Locale.US keeps the
        // dd-MM-yyyy digits plain.
        auction.put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(tomorrow.getTime()) + " 10:00");
        ArrayList<Hashtable<String, String>> auctions = new ArrayList<>();
        auctions.add(auction);
        // setAuctionAlert looks auction 102 up in this list to build the reminder's text.
        FleetApi.setVeilingList(auctions);
        SharedPreferences reminders = context.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE);

        // The bell of an auction, as the agenda sets it.
        FleetApi.setAuctionAlert(context, "102", true, true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Firing the PendingIntent stands in for the alarm going off; idling the main looper runs
        // the receiver's work before the checks.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // The reminder gets the title "Start veiling", text built from the name and hour, and
        // count 0 since no badge is set.
        assertEquals("notificationChannelAuctionsId Start veiling: De veiling Dagveiling Eindhoven begint om 10:00 uur. (0)", describe(notifications().get(0)));
        // The tap carries pushType "veiling" and the auction id as pushInfo, the same data an
        // auction push gives.
        assertEquals("veiling 102", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("pushType") + " "
                + shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("pushInfo"));
        // Showing the reminder removes it from alertsAgenda, and that removal is what keeps it to
        // one showing.
        assertFalse(reminders.contains("102"));

        // Shown once: the same alarm again shows nothing.
        context.getSystemService(NotificationManager.class).cancelAll();
        // With the reminder gone, firing the same alarm again shows nothing.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());

        // Auction pushes switched off in the settings: the stored reminder stays silent.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("pushAuctions", false).commit();
        // Setting the bell again stores the reminder once more.
        FleetApi.setAuctionAlert(context, "102", true, true);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());
        // The silenced reminder is not consumed and stays stored.
        assertTrue(reminders.contains("102"));
    }

    @Test
    public void afterARebootTheStoredRemindersAreScheduledAgain() throws Exception {
        // One hour ahead, so both triggers are in the future.
        long at = System.currentTimeMillis() + 3600000;
        // Values are "message;triggerMillis", optionally followed by "#title"; 102 has no title
        // and gets "Start veiling", and 103 ("0") has no trigger part and is not scheduled.
        context.getSharedPreferences("alertsAgenda", Context.MODE_PRIVATE).edit()
                .putString("101", "De veiling Dagveiling Utrecht begint om 09:00 uur.;" + at + "#Dagveiling Utrecht")
                .putString("102", "De veiling begint.;" + (at + 60000))
                .putString("103", "0").commit();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

        // Without the exact-alarm permission nothing is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // sendBroadcast reaches the app's boot receiver, and idling the main looper lets it run
        // before the count.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(0, alarms.getScheduledAlarms().size());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        List<String> scheduled = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Each entry is the alarm-clock trigger time, the request code (the auction id) and
            // the receiver intent with its extras.
            scheduled.add(alarm.getAlarmClockInfo().getTriggerTime() + " " + shadowOf(alarm.operation).getRequestCode() + " " + StubServerRule.describe(intent));
        }
        // Sorted so scheduling order does not matter; at and at + 60000 have the same number of
        // digits, so text order follows time.
        scheduled.sort(null);
        assertEquals("[" + at + " 101 ReminderBroadcastReceiver function=2 message=De veiling Dagveiling Utrecht begint om 09:00 uur. title=Dagveiling Utrecht type=veiling veilingId=101, "
                + (at + 60000) + " 102 ReminderBroadcastReceiver function=2 message=De veiling begint. title=Start veiling type=veiling veilingId=102]", scheduled.toString());
    }
}
