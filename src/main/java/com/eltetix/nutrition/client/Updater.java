/*
 * Posts a notification on the "twj_reminders" channel under the caller's id; tapping it opens
 * MainActivity and removes the notification.
 */
package com.eltetix.nutrition.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Posts the app's own reminder notifications; a tap opens the app. */
final class Updater {
  private Updater() {}

  static void notify(Context c, String title, String body, int id) {
    NotificationManager manager = c.getSystemService(NotificationManager.class);
    // Creating a channel that already exists changes nothing beyond its name, so this can run
    // before every notification.
    manager.createNotificationChannel(new NotificationChannel("twj_reminders", "TWJ reminders", NotificationManager.IMPORTANCE_DEFAULT));
    // The notification id doubles as the request code, so each id gets its own PendingIntent.
    PendingIntent open = PendingIntent.getActivity(c, id, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Posting again with the same id replaces the earlier notification instead of adding another.
    manager.notify(id, new Notification.Builder(c, "twj_reminders").setSmallIcon(R.drawable.ic_twj).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(open).build());
  }
}
