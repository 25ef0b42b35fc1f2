package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBFcmListenerServiceTest {

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static String channelOfPush(String pushType) {
        MBFcmListenerService service = Robolectric.setupService(MBFcmListenerService.class);
        manager().cancelAll();
        service.showNotification("Titel " + pushType, "Bericht", 1, pushType, "101");
        List<Notification> posted = shadowOf(manager()).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0).getChannelId();
    }

    @Test
    public void eachPushTypeGoesToItsOwnChannel() {
        assertEquals("notificationChannelSearchProfileId", channelOfPush("spider"));
        assertEquals("notificationChannelOverbiddenId", channelOfPush("overbidden"));
        assertEquals("notificationChannelAuctionsId", channelOfPush("veiling"));
        assertEquals("notificationChannelGeneralId", channelOfPush("object_change"));
        assertEquals("notificationChannelGeneralId", channelOfPush(null));

        // Posting created the channel; auction pushes come with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel("notificationChannelAuctionsId").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager().getNotificationChannel("notificationChannelSearchProfileId").getImportance());
    }
}
