/*
 * Handles remote OneSignal notifications before the SDK displays them. When the extra data carries
 * type "info" together with uxid, title and text, those values are saved to app preferences and a
 * local notification is posted that opens InfoViewActivity. Any other payload produces no
 * notification. The event is completed with null either way, so OneSignal's own notification is
 * suppressed and only the local one can appear.
 */
package com.peldetor.id.owner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.peldetor.id.owner.activity.InfoViewActivity;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {

        JSONObject additionalData = notificationReceivedEvent.getNotification().getAdditionalData();
        if (additionalData!=null) {
            // optString with a null fallback gives null for a missing key, and the check below
            // relies on that.
            String type = additionalData.optString("type", null);
            String id_uniq = additionalData.optString("uxid", null);
            String headings = additionalData.optString("title", null);
            String text = additionalData.optString("text", null);

            // All four fields must be present; a payload missing any one of them is dropped
            // without a notification.
            if (type != null && id_uniq != null && headings != null && text != null) {

                if (type.equals("info")) {

                    AppPreferences appPreferences = new AppPreferences(context);
                    // The values go under fixed keys, so a newer info message overwrites the
                    // previous one; the intent built later carries no extras.
                    appPreferences.saveString("info_uxid_open", id_uniq);
                    appPreferences.saveString("info_title_open", headings);
                    appPreferences.saveString("info_text_open", text);

                    notification(
                            context,
                            headings,
                            text
                    );
                }
            }

        }

        notificationReceivedEvent.complete(null);

    }

    /**
     * Builds and posts the local notification, and does nothing if the title or the message is
     * null or empty. The message is passed through StringFunc.decodeString before it is shown,
     * while the title is used as given.
     */
    private void notification(Context context, String tittle, String pesan) {
        if (!TextUtils.isEmpty(tittle)) {
            if (!TextUtils.isEmpty(pesan)) {
                pesan = StringFunc.decodeString(pesan);
                NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String CHANNEL_ID = "notify";
                // The notification id is computed from the constant channel string, not from
                // anything in the message.
                int notify_id = StringFunc.textToInt(CHANNEL_ID);
                NotificationCompat.Builder notification;

                Bitmap myBmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

                // Android 8.0 and later need a channel. Creating one with an existing id updates
                // it, so the channel's visible name follows the latest title.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, tittle,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.enableVibration(true);
                    notif.createNotificationChannel(notificationChannel);

                    notification = new NotificationCompat.Builder(context, notificationChannel.getId());
                } else {
                    // Below Android 8.0 the builder is created without a channel.
                    notification = new NotificationCompat.Builder(context);
                }

                notification.setSmallIcon(R.drawable.ic_notify_white).setLargeIcon(myBmp)
                        .setAutoCancel(true).setDefaults(0)
                        .setContentTitle(tittle)
                        .setContentText(pesan)
                ;

                Intent intent;

                intent = new Intent(context, InfoViewActivity.class);

                PendingIntent pendingIntent;

                // Android 12 and later require an explicit mutability flag on a PendingIntent;
                // older versions get FLAG_ONE_SHOT, so the intent can be sent only once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                }
                notification.setContentIntent(pendingIntent);
                notif.notify(notify_id, notification.build());

            }
        }
    }

}
