/*
 * Turns auction reminder broadcasts into one high-priority notification. onReceive accepts only
 * intents addressed to this app's package that carry a message. handleReminder then acts on
 * function code 2 only. It posts through showNotification when auction pushes are enabled and the
 * auction's "alertsAgenda" entry exists and isn't "0". It removes that entry afterwards, so each
 * reminder fires once. Tapping the notification opens LoadingScreenActivity with the push data as
 * extras.
 */
package nl.brivilio.fleetselect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReminderBroadcastReceiver extends BroadcastReceiver {

  private int getNotificationIcon() {
    return R.mipmap.mipmap_small_tile_transparent;
  }


  private void handleReminder(Context context, Intent intent){
    // getExtras() must be non-null here; the message check in onReceive guarantees that extras
    // exist.
    String message = intent.getExtras().getString("message");
    String title = intent.getExtras().getString("title");
    int function = intent.getExtras().getInt("function");
    String type = intent.getExtras().getString("type");


    if (function == 2){
      String veilingId = intent.getExtras().getString("veilingId");


      // check if auction push is enabled on device

      SharedPreferences settings = context.getSharedPreferences("settings", 0);
      // The device setting counts as on when it was never saved.
      boolean pushAuctionsEnabled = settings.getBoolean("pushAuctions", true);

      // check if user still has the auction alert on
      SharedPreferences sp = context.getSharedPreferences("alertsAgenda", 0);
      if (pushAuctionsEnabled && sp.contains(veilingId) && !sp.getString(veilingId, "").equals("0")){ // still enabled
        showNotification(context, title, message, type, veilingId);

        // remove from prefs, only one notification
        SharedPreferences.Editor edit = sp.edit();
        if (sp.contains(veilingId)){
          edit.remove(veilingId);
        }

        // commit writes synchronously, so the removal is stored before onReceive returns.
        edit.commit();
      }

    }
  }

  public void showNotification(Context context, String title, String message, String type, String info) {

    // open the activity

    Intent intent = new Intent(context, LoadingScreenActivity.class);
    // If LoadingScreenActivity is already in the task, the activities above it are closed.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("startFromPush", true);
    intent.putExtra("pushTitle", title);
    intent.putExtra("pushMessage", message);
    intent.putExtra("pushType", type);
    intent.putExtra("pushInfo", info);

    // select notification id and data

    String notiTag = "";
    if (title != null){
      notiTag += title;
    }
    if (message != null){
      notiTag += message;
    }

    // An equal title and message give an equal id, so a repeated reminder replaces the earlier
    // notification. The id also serves as the PendingIntent request code, which keeps the intents
    // of different reminders apart.
    int notiId = notiTag.hashCode();


    // The two flags are separate bits, so adding them equals combining them with |.
    PendingIntent pendingIntent =
            PendingIntent.getActivity(context, notiId,
                    intent, PendingIntent.FLAG_ONE_SHOT + PendingIntent.FLAG_IMMUTABLE);

    // setTimeoutAfter takes milliseconds: 43200000 ms is 12 hours, after which the notification is
    // removed.
    NotificationCompat.Builder b =
            NotificationHelper.getNotificationBuilder(context, "notificationChannelAuctionsId")
                    .setSmallIcon(getNotificationIcon())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_announcement_white_24dp))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority( Notification.PRIORITY_HIGH)
                    .setVisibility( Notification.VISIBILITY_PUBLIC)
                    .setCategory( Notification.CATEGORY_REMINDER)
                    .setTimeoutAfter(43200000)
                    .setContentIntent(pendingIntent);

    // Below Oreo the sound is set on the notification; from Oreo on it is bound to the channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if( manager != null ){
        manager.notify( notiId, b.build() );
    }

  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts without this app's package set, or without a message extra, are ignored.
    boolean isValid = intent.getPackage() != null && intent.getPackage().equals(context.getPackageName()) && intent.getStringExtra("message") != null;
    if (isValid){
      handleReminder(context,intent);
    }
  }
}
