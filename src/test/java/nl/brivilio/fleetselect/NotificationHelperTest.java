package nl.brivilio.fleetselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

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
    public void aBuilderCreatesItsChannelAndOnlyAuctionRemindersComeWithHighImportance() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("notificationChannelAuctionsId", NotificationHelper.getNotificationBuilder(app, "notificationChannelAuctionsId").build().getChannelId());
        NotificationHelper.getNotificationBuilder(app, "notificationChannelOverbiddenId");
        NotificationHelper.getNotificationBuilder(app, "notificationChannelGeneralId");

        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel("notificationChannelAuctionsId").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager().getNotificationChannel("notificationChannelOverbiddenId").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager().getNotificationChannel("notificationChannelGeneralId").getImportance());
    }

    @Test
    public void aKindIsAllowedOnlyWhileTheAppMayNotify() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(NotificationHelper.isNotificationAllowed(app, "notificationChannelSearchProfileId", false));

        shadowOf(manager()).setNotificationsEnabled(false);
        assertFalse(NotificationHelper.isNotificationEnabled(app));
        assertFalse(NotificationHelper.isNotificationAllowed(app, "notificationChannelSearchProfileId", false));
    }

    @Test
    public void aGrantedPermissionCallsBackAtOnceAndAMissingOneIsAskedFor() {
        Application app = RuntimeEnvironment.getApplication();
        final boolean[] launched = {false};
        ActivityResultLauncher<String> launcher = new ActivityResultLauncher<String>() {
            @Override
            public void launch(String input, ActivityOptionsCompat options) {
                launched[0] = true;
            }

            @Override
            public void unregister() {
            }

            @Override
            public ActivityResultContract<String, ?> getContract() {
                return null;
            }
        };
        final Boolean[] result = {null};

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.requestNotificationPermission(app, launcher, granted -> result[0] = granted);
        assertEquals(Boolean.TRUE, result[0]);
        assertFalse(launched[0]);

        // Not granted yet: the launcher asks, and its result goes to the caller's pending callback.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        result[0] = null;
        NotificationHelper.requestNotificationPermission(app, launcher, granted -> result[0] = granted);
        assertTrue(launched[0]);
        assertNull(result[0]);
    }
}
