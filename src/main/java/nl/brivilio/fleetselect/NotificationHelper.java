package nl.brivilio.fleetselect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

/**
 * Notification channels (one per kind of push), the notification permission and the push token.
 * The boolean that goes with a channel id marks the auctions channel: its reminders come with
 * high importance.
 */
public class NotificationHelper {

    /**
     * The name the user sees for a channel in the system settings.
     */
    private static String getChannelName(String channelId) {
        switch (channelId) {
            case "notificationChannelSearchProfileId":
                return "Zoekagent";
            case "notificationChannelOverbiddenId":
                return "Overboden";
            case "notificationChannelAuctionsId":
                return "Veilingen";
            default:
                return "Algemeen";
        }
    }

    /**
     * Creating a channel that exists already keeps the importance the user gave it. Before API 26
     * there are no channels.
     */
    public static void createChannel(Context context, String channelId, boolean highImportance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getChannelName(channelId),
                    highImportance ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * A builder for a notification on the channel, which is created first if it is not there yet.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId) {
        createChannel(context, channelId, channelId.equals("notificationChannelAuctionsId"));
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * Whether the app may post notifications at all.
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Whether notifications of this kind reach the user: the app may post notifications and the
     * user has not switched the channel off. The channel is created first if it is not there yet.
     */
    public static boolean isNotificationAllowed(Context context, String channelId, boolean highImportance) {
        if (!isNotificationEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, channelId, highImportance);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * From API 33 on the app must ask for POST_NOTIFICATIONS; the launcher's result then goes to
     * the caller's pending callback. When the permission is there already or not needed, the
     * callback gets true at once.
     */
    public static void requestNotificationPermission(Context context, ActivityResultLauncher<String> launcher, ResultCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            callback.onResult(true);
        }
    }

    /**
     * The user refused the permission for a setting he just switched on.
     */
    public static void onPermissionDenied(Activity activity) {
        showNotificationsDisabledDialog(activity);
    }

    /**
     * Tells the user notifications are off and offers the app's page in the system settings,
     * where they can be switched on.
     */
    public static void showNotificationsDisabledDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(activity));
        builder.setTitle("Notificaties staan uit")
                .setMessage("Deze app mag geen notificaties tonen. U kunt dit aanzetten via de instellingen van uw apparaat.")
                .setPositiveButton("Instellingen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("Annuleren", null);
        builder.create().show();
    }

    /**
     * Gets the push token from Firebase and registers it with the server unless that token was
     * registered already. Without a Firebase set-up (as under the test host) getInstance throws,
     * and there is no token to send.
     */
    public static void fetchFcmToken(final Activity activity) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                if (!token.equals(settings.getString("pushTokenSendToServer", ""))) {
                    sendPushTokenToServer(activity, token);
                }
            });
        } catch (IllegalStateException e) {
            LogHelper.logWarning("No push token: " + e.getMessage());
        }
    }

    /**
     * Registers the token for this device (settings deviceID, from the config reply). On success
     * the sent token and the time are stored; LoadingScreenActivity clears both when the deviceID
     * changes, so the token is sent again.
     */
    public static void sendPushTokenToServer(final Context context, final String token) {
        final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("function", "registerPushToken");
        params.put("token", token);
        params.put("deviceID", settings.getString("deviceID", ""));

        // The request runs on its own thread, and with no activity the callback runs there too.
        FleetApi.sendFsRequest(context, null, new ApiResponseCallback() {
            @Override
            public void onResponse(HashMap<String, Object> result, int requestCode) {
                if ("ok".equals(result.get("status"))) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("pushTokenSendToServer", token);
                    editor.putLong("pushTokenSendToServerTime", System.currentTimeMillis());
                    editor.commit();
                }
            }
        }, params, 0);
    }
}
