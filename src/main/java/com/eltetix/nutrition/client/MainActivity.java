/*
 * Builds a WebView with JavaScript on, creates the NativeCapabilityBridge over it and exposes the
 * inner Page object to the page under the name NativeCapabilityBridge, then loads the "page"
 * address from assets/config.json. Page forwards most calls to the bridge; reminder calls go to
 * ReminderReceiver, and the health-session hand-over goes to HealthSyncStore and WorkManager.
 * Runtime permission answers come back through onRequestPermissionsResult, and only request code
 * 315 is passed on, as the calendar answer. config is static, so other code can read the same
 * settings with any Context.
 */
package com.eltetix.nutrition.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Shows the web page in a WebView and hands it the native bridge as window.NativeCapabilityBridge. */
public class MainActivity extends Activity {
  /**
   * Set in onCreate before loadUrl, so calls from the loaded page reach a bridge that already
   * exists.
   */
  private NativeCapabilityBridge bridge;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    bridge = new NativeCapabilityBridge(this, webView);
    // The object given to JavaScript is Page, not the bridge itself, so the page can reach only
    // Page's @JavascriptInterface methods.
    webView.addJavascriptInterface(new Page(), "NativeCapabilityBridge");
    setContentView(webView);
    // A missing config file or "page" key gives an empty string here, not null, because config
    // falls back to an empty object and optString defaults to "".
    webView.loadUrl(config(this).optString("page"));
  }

  /** The settings in assets/config.json: the backend's url and key, and the page's address. */
  static JSONObject config(Context c) {
    // Any failure, such as a missing asset or malformed JSON, yields an empty object, so callers
    // read settings with opt* defaults and never handle an exception; try-with-resources closes
    // the stream either way.
    try (InputStream in = c.getAssets().open("config.json")) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    catch (Exception e) { return new JSONObject(); }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // 315 is the calendar prompt's code; other codes, such as 311 for BLE and 314 for health, are
    // ignored here. An empty grantResults, as from a dismissed dialog, counts as denied.
    if (requestCode == 315) bridge.onCalendarPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
  }

  /** What the page calls; each job forwards to the bridge or to the receivers that run it. */
  final class Page {
    /**
     * WebView calls these methods on its own background thread, not the UI thread. Only
     * capabilities returns a value; every other call returns void, so its outcome has to reach the
     * page by some later route.
     */
    @JavascriptInterface public String capabilities() { return bridge.capabilities(); }
    @JavascriptInterface public void request(String capability) { bridge.request(capability); }
    @JavascriptInterface public void requestHealth(String types) { bridge.requestHealth(types); }
    @JavascriptInterface public void openHealthSettings() { bridge.openHealthSettings(); }
    @JavascriptInterface public void healthRead(String type, long startMs, long endMs) { bridge.healthRead(type, startMs, endMs); }
    @JavascriptInterface public void calendarBusy(long startMs, long endMs) { bridge.calendarBusy(startMs, endMs); }
    @JavascriptInterface public void scanCode() { bridge.scanCode(); }
    @JavascriptInterface public void bleScan(int seconds) { bridge.bleScan(seconds); }
    @JavascriptInterface public void bleStop() { bridge.bleStop(); }
    @JavascriptInterface public void bleConnect(String address) { bridge.bleConnect(address); }
    @JavascriptInterface public void bleRead(String service, String characteristic) { bridge.bleRead(service, characteristic); }
    @JavascriptInterface public void bleWrite(String service, String characteristic, String base64) { bridge.bleWrite(service, characteristic, base64); }
    @JavascriptInterface public void bleSubscribe(String service, String characteristic, boolean enabled) { bridge.bleSubscribe(service, characteristic, enabled); }
    @JavascriptInterface public void bleDisconnect() { bridge.bleDisconnect(); }
    @JavascriptInterface public void scheduleNotification(String key, String title, String body, long triggerMs, long intervalMs) { bridge.scheduleNotification(key, title, body, triggerMs, intervalMs); }
    @JavascriptInterface public void scheduleActionNotification(String key, String title, String body, long triggerMs, long intervalMs, String actionId, String actionLabel) { bridge.scheduleActionNotification(key, title, body, triggerMs, intervalMs, actionId, actionLabel); }
    @JavascriptInterface public void cancelNotification(String key) { bridge.cancelNotification(key); }

    /** Stores the reminder profile where ReminderReceiver reads it and arms its alarms. */
    @JavascriptInterface public void saveReminderProfile(String profile) {
      // commit writes before returning, so the profile is in "client-reminders" before
      // scheduleWeekly reads it from that same file.
      getSharedPreferences("client-reminders", MODE_PRIVATE).edit().putString("profile", profile).commit();
      // MainActivity.this supplies the Context, because Page is an inner class and not itself a
      // Context.
      ReminderReceiver.scheduleWeekly(MainActivity.this);
    }
    @JavascriptInterface public void scheduleFast(long endMs) { ReminderReceiver.scheduleFast(MainActivity.this, endMs); }
    @JavascriptInterface public void cancelFast() { ReminderReceiver.cancelFast(MainActivity.this); }

    /** Keeps the signed-in session for HealthSyncWorker, syncs now and then every six hours (never both at once). */
    @JavascriptInterface public void setHealthSession(String session) {
      // The session is saved before any work is queued, so a worker that starts at once still
      // finds it.
      HealthSyncStore.save(MainActivity.this, session);
      WorkManager work = WorkManager.getInstance(MainActivity.this);
      // REPLACE drops a pending immediate sync and queues a fresh one, so each hand-over syncs
      // with the newest session.
      work.enqueueUniqueWork(HealthSyncWorker.NOW_NAME, ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(HealthSyncWorker.class));
      // KEEP leaves an existing periodic job and its schedule untouched, so repeated hand-overs do
      // not restart the six-hour clock; the initial delay keeps the first periodic run six hours
      // away from the immediate one.
      work.enqueueUniquePeriodicWork(HealthSyncWorker.PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(HealthSyncWorker.class, 6, TimeUnit.HOURS).setInitialDelay(6, TimeUnit.HOURS).build());
    }
  }
}
