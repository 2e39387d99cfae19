// Stand-in for the web page: starts MainActivity under Robolectric (the app's host here), then reads the file named
// by -Dcalls, a line per call that the page makes on the interface, in JavaScript's form (`capabilities()`,
// `calendarBusy(0, 0)`; `now` and `now+60000` stand for the current time in ms). Lines beginning with `host.` are
// what the phone, the user or the backend do in between. It prints what each call returns and every event the page
// receives through window.nativeCapabilityEvent.
package com.eltetix.nutrition.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;


import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class Page {
  private static final Pattern NOW = Pattern.compile("\\bnow\\s*(?:([+-])\\s*(\\d+))?");
  private static final Pattern LINE = Pattern.compile("\\s*([\\w.]+)\\s*\\((.*)\\)\\s*;?\\s*");
  public Activity activity;
  public WebView webView;
  public Object bridge;
  private String user;

  /** Launches the app as its launcher would and finds the interface it hands to the page. */
  public static Page open() {
    Page page = new Page();
    android.app.Application app = RuntimeEnvironment.getApplication();
    WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    try { BackendStandIn.start(MainActivity.config(app)); } catch (Exception e) { throw new IllegalStateException(e); }
    page.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page.webView = (WebView) ((ViewGroup) page.activity.findViewById(android.R.id.content)).getChildAt(0);
    page.bridge = shadowOf(page.webView).getJavascriptInterface("NativeCapabilityBridge");
    RecordingWebView.EVENTS.clear();
    try { HealthConnectStandIn.install(page.activity.getApplication(), page.activity); } catch (Exception e) { throw new IllegalStateException(e); }
    CalendarStandIn.install();
    ScannerStandIn.inFront = null;
    return page;
  }

  /** Runs one line of a calls file, lets the main looper run, and returns what the call returned. */
  public Object call(String line) throws Exception {
    Matcher m = LINE.matcher(line);
    if (!m.matches()) throw new IllegalArgumentException("not a call: " + line);
    // Arguments are parsed as a JSON array, not evaluated as JavaScript, so only literals and the
    // now forms work; with the clock at 1000, `calendarBusy(now, now+60000)` becomes [1000, 61000]
    // before parsing.
    JSONArray args = new JSONArray("[" + withTimes(m.group(2)) + "]");
    Object out = m.group(1).startsWith("host.") ? host(m.group(1).substring(5), args) : invoke(m.group(1), args);
    idle();
    return out;
  }

  public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private Object invoke(String name, JSONArray args) throws Exception {
    for (Method method : bridge.getClass().getMethods()) {
      if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
      Object[] values = new Object[args.length()];
      Class<?>[] types = method.getParameterTypes();
      for (int i = 0; i < values.length; i++) {
        Object v = args.get(i);
        values[i] = types[i] == String.class ? (args.isNull(i) ? null : String.valueOf(v)) : types[i] == long.class ? args.getLong(i) : types[i] == int.class ? args.getInt(i) : args.getBoolean(i);
      }
      method.setAccessible(true);
      return method.invoke(bridge, values);
    }
    throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
  }

  /** What the host does between the page's calls. */
  private Object host(String name, JSONArray a) throws Exception {
    switch (name) {
      case "grant": case "deny": {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission prompt is open");
        boolean granted = name.equals("grant");
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = granted ? 0 : -1;
        if (granted) grant(request.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, answer);
        return (granted ? "granted " : "denied ") + String.join(",", request.requestedPermissions);
      }
      case "started": {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? "nothing" : started.getAction() + " " + (started.getPackage() != null ? started.getPackage() : started.getData());
      }
      case "healthRecord":
        HealthConnectStandIn.RECORDS.add(HealthConnectStandIn.record(a.getString(0), a.getLong(1), a.getLong(2), a.get(3), a.optString(4, "com.other.tracker")));
        return null;
      case "calendarEvent": CalendarStandIn.EVENTS.add(new long[]{a.getLong(0), a.getLong(1), a.getLong(2), a.optBoolean(3) ? 1 : 0}); return null;
      case "camera": if (a.length() == 0) ScannerStandIn.inFront = null; else ScannerStandIn.show(a.getString(0), a.getInt(1)); return null;
      case "cameraError": ScannerStandIn.inFront = new Exception(a.getString(0)); return null;
      case "peripheral": PeripheralStandIn.install(activity, a.getString(0), a.getString(1), a.getString(2), a.getString(3), a.getString(4)); return null;
      case "peripheralNotify": return PeripheralStandIn.notify(a.getString(0));
      case "peripheralWritten": return PeripheralStandIn.written();
      case "fireDue": case "fireAlarms": {
        // Robolectric's auto-schedule doesn't see System.currentTimeMillis, so alarms are fired here: fireDue(ms)
        // those due within ms from now (2000 when not given), fireAlarms all that are pending.
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        List<String> fired = new ArrayList<>();
        long until = System.currentTimeMillis() + a.optLong(0, 2000);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
          if (name.equals("fireDue") && alarm.triggerAtTime > until || !alarms.getScheduledAlarms().contains(alarm)) continue;
          fired.add(alarmName(alarm));
          alarms.fireAlarm(alarm);
          idle();
        }
        return fired;
      }
      case "alarms": {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms())
          out.add(alarmName(alarm) + " at " + Instant.ofEpochMilli(alarm.triggerAtTime));
        return out;
      }
      case "notifications": {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification n : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
          Notification shown = n.getNotification();
          out.add(n.getId() + " " + shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT) + (shown.actions == null ? "" : " [" + shown.actions[0].title + "]"));
        }
        return out;
      }
      case "tapAction": {
        // The user taps the button of the notification shown for this key; the receiver's network thread is awaited.
        int id = NativeNotifyReceiver.notificationId(a.getString(0));
        for (StatusBarNotification n : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
          if (n.getId() != id || n.getNotification().actions == null) continue;
          Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
          n.getNotification().actions[0].actionIntent.send();
          idle();
          for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(30000);
          idle();
          return "tapped " + n.getNotification().actions[0].title;
        }
        return "no button shown for " + a.getString(0);
      }
      case "boot": activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName())); return null;
      case "signIn": {
        // The page signs in with the backend and hands its session over.
        HttpURLConnection http = (HttpURLConnection) new URL(MainActivity.config(activity).getString("url") + "/auth/v1/token?grant_type=password").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("apikey", MainActivity.config(activity).getString("key"));
        try (OutputStream out = http.getOutputStream()) { out.write(new JSONObject().put("email", a.getString(0)).put("password", a.getString(1)).toString().getBytes(StandardCharsets.UTF_8)); }
        if (http.getResponseCode() != 200) return "sign-in refused: HTTP " + http.getResponseCode();
        String session = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        user = a.getString(0);
        invoke("setHealthSession", new JSONArray().put(session));
        return session;
      }
      case "tokenLifetime": BackendStandIn.lifetime = a.getLong(0); return null;
      case "backendRow": BackendStandIn.addRow(user, a.getJSONObject(0)); return null;
      case "grantHealth": {
        String[] names = new String[a.length()];
        for (int i = 0; i < names.length; i++) names[i] = "android.permission.health." + a.getString(i);
        grant(names);
        return null;
      }
      case "awaitSync": return awaitWork(HealthSyncWorker.NOW_NAME, -1);
      case "runPeriodic": {
        WorkInfo periodic = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(HealthSyncWorker.PERIODIC_NAME).get().get(0);
        WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(periodic.getId());
        WorkManagerTestInitHelper.getTestDriver(activity).setPeriodDelayMet(periodic.getId());
        return awaitWork(HealthSyncWorker.PERIODIC_NAME, periodic.getNextScheduleTimeMillis());
      }
      case "rows": return BackendStandIn.ROWS;
      case "healthRecords": {
        List<String> out = new ArrayList<>();
        for (android.health.connect.datatypes.Record r : HealthConnectStandIn.RECORDS)
          out.add(r.getClass().getSimpleName() + " " + HealthConnectStandIn.time(r) + " from " + r.getMetadata().getDataOrigin().getPackageName()
            + (r instanceof ExerciseSessionRecord ? " \"" + ((ExerciseSessionRecord) r).getTitle() + "\"" : r instanceof ActiveCaloriesBurnedRecord ? " " + ((ActiveCaloriesBurnedRecord) r).getEnergy().getInCalories() / 1000 + " kcal" : ""));
        return out;
      }
      case "syncState": return new JSONObject(activity.getSharedPreferences("twj-health-sync", Context.MODE_PRIVATE).getAll()).put("session", HealthSyncStore.read(activity));
      case "backendStop": BackendStandIn.stop(); return null;
      case "backendTaken": return BackendStandIn.TAKEN;
      default: throw new IllegalArgumentException("unknown host action " + name);
    }
  }

  /** Grants as the system does, also in the package's requested-permission flags that Health Connect reads. */
  public static void grant(String... permissions) {
    android.app.Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(permissions);
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    java.util.List<String> wanted = java.util.Arrays.asList(permissions);
    for (int i = 0; i < info.requestedPermissions.length; i++)
      if (wanted.contains(info.requestedPermissions[i])) info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
  }

  /** Waits until the unique work has run: finished, or enqueued again for a later time than before. */
  private String awaitWork(String name, long scheduledBefore) throws Exception {
    WorkManager work = WorkManager.getInstance(activity);
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      idle();
      WorkInfo info = work.getWorkInfosForUniqueWork(name).get().get(0);
      if (info.getState().isFinished() || info.getState() == WorkInfo.State.ENQUEUED && info.getNextScheduleTimeMillis() != scheduledBefore) return name + " " + info.getState();
    }
    throw new IllegalStateException(name + " did not finish");
  }

  private static String alarmName(ShadowAlarmManager.ScheduledAlarm alarm) {
    Intent i = shadowOf(alarm.operation).getSavedIntent();
    return i.getAction() != null ? i.getAction().replaceFirst(".*\\.", "") : "notification " + i.getStringExtra("id");
  }

  private static String withTimes(String args) {
    // Only outside string literals; every `now` in one line is the same instant.
    String[] parts = args.split("\"", -1);
    long now = System.currentTimeMillis();
    for (int i = 0; i < parts.length; i += 2) {
      StringBuilder sb = new StringBuilder();
      Matcher m = NOW.matcher(parts[i]);
      while (m.find()) m.appendReplacement(sb, String.valueOf(m.group(1) == null ? now : m.group(1).equals("+") ? now + Long.parseLong(m.group(2)) : now - Long.parseLong(m.group(2))));
      parts[i] = m.appendTail(sb).toString();
    }
    return String.join("\"", parts);
  }


  @Test public void run() throws Exception {
    Page page = open();
    System.out.println("page " + shadowOf(page.webView).getLastLoadedUrl());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank() || line.trim().startsWith("#")) continue;
      System.out.println("> " + line.trim());
      try {
        Object out = page.call(line);
        if (out != null) System.out.println("= " + out);
      } catch (Exception e) {
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
        System.out.println("! " + cause);
      }
      for (String event : RecordingWebView.drain()) System.out.println("< " + event);
    }
  }
}
