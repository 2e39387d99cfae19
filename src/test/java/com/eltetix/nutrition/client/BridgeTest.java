/*
 * Robolectric tests that drive the page-facing calls through Page.call and check what reaches the
 * page. Each answer is read from RecordingWebView.drain() as a kind followed by a data object, and
 * permission prompts are read from the activity's shadow. host.* calls set up device state such as
 * health records, calendar events, peripherals and camera results, or answer the pending prompt.
 * Events left from earlier calls must be drained before the next check, because event() insists on
 * exactly one event.
 */
package com.eltetix.nutrition.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.health.connect.HealthConnectManager;
import android.provider.Settings;


import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /**
   * The peripheral's service and characteristic; the Bluetooth test reads a different
   * characteristic to get the not-found error.
   */
  private static final String SERVICE = "0000181d-0000-1000-8000-00805f9b34fb", CHAR = "00002a9d-0000-1000-8000-00805f9b34fb";
  private Page page;

  @Before public void open() { page = Page.open(); }

  /** The data of the one event the page got since the last check, after checking its kind. */
  private JSONObject event(String kind) throws Exception {
    // Draining empties the recorded events, so each check sees only what arrived since the last
    // drain.
    List<String> events = RecordingWebView.drain();
    // Any count other than one fails, with the whole event list as the message.
    assertEquals(events.toString(), 1, events.size());
    // Wrapping the event in brackets parses "kind",{...} as a two-item array: the kind first, then
    // the data.
    JSONArray parsed = new JSONArray("[" + events.get(0) + "]");
    assertEquals(kind, parsed.getString(0));
    return parsed.getJSONObject(1);
  }

  /**
   * The newest prompt recorded on the activity; host.grant or host.deny answers it.
   */
  private ShadowActivity.PermissionsRequest prompt() { return shadowOf(page.activity).getLastRequestedPermission(); }

  @Test public void capabilitiesTellWhatTheDeviceOffers() throws Exception {
    JSONObject caps = new JSONObject((String) page.call("capabilities()"));
    assertTrue(caps.getBoolean("healthConnectPlatform"));
    // Bluetooth LE is reported only once a peripheral exists, so the same call later returns true.
    assertEquals(false, caps.getBoolean("bluetoothLe"));
    page.call("host.peripheral(\"AA:BB:CC:DD:EE:FF\", \"Scale\", \"" + SERVICE + "\", \"" + CHAR + "\", \"AQI=\")");
    assertTrue(new JSONObject((String) page.call("capabilities()")).getBoolean("bluetoothLe"));
  }

  @Test public void permissionRequestsNameTheirPermissions() throws Exception {
    // The padded, upper-case " BLE " still maps to request code 311, so capability names are
    // trimmed and matched without case.
    page.call("request(\" BLE \")");
    assertEquals(311, prompt().requestCode);
    assertArrayEquals(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, prompt().requestedPermissions);
    // Each prompt is denied before the next request, so the next prompt() reads a new request.
    page.call("host.deny()");
    page.call("request(\"health\")");
    assertEquals(314, prompt().requestCode);
    assertEquals(12, prompt().requestedPermissions.length);
    page.call("host.deny()");
    // Each comma-separated name maps to one permission in order, and "bogus" is dropped without
    // failing the request.
    page.call("request(\"health_steps,bogus,write_weight\")");
    assertArrayEquals(new String[]{"android.permission.health.READ_STEPS", "android.permission.health.WRITE_WEIGHT"}, prompt().requestedPermissions);
    page.call("host.deny()");
    RecordingWebView.drain();
    // Neither name is accepted by requestHealth, so it answers with an error event instead of a
    // prompt.
    page.call("requestHealth(\"bogus,Steps\")");
    assertEquals("No supported Health Connect permission requested.", event("health").getString("error"));
  }

  @Test public void healthSettingsOpenTheManageScreenElseTheAppDetails() throws Exception {
    page.call("openHealthSettings()");
    Intent opened = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(HealthConnectManager.ACTION_MANAGE_HEALTH_PERMISSIONS, opened.getAction());
    assertEquals("com.android.healthconnect.controller", opened.getPackage());
    // With checkActivities on, starting an intent that nothing resolves fails, so the manage
    // screen now fails and the call falls back to the app-details intent registered next.
    shadowOf(page.activity.getApplication()).checkActivities(true);
    shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:com.eltetix.nutrition.client")), new android.content.pm.ResolveInfo());
    page.call("openHealthSettings()");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
  }

  @Test public void healthReadSendsTheWindowsRecords() throws Exception {
    long now = System.currentTimeMillis(), day = 86_400_000L;
    // Two step records, 6 and 8 days old; a 0, 0 window returns only the first, so the default
    // window reaches past 6 days but not 8.
    page.call("host.healthRecord(\"steps\", " + (now - 6 * day) + ", " + (now - 6 * day + 60000) + ", 500)");
    page.call("host.healthRecord(\"steps\", " + (now - 8 * day) + ", " + (now - 8 * day + 60000) + ", 900)");
    page.call("healthRead(\" Steps \", 0, 0)");
    JSONObject read = event("health");
    // The type is sent back exactly as given, padding included, although it was matched trimmed
    // and without case.
    assertEquals(" Steps ", read.getString("type"));
    assertEquals(1, read.getJSONArray("records").length());
    assertEquals(500, read.getJSONArray("records").getJSONObject(0).getLong("count"));
    // An end of 1, earlier than the start, does not limit the window: both records come back.
    page.call("healthRead(\"steps\", " + (now - 9 * day) + ", 1)");
    assertEquals(2, event("health").getJSONArray("records").length());
    page.call("host.healthRecord(\"heart_rate\", " + (now - 60000) + ", " + now + ", 72)");
    page.call("healthRead(\"heart_rate\", 0, 0)");
    assertEquals(72, event("health").getJSONArray("records").getJSONObject(0).getJSONArray("samples").getJSONObject(0).getLong("BeatsPerMinute"));
    page.call("healthRead(\"blood_sugar\", 0, 0)");
    assertEquals("Unsupported type", event("health").getString("error"));
  }

  @Test public void calendarBusyAsksThenSendsTheWindowsInstances() throws Exception {
    long now = System.currentTimeMillis(), hour = 3_600_000L;
    // Event 42 is all-day, one to two hours ahead; event 43 has zero length, three hours ahead.
    page.call("host.calendarEvent(42, " + (now + hour) + ", " + (now + 2 * hour) + ", true)");
    page.call("host.calendarEvent(43, " + (now + 3 * hour) + ", " + (now + 3 * hour) + ", false)");
    // Without calendar permission the call prompts with code 315 and sends a "requested" event,
    // and the grant then delivers the busy list.
    page.call("calendarBusy(0, 0)");
    assertEquals(315, prompt().requestCode);
    assertEquals("requested", event("calendar_busy").getString("permission"));
    page.call("host.grant()");
    JSONObject busy = event("calendar_busy");
    // Only event 42 is listed; the zero-length event 43 is left out.
    assertEquals(1, busy.getJSONArray("events").length());
    JSONObject first = busy.getJSONArray("events").getJSONObject(0);
    assertEquals("android-42-" + (now + hour), first.getString("event_key"));
    assertTrue(first.getBoolean("all_day"));
    // The default window spans 14 days plus one hour, within a second.
    assertEquals(14L * 86_400_000L + hour, busy.getLong("to_ms") - busy.getLong("from_ms"), 1000);
    // Event 42 ends exactly at the window's start and event 43 has zero length, so neither is busy
    // here.
    page.call("calendarBusy(" + (now + 2 * hour) + ", " + (now + 5 * hour) + ")");
    assertEquals(0, event("calendar_busy").getJSONArray("events").length());
  }

  @Test public void calendarDeniedSendsAnError() throws Exception {
    page.call("calendarBusy(0, 0)");
    // Drops the "requested" event, so event() sees only the error sent after the denial.
    RecordingWebView.drain();
    page.call("host.deny()");
    assertEquals("Calendar permission was not granted.", event("calendar_busy").getString("error"));
  }

  @Test public void scanCodeSendsTheCodeOrTheCancelOrTheError() throws Exception {
    // The queued code is used by the first scan only; the next scan, with nothing queued, reports
    // a cancel.
    page.call("host.camera(\"TWJ-123\", 256)");
    page.call("scanCode()");
    JSONObject code = event("code");
    assertEquals("TWJ-123", code.getString("value"));
    assertEquals(256, code.getInt("format"));
    page.call("scanCode()");
    assertTrue(event("code").getBoolean("cancelled"));
    // A camera error is reported as the error text of the next scan.
    page.call("host.cameraError(\"camera busy\")");
    page.call("scanCode()");
    assertEquals("camera busy", event("code").getString("error"));
  }

  @Test public void bluetoothFindsConnectsReadsWritesAndSubscribes() throws Exception {
    page.call("host.peripheral(\"AA:BB:CC:DD:EE:FF\", \"Scale\", \"" + SERVICE + "\", \"" + CHAR + "\", \"AQI=\")");
    // Scanning before the permission is granted only prompts; the scan after the grant finds the
    // peripheral.
    page.call("bleScan(5)");
    assertEquals("requested", event("ble").getString("permission"));
    page.call("host.grant()");
    page.call("bleScan(5)");
    List<String> scan = RecordingWebView.drain();
    assertTrue(scan.toString(), scan.get(0).contains("\"name\":\"Scale\""));
    page.call("bleConnect(\"AA:BB:CC:DD:EE:FF\")");
    List<String> connect = RecordingWebView.drain();
    // Connecting sends two events: the connection first, then the discovered services containing
    // the characteristic.
    assertTrue(connect.get(0).contains("connected"));
    assertTrue(connect.get(1).contains(CHAR));
    String c = "\"" + SERVICE + "\", \"" + CHAR + "\"";
    page.call("bleRead(" + c + ")");
    assertEquals("AQI=", event("ble_read").getString("base64"));
    page.call("bleWrite(" + c + ", \"BQY=\")");
    assertEquals(0, event("ble_write").getInt("status"));
    assertEquals("BQY=", page.call("host.peripheralWritten()"));
    // A notification sent before subscribing is not delivered; after bleSubscribe the same value
    // arrives as a "ble_value" event.
    assertEquals("notifications are off", page.call("host.peripheralNotify(\"CQo=\")"));
    page.call("bleSubscribe(" + c + ", true)");
    page.call("host.peripheralNotify(\"CQo=\")");
    assertEquals("CQo=", event("ble_value").getString("base64"));
    // A characteristic that the connected peripheral lacks gives a "ble" error event.
    page.call("bleRead(\"" + SERVICE + "\", \"00002a9e-0000-1000-8000-00805f9b34fb\")");
    assertEquals("characteristic_not_found", event("ble").getString("error"));
  }
}
