/*
 * Checks that NotificationHelper allows a notification kind only while the app may notify, using
 * Robolectric's shadow NotificationManager to switch the app's notifications off between two
 * identical checks.
 */
package nl.brivilio.fleetselect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void aKindIsAllowedOnlyWhileTheAppMayNotify() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(NotificationHelper.isNotificationAllowed(app, "notificationChannelSearchProfileId", false));

        // With app-wide notifications off, the same channel check that passed above must now
        // refuse.
        shadowOf(manager()).setNotificationsEnabled(false);
        assertFalse(NotificationHelper.isNotificationEnabled(app));
        assertFalse(NotificationHelper.isNotificationAllowed(app, "notificationChannelSearchProfileId", false));
    }
}
