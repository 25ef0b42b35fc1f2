/*
 * Receives Firebase Cloud Messaging data messages and shows each one as a system notification that
 * opens LoadingScreenActivity with the push details attached as extras. onMessageReceived reads
 * title, message, type, pushInfo and badge from the data map and passes them to showNotification,
 * which picks a channel from the type and posts the notification. onNewToken hands each refreshed
 * token to NotificationHelper for sending to the server.
 */
package nl.brivilio.fleetselect;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MBFcmListenerService extends FirebaseMessagingService {


    private int getNotificationIcon() {
        return R.drawable.ic_stat_hammer;
    }

    public void showNotification(String title, String message, int badgeCount, String pushType, String pushInfo) {
        Intent intent = new Intent(this, LoadingScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("startFromPush", true);
        intent.putExtra("pushTitle", title);
        intent.putExtra("pushMessage", message);
        intent.putExtra("pushType", pushType);
        intent.putExtra("pushInfo", pushInfo);
        // The notification id is the hash of title plus message, so a repeat push with the same
        // text replaces the earlier notification and reuses its PendingIntent request code; when
        // both are null the id is the hash of "", which is 0.
        String notificationID = "";
        if (title != null) {
            notificationID += title;
        }
        if (message != null) {
            notificationID += message;
        }

        int notificationIndex = notificationID.hashCode();
        // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE stops its extras being
        // changed after it is handed to the system.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationIndex, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri	defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Only the exact types "spider", "overbidden" and "veiling" select a dedicated channel;
        // null or any other type falls back to the general channel.
        String channelId = "notificationChannelGeneralId";
        if(pushType != null && pushType.equals("spider")){
            channelId = "notificationChannelSearchProfileId";
        } else  if(pushType != null && pushType.equals("overbidden")){
            channelId = "notificationChannelOverbiddenId";
        } else if(pushType != null && pushType.equals("veiling")) {
            channelId = "notificationChannelAuctionsId";
        }

        androidx.core.app.NotificationCompat.Builder notificationBuilder =
                NotificationHelper.getNotificationBuilder(this, channelId )
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(getResources() ,R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setNumber(badgeCount)
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent);
        // From Android O onward the channel controls the sound, so the builder sets it only on
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(defaultSoundUri);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(notificationIndex, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        String message = data.get("message");

        LogHelper.logWarning("Did receive notification from: " + from +  ", message: " + remoteMessage);
        String title = data.get("title");
        String type = data.get("type");

        String pushInfo = data.get("pushInfo");

        // The badge defaults to 1; a missing badge, or one that fails to parse such as "abc" or
        // null, keeps that default.
        int badgeCount = 1;
        if (data.containsKey("badge")) {
            String badgeCountString = data.get("badge");
            try {
                badgeCount = Integer.parseInt(badgeCountString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        showNotification(title, message, badgeCount, type, pushInfo);
    }

    @Override
    public void onNewToken(String s) {
        LogHelper.logWarning("Refreshed token: " + s);
        // The token is passed on directly to NotificationHelper.
        NotificationHelper.sendPushTokenToServer(this,s);
    }
}
