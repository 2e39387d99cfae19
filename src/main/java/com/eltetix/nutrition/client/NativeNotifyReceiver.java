/*
 * Schedules local reminders keyed by a string id: each reminder's title, body, repeat interval and
 * optional action label and token are stored as JSON in private shared preferences, and a wake-up
 * alarm is set that broadcasts back to this receiver. When the alarm fires, onReceive reads that
 * JSON, posts the notification, and then either re-arms it after the repeat interval or drops the
 * record. Tapping the optional action button sends a second broadcast. That broadcast dismisses
 * the notification and posts the token to the backend on a background thread. If the backend does
 * not confirm, the reminder is shown again with a retry prefix. The stored JSON under each id is
 * the state the scheduling and receiving paths share.
 */
package com.eltetix.nutrition.client;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Shows locally scheduled notifications and reports taps on their action button to the server. */
public class NativeNotifyReceiver extends BroadcastReceiver {
  private static final String PREF = "native-notify";
  private static final String ACTION = "TWJ_NOTIFICATION_ACTION";
  private static final String ENDPOINT = "/functions/v1/twj-nutrition-notification-action";
  /**
   * This prefix is stripped with replace before it is prepended again or the reminder repeats, so
   * a body never holds more than one copy.
   */
  private static final String RETRY_PREFIX = "Couldn’t mark taken yet. Tap Taken to retry. · ";

  /**
   * The remainder lies in (-50000, 50000), so abs cannot overflow and ids fall in 12000..61999.
   * For example, a hashCode of -123456 gives -23456, then 23456, then 35456. Different ids can map
   * to the same notification.
   */
  static int notificationId(String id) { return 12000 + Math.abs(id.hashCode() % 50000); }

  static void schedule(Context c, String id, String title, String body, long at, long repeat) {
    scheduleInternal(c, id, title, body, at, repeat, "", "");
  }

  static void scheduleAction(Context c, String id, String title, String body, long at, long repeat, String actionLabel, String token) {
    scheduleInternal(c, id, title, body, at, repeat, actionLabel, token);
  }

  /**
   * Null texts become empty strings and a negative repeat becomes 0. A blank id is silently
   * ignored, and any failure is swallowed.
   */
  private static void scheduleInternal(Context c, String id, String title, String body, long at, long repeat, String actionLabel, String token) {
    if (id == null || id.isBlank()) return;
    try {
      JSONObject o = new JSONObject()
        .put("id", id).put("title", title == null ? "" : title).put("body", body == null ? "" : body)
        .put("repeat", Math.max(0L, repeat)).put("actionLabel", actionLabel == null ? "" : actionLabel).put("actionToken", token == null ? "" : token);
      // The record is saved before the alarm is armed because onReceive shows nothing without it.
      // apply writes asynchronously.
      c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(id, o.toString()).apply();
      AlarmManager am = c.getSystemService(AlarmManager.class);
      Intent i = new Intent(c, NativeNotifyReceiver.class).putExtra("id", id);
      // The request code is id.hashCode with FLAG_UPDATE_CURRENT, so scheduling the same id again
      // replaces its earlier alarm. cancel rebuilds this same intent to find it.
      PendingIntent pi = PendingIntent.getBroadcast(c, id.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // A past or imminent time is pushed to one second from now. setAndAllowWhileIdle may still
      // fire while the device is idle, but its timing is not exact.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1000, at), pi);
    } catch (Exception ignored) {}
  }

  static void cancel(Context c, String id) {
    if (id == null) return;
    AlarmManager am = c.getSystemService(AlarmManager.class);
    // FLAG_NO_CREATE returns null when no matching alarm exists, so cancelling never creates a new
    // PendingIntent.
    PendingIntent pi = PendingIntent.getBroadcast(c, id.hashCode(), new Intent(c, NativeNotifyReceiver.class).putExtra("id", id), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    // The stored record and any visible notification are removed even when no alarm was pending.
    if (pi != null) am.cancel(pi); c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(id).apply(); c.getSystemService(NotificationManager.class).cancel(notificationId(id));
  }

  @Override public void onReceive(Context c, Intent intent) {
    // This branch handles a tap on the action button; every other broadcast is treated as an alarm
    // firing.
    if (ACTION.equals(intent.getAction())) {
      String token = intent.getStringExtra("actionToken"), id = intent.getStringExtra("id");
      if (token == null || id == null) return;
      // The notification is dismissed right away, before the network result is known.
      c.getSystemService(NotificationManager.class).cancel(notificationId(id));
      // goAsync keeps the broadcast alive while the thread does network I/O. pending.finish must
      // be reached afterwards, which the inner catch protects.
      final BroadcastReceiver.PendingResult pending = goAsync();
      new Thread(() -> {
        boolean ok = postAction(c, token);
        if (ok) c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(id).apply();
        else try {
          // Server did not confirm: show the reminder again shortly so the user can retry
          String raw = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(id, ""); if (!raw.isEmpty()) { JSONObject old = new JSONObject(raw); scheduleInternal(c, id, old.optString("title", "Medication / vitamin"), RETRY_PREFIX + old.optString("body", "").replace(RETRY_PREFIX, ""), System.currentTimeMillis() + 1500, old.optLong("repeat", 0), old.optString("actionLabel", "Taken"), old.optString("actionToken", token)); }
        } catch (Exception ignored) {}
        pending.finish();
      }).start(); return;
    }
    // This is the alarm path, which runs for broadcasts armed by scheduleInternal.
    String id = intent.getStringExtra("id"); if (id == null) return;
    try {
      // A missing record means the reminder was cancelled or already completed, so nothing is
      // shown.
      String raw = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(id, ""); if (raw.isEmpty()) return; JSONObject o = new JSONObject(raw);
      NotificationManager manager = c.getSystemService(NotificationManager.class);
      // The channel is created on every alarm. Creating a channel that already exists does not
      // reset it.
      manager.createNotificationChannel(new NotificationChannel("twj_native_live", "TWJ reminders", NotificationManager.IMPORTANCE_DEFAULT));
      // Tapping the notification body opens MainActivity.
      Intent open = new Intent(c, MainActivity.class); PendingIntent openPi = PendingIntent.getActivity(c, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder n = new Notification.Builder(c, "twj_native_live").setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(o.optString("title", "TWJ Nutrition")).setContentText(o.optString("body", "")).setCategory(Notification.CATEGORY_REMINDER).setPriority(Notification.PRIORITY_HIGH).setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(openPi);
      String actionToken = o.optString("actionToken", ""), actionLabel = o.optString("actionLabel", "");
      // The button is added only when both the token and the label are non-empty.
      if (!actionToken.isEmpty() && !actionLabel.isEmpty()) {
        Intent action = new Intent(c, NativeNotifyReceiver.class).setAction(ACTION).putExtra("id", id).putExtra("actionToken", actionToken);
        // The request code combines the id and token hashes. FLAG_CANCEL_CURRENT voids any earlier
        // PendingIntent with that code, so only the latest button sends.
        PendingIntent pi = PendingIntent.getBroadcast(c, id.hashCode() ^ actionToken.hashCode(), action, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action.Builder actionBuilder = new Notification.Action.Builder(android.R.drawable.ic_menu_save, actionLabel, pi); actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE); n.addAction(actionBuilder.build());
      }
      // Using the same id replaces this reminder's previous notification instead of stacking a new
      // one.
      manager.notify(notificationId(id), n.build());
      // repeat is in minutes with a floor of 15. For example, 5 re-arms 15 minutes ahead and 30
      // re-arms 30 minutes ahead. One-shot reminders that have a token stay stored so a failed tap
      // can be retried; those without a token are removed.
      long repeat = o.optLong("repeat", 0); if (repeat > 0) scheduleInternal(c, id, o.optString("title", ""), o.optString("body", "").replace(RETRY_PREFIX, ""), System.currentTimeMillis() + Math.max(15, repeat) * 60000L, repeat, actionLabel, actionToken);
      else if (actionToken.isEmpty()) c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(id).apply();
    } catch (Exception ignored) {}
  }

  /**
   * Returns true only for a 2xx status whose JSON body has ok set to true. A missing url, a
   * network error or a non-JSON body all yield false.
   */
  private static boolean postAction(Context c, String token) {
    HttpURLConnection conn = null;
    try {
      // The backend's address comes from config.json, as for HealthSyncWorker.
      conn = (HttpURLConnection) new URL(MainActivity.config(c).getString("url").replaceAll("/+$", "") + ENDPOINT).openConnection(); conn.setRequestMethod("POST"); conn.setConnectTimeout(12000); conn.setReadTimeout(15000); conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json");
      // A fixed-length body sends a Content-Length header instead of chunked transfer.
      byte[] body = new JSONObject().put("token", token).toString().getBytes("UTF-8"); conn.setFixedLengthStreamingMode(body.length); try (OutputStream o = conn.getOutputStream()) { o.write(body); }
      // On non-2xx the error stream is read instead. Lines are joined without separators, which is
      // enough for parsing JSON.
      int code = conn.getResponseCode(); InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream(); StringBuilder sb = new StringBuilder(); if (in != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) { String line; while ((line = r.readLine()) != null) sb.append(line); }
      return code >= 200 && code < 300 && new JSONObject(sb.toString()).optBoolean("ok", false);
    } catch (Exception e) { return false; } finally { if (conn != null) conn.disconnect(); }
  }
}
