/*
 * Posts one status-bar notification carrying the given text and titled with the app name. It
 * dismisses itself when tapped and then opens MainActivity_.
 */
package com.brivatia.fengxiang.kuaidi.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brivatia.fengxiang.kuaidi.MainActivity_;
import com.brivatia.fengxiang.kuaidi.R;

public class NotifiSender {

    public static void sendNotification(Context context,String text) {
        // 得到系统的Notification服务
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int icon =  R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        // The legacy constructor sets the icon, ticker text and timestamp; recoverBuilder below
        // copies these into a Builder so the title, text and intent can be added.
        Notification notification = new Notification(icon, text, when);
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        CharSequence contentTitle = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, MainActivity_.class);
        // Request code 0, so repeated calls get the same PendingIntent opening MainActivity_.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Notification.Builder.recoverBuilder exists only from API level 24, so this line needs at
        // least that level.
        notification = Notification.Builder.recoverBuilder(context, notification)
                .setContentTitle(contentTitle).setContentText(text)
                .setContentIntent(contentIntent).build();
        // The fixed id 0 makes each call replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(0, notification);
    }
}
