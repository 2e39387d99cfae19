/*
 * Connects a WebView page to native Android features: it reports a capability map, asks for
 * runtime permissions, reads Health Connect records and calendar busy times, runs a code scanner,
 * drives Bluetooth LE scanning and GATT reads, writes and subscriptions, and hands notification
 * scheduling to NativeNotifyReceiver. Results come back asynchronously through event(), which
 * calls the page's window.nativeCapabilityEvent(kind, data) on the UI thread. Three pieces of
 * state are shared between calls: the pending calendar window, the active scan callback and the
 * single GATT connection. bleConnect must succeed and services must be discovered before bleRead,
 * bleWrite or bleSubscribe can find a characteristic, and the calendar permission result must be
 * passed to onCalendarPermissionResult.
 */
package com.eltetix.nutrition.client;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.Record;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one activity and its WebView; it is not synchronized, and its BLE and
 * calendar fields assume calls arrive one at a time.
 */
final class NativeCapabilityBridge {
    /**
     * Used for permission checks and requests, system services, content queries and UI-thread
     * posting.
     */
    private final Activity activity;
    /**
     * The only destination for results; every outcome is delivered by running JavaScript in it.
     */
    private final WebView webView;

    NativeCapabilityBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Of the eleven flags, only bluetoothLe and healthConnectPlatform are probed at runtime; the
     * rest are fixed. The && on the Health Connect flag short-circuits, so the manager is never
     * looked up below Android 14. If building the JSON throws, the page gets "{}".
     */
    String capabilities() {
        try {
            JSONObject out = new JSONObject();
            out.put("liveRuntime", true);
            out.put("codeScanner", true);
            out.put("scheduledNotifications", true);
            out.put("actionNotifications", true);
            out.put("nativeCalendar", true);
            out.put("bluetoothLe", activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
            out.put("healthConnectPlatform", Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity.getSystemService(HealthConnectManager.class) != null);
            out.put("activityRecognition", true);
            out.put("bodySensors", true);
            out.put("nativeVersionCode", 17);
            return out.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Names are matched after trimming and lowercasing, so " BLE " counts as "ble"; a null or
     * unknown name does nothing and sends no event. Each permission group uses its own request
     * code (310 to 314, and 315 inside calendarBusy), so the activity can tell the results apart.
     */
    void request(String capability) {
        if (capability == null) return;
        capability = capability.trim().toLowerCase(Locale.ROOT);
        // Below Android 13 "notifications" matches no later branch either, so no request is made.
        if ("notifications".equals(capability) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 310);
        } else if ("ble".equals(capability) || "bluetooth".equals(capability)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 311);
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 311);
            }
        } else if ("activity".equals(capability)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 312);
            }
        } else if ("calendar".equals(capability)) {
            // Calendar goes straight to a busy-time read over now minus 1 hour (3,600,000 ms) to
            // now plus 14 days (14 × 86,400,000 ms); calendarBusy asks for permission itself if
            // needed.
            calendarBusy(System.currentTimeMillis() - 3_600_000L, System.currentTimeMillis() + 14L * 86_400_000L);
        } else if ("body_sensors".equals(capability)) {
            activity.requestPermissions(new String[]{Manifest.permission.BODY_SENSORS}, 313);
        } else if (capability.startsWith("health")) {
            // Strips the six letters of "health" and one leading underscore: "health_steps,weight"
            // becomes "steps,weight", and plain "health" becomes "", which requestHealth expands
            // to its default list.
            requestHealth(capability.substring(6).replaceFirst("^_", ""));
        }
    }

    /**
     * Matches a token exactly against the Health Connect permission names; an unknown token gives
     * null and is dropped by the caller. The write, history and background tokens have no record
     * class in healthClass, so they can be requested but not read.
     */
    private String healthPermission(String type) {
        switch (type) {
            case "steps":
                return "android.permission.health.READ_STEPS";
            case "weight":
                return "android.permission.health.READ_WEIGHT";
            case "sleep":
                return "android.permission.health.READ_SLEEP";
            case "heart_rate":
                return "android.permission.health.READ_HEART_RATE";
            case "active_calories":
                return "android.permission.health.READ_ACTIVE_CALORIES_BURNED";
            case "total_calories":
                return "android.permission.health.READ_TOTAL_CALORIES_BURNED";
            case "basal_metabolic_rate":
                return "android.permission.health.READ_BASAL_METABOLIC_RATE";
            case "distance":
                return "android.permission.health.READ_DISTANCE";
            case "exercise":
                return "android.permission.health.READ_EXERCISE";
            case "nutrition":
                return "android.permission.health.READ_NUTRITION";
            case "hydration":
                return "android.permission.health.READ_HYDRATION";
            case "body_fat":
                return "android.permission.health.READ_BODY_FAT";
            case "height":
                return "android.permission.health.READ_HEIGHT";
            case "write_weight":
                return "android.permission.health.WRITE_WEIGHT";
            case "write_hydration":
                return "android.permission.health.WRITE_HYDRATION";
            case "write_nutrition":
                return "android.permission.health.WRITE_NUTRITION";
            case "history":
                return "android.permission.health.READ_HEALTH_DATA_HISTORY";
            case "background":
                return "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
            default:
                return null;
        }
    }

    /**
     * Requires Android 14; below that the page gets an error event instead of a prompt. Unknown
     * tokens are skipped silently and duplicates are not removed, so "steps,steps" asks for the
     * same permission twice.
     */
    void requestHealth(String types) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            event("health", obj("error", "Health Connect platform access requires Android 14+ on this bridge."));
            return;
        }
        List<String> permissions = new ArrayList<>();
        // The default covers twelve read types; basal_metabolic_rate, the write types, history and
        // background are only requested when named.
        if (types == null || types.isBlank()) types = "steps,weight,sleep,heart_rate,active_calories,total_calories,distance,exercise,nutrition,hydration,body_fat,height";
        for (String item : types.split(",")) {
            String permission = healthPermission(item.trim());
            if (permission != null) permissions.add(permission);
        }
        if (permissions.isEmpty()) {
            event("health", obj("error", "No supported Health Connect permission requested."));
            return;
        }
        // Every listed permission goes into one system prompt under request code 314; this method
        // sends no event on success.
        activity.requestPermissions(permissions.toArray(new String[0]), 314);
    }

    /**
     * Tries the Health Connect permission screen first, then the app's own details screen. If both
     * fail, the error reported is the first failure's message, not the second's.
     */
    void openHealthSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            event("health", obj("error", "Health Connect settings require Android 14+."));
            return;
        }
        try {
            Intent intent = new Intent(HealthConnectManager.ACTION_MANAGE_HEALTH_PERMISSIONS);
            intent.setPackage("com.android.healthconnect.controller");
            activity.startActivity(intent);
        } catch (Exception error) {
            // Fall back to the app's details settings screen.
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
                event("health", obj("error", error.getMessage()));
            }
        }
    }

    /**
     * Defaults: a start at or below zero becomes now minus 7 days, and an end not later than the
     * resolved start becomes now; (0, 0) reads the last seven days. Each call reads one page of at
     * most 500 records and includes the response's next page token in the event. The record class
     * is loaded by name, so an unmapped type or a missing class ends in an error event.
     */
    void healthRead(String type, long startMs, long endMs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            event("health", obj("error", "Health Connect read requires Android 14+."));
            return;
        }
        try {
            HealthConnectManager manager = activity.getSystemService(HealthConnectManager.class);
            if (manager == null) throw new Exception("Health Connect unavailable");
            String className = healthClass(type);
            if (className == null) throw new Exception("Unsupported type");
            // A raw Class is used because the record type is known only at runtime; the typed
            // builder below accepts it unchecked.
            Class recordClass = Class.forName("android.health.connect.datatypes." + className);
            Instant start = Instant.ofEpochMilli(startMs > 0 ? startMs : System.currentTimeMillis() - 7L * 86_400_000L);
            Instant end = Instant.ofEpochMilli(endMs > start.toEpochMilli() ? endMs : System.currentTimeMillis());
            TimeInstantRangeFilter range = new TimeInstantRangeFilter.Builder().setStartTime(start).setEndTime(end).build();
            ReadRecordsRequestUsingFilters<Record> request = new ReadRecordsRequestUsingFilters.Builder<>(recordClass)
                .setTimeRangeFilter(range).setPageSize(500).build();
            // Callbacks run on the main executor. Both synchronous failures and onError produce
            // {"error": ...}; String.valueOf turns a null message into "null", because putting a
            // null value would leave the object empty.
            manager.readRecords(request, activity.getMainExecutor(), new OutcomeReceiver<ReadRecordsResponse<Record>, HealthConnectException>() {
                @Override public void onResult(ReadRecordsResponse<Record> page) {
                    try {
                        JSONArray records = new JSONArray();
                        for (Record record : page.getRecords()) records.put(recordJson(record));
                        JSONObject out = new JSONObject().put("type", type).put("records", records).put("nextPageToken", page.getNextPageToken());
                        event("health", out);
                    } catch (Exception error) { event("health", obj("error", error.getMessage())); }
                }
                @Override public void onError(HealthConnectException error) { event("health", obj("error", String.valueOf(error.getMessage()))); }
            });
        } catch (Exception error) { event("health", obj("error", String.valueOf(error.getMessage()))); }
    }

    /**
     * Normalizes case and whitespace itself, unlike healthPermission, and maps thirteen read types
     * to platform record class names.
     */
    private String healthClass(String type) {
        if (type == null) return null;
        switch (type.trim().toLowerCase(Locale.ROOT)) {
            case "steps": return "StepsRecord";
            case "weight": return "WeightRecord";
            case "sleep": return "SleepSessionRecord";
            case "heart_rate": return "HeartRateRecord";
            case "active_calories": return "ActiveCaloriesBurnedRecord";
            case "total_calories": return "TotalCaloriesBurnedRecord";
            case "basal_metabolic_rate": return "BasalMetabolicRateRecord";
            case "distance": return "DistanceRecord";
            case "exercise": return "ExerciseSessionRecord";
            case "nutrition": return "NutritionRecord";
            case "hydration": return "HydrationRecord";
            case "body_fat": return "BodyFatRecord";
            case "height": return "HeightRecord";
            default: return null;
        }
    }

    /**
     * Turns a record into JSON by reflection over its public no-argument getX and isX methods,
     * skipping those declared by Object. The prefix is removed and the first letter lowercased, so
     * getStartTime becomes "startTime"; a method named just "get" or "is" leaves an empty key and
     * is skipped. A getter that throws is left out instead of failing the whole record.
     */
    private JSONObject recordJson(Object record) throws Exception {
        JSONObject out = new JSONObject();
        out.put("_type", record.getClass().getSimpleName());
        for (java.lang.reflect.Method m : record.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
            String name = m.getName();
            if ((!name.startsWith("get") && !name.startsWith("is")) || "getClass".equals(name)) continue;
            String key = name.substring(name.startsWith("get") ? 3 : 2);
            if (key.isEmpty()) continue;
            key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
            try { out.put(key, valueJson(m.invoke(record), 1)); } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * depth bounds the recursion: record fields enter at 1, collections expand only at depth 1,
     * and objects expand into their getters only below depth 3. Nested keys keep their capital
     * letter, so an object with getAmount() becomes {"Amount": ...}, unlike the lowercased
     * top-level keys. Anything past the limits, or an object with no readable getters, becomes its
     * toString text.
     */
    private Object valueJson(Object value, int depth) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Number || value instanceof Boolean || value instanceof String) return value;
        // Instant and ZoneOffset are sent as their ISO-8601 text instead of being taken apart by
        // getters.
        if (value instanceof Instant || value instanceof ZoneOffset) return value.toString();
        if (value instanceof Collection && depth < 2) {
            JSONArray arr = new JSONArray();
            for (Object item : (Collection<?>) value) arr.put(valueJson(item, depth + 1));
            return arr;
        }
        if (depth < 3) {
            JSONObject nested = new JSONObject();
            for (java.lang.reflect.Method m : value.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getName().startsWith("get") && m.getDeclaringClass() != Object.class) {
                    try { nested.put(m.getName().substring(3), valueJson(m.invoke(value), depth + 1)); } catch (Throwable ignored) {}
                }
            }
            if (nested.length() > 0) return nested;
        }
        return String.valueOf(value);
    }

    /**
     * Holds the requested window across the permission prompt so that onCalendarPermissionResult
     * reads the same range; each calendarBusy call overwrites it.
     */
    private long pendingCalendarFrom = 0L, pendingCalendarTo = 0L;

    /**
     * A start at or below zero becomes now minus 1 hour, and an end not after the start becomes
     * now plus 14 days; (0, 0) gives that default window. Without READ_CALENDAR it asks under code
     * 315, sends {"permission":"requested"} and stops, and the read happens later in
     * onCalendarPermissionResult.
     */
    void calendarBusy(long windowStartMs, long windowEndMs) {
        if (windowStartMs <= 0) windowStartMs = System.currentTimeMillis() - 3_600_000L;
        pendingCalendarFrom = windowStartMs;
        pendingCalendarTo = windowEndMs > windowStartMs ? windowEndMs : System.currentTimeMillis() + 14L * 86_400_000L;
        if (activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 315);
            event("calendar_busy", obj("permission", "requested"));
            return;
        }
        readCalendarBusy(pendingCalendarFrom, pendingCalendarTo);
    }

    // Handles the outcome of the calendar permission request (code 315).
    void onCalendarPermissionResult(boolean granted) {
        if (!granted) { event("calendar_busy", obj("error", "Calendar permission was not granted.")); return; }
        // Uses the window saved by the latest calendarBusy call; both bounds are zero if it was
        // never called.
        readCalendarBusy(pendingCalendarFrom, pendingCalendarTo);
    }

    /**
     * The Instances URI takes the window as two appended path values, begin then end, and returns
     * expanded occurrences, so one recurring event can yield many rows. Rows come sorted by begin.
     * Each sent item has only a key, start, end and an all-day flag. A null cursor still sends an
     * empty list together with the window.
     */
    private void readCalendarBusy(long windowStartMs, long windowEndMs) {
        try {
            Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(uri, windowStartMs);
            ContentUris.appendId(uri, windowEndMs);
            String[] proj = { CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY };
            JSONArray events = new JSONArray();
            // No selection: instances from every calendar are read.
            try (Cursor cursor = activity.getContentResolver().query(uri.build(), proj, null, null, CalendarContract.Instances.BEGIN + " ASC")) {
                if (cursor != null) {
                    int idxId = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
                    int idxBegin = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
                    int idxEnd = cursor.getColumnIndex(CalendarContract.Instances.END);
                    int idxAll = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
                    int count = 0;
                    // The cap counts only kept rows, so at most 500 items are sent no matter how
                    // many zero-length rows are skipped.
                    while (cursor.moveToNext() && count < 500) {
                        long begin = cursor.getLong(idxBegin), end = cursor.getLong(idxEnd);
                        // Rows whose end is not after their begin have no busy span and are
                        // dropped.
                        if (end <= begin) continue;
                        long id = idxId >= 0 ? cursor.getLong(idxId) : 0L;
                        boolean allDay = idxAll >= 0 && cursor.getInt(idxAll) != 0;
                        JSONObject ev = new JSONObject();
                        // Pairing the event id with the occurrence begin keeps recurring
                        // occurrences apart: id 42 beginning at 5000 gives "android-42-5000". A
                        // missing id column gives id 0.
                        ev.put("event_key", "android-" + id + "-" + begin);
                        ev.put("start_at", Instant.ofEpochMilli(begin).toString());
                        ev.put("end_at", Instant.ofEpochMilli(end).toString());
                        ev.put("all_day", allDay);
                        events.put(ev); count++;
                    }
                }
            }
            event("calendar_busy", new JSONObject().put("events", events).put("from_ms", windowStartMs).put("to_ms", windowEndMs));
        } catch (Exception error) { event("calendar_busy", obj("error", String.valueOf(error.getMessage()))); }
    }

    /**
     * Runs on the UI thread because the scanner shows its own screen. Success, cancel and failure
     * each send one "code" event; the format is the library's integer constant. If filling the
     * success object throws, whatever was already put is still sent.
     */
    void scanCode() {
        activity.runOnUiThread(() -> {
            try {
                GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder().enableAutoZoom().build();
                GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
                scanner.startScan().addOnSuccessListener(barcode -> {
                    JSONObject out = new JSONObject();
                    try { out.put("value", barcode.getRawValue()); out.put("format", barcode.getFormat()); } catch (Exception ignored) {}
                    event("code", out);
                }).addOnCanceledListener(() -> event("code", obj("cancelled", true)))
                    .addOnFailureListener(error -> event("code", obj("error", String.valueOf(error.getMessage()))));
            } catch (Exception error) { event("code", obj("error", String.valueOf(error.getMessage()))); }
        });
    }

    /**
     * The callback of the running scan, or null when none runs; bleScan and its timer compare
     * against it to know whether a scan is still current.
     */
    private android.bluetooth.le.ScanCallback scanCb;
    /**
     * The single GATT client; bleConnect replaces it and the read, write and subscribe calls look
     * up characteristics through it.
     */
    private android.bluetooth.BluetoothGatt gatt;

    /**
     * Without the scan permission for this Android version it starts the request through
     * request("ble"), sends {"permission":"requested"} and returns, so the page must call again
     * after the grant. Every scan result sends one "ble_device" event, with no filtering of
     * repeated devices.
     */
    void bleScan(int seconds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            request("ble"); event("ble", obj("permission", "requested")); return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            request("ble"); event("ble", obj("permission", "requested")); return;
        }
        android.bluetooth.BluetoothManager manager = activity.getSystemService(android.bluetooth.BluetoothManager.class);
        android.bluetooth.BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) { event("ble", obj("error", "Bluetooth unavailable or disabled")); return; }
        android.bluetooth.le.BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { event("ble", obj("error", "BLE scanner unavailable")); return; }
        // Stopping the previous callback first keeps only one scan registered with the scanner.
        if (scanCb != null) try { scanner.stopScan(scanCb); } catch (Exception ignored) {}
        scanCb = new android.bluetooth.le.ScanCallback() {
            @Override public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                android.bluetooth.BluetoothDevice device = result.getDevice();
                JSONObject item = new JSONObject();
                try {
                    item.put("address", device.getAddress());
                    // On Android 12 and later a device name needs BLUETOOTH_CONNECT, so without it
                    // the name is sent as null.
                    item.put("name", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ? JSONObject.NULL : device.getName());
                    item.put("rssi", result.getRssi());
                } catch (Exception ignored) {}
                event("ble_device", item);
            }
            @Override public void onScanFailed(int errorCode) { event("ble", obj("error", "scan_failed_" + errorCode)); }
        };
        scanner.startScan(scanCb);
        event("ble", obj("scan", "started"));
        // Scan duration is clamped to 2..30 seconds. The timer stops only the scan it started.
        final android.bluetooth.le.ScanCallback started = scanCb;
        // Examples: seconds = 0 waits 2000 ms, 10 waits 10000 ms, 45 waits 30000 ms.
        activity.getMainExecutor().execute(() -> new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> { if (scanCb == started) bleStop(); }, Math.max(2, Math.min(seconds, 30)) * 1000L));
    }

    /**
     * Stops the scanner only when an adapter, scanner and callback exist and, on Android 12 and
     * later, BLUETOOTH_SCAN is granted; any failure is ignored. It always clears scanCb and sends
     * "stopped", even when no scan was running, which also disarms a pending timer.
     */
    void bleStop() {
        try { android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) activity.getSystemService(Activity.BLUETOOTH_SERVICE)).getAdapter(); if (adapter != null && adapter.getBluetoothLeScanner() != null && scanCb != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) adapter.getBluetoothLeScanner().stopScan(scanCb); } catch (Exception ignored) {}
        scanCb = null; event("ble", obj("scan", "stopped"));
    }

    /**
     * Without BLUETOOTH_CONNECT on Android 12 and later it asks for permission and returns without
     * an event. An invalid address makes getRemoteDevice throw, which is reported as an error
     * event. Any previous connection is closed first so only one client stays open.
     */
    void bleConnect(String address) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { request("ble"); return; }
        try { android.bluetooth.BluetoothDevice device = ((android.bluetooth.BluetoothManager) activity.getSystemService(Activity.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address); if (gatt != null) try { gatt.close(); } catch (Exception ignored) {}
            gatt = device.connectGatt(activity, false, new android.bluetooth.BluetoothGattCallback() {
                // Every state other than connected, including intermediate ones, is reported as
                // "disconnected". Service discovery starts only on a successful connect, and the
                // later lookups depend on it.
                @Override public void onConnectionStateChange(android.bluetooth.BluetoothGatt g, int status, int newState) { event("ble", obj("connection", newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED ? "connected" : "disconnected")); if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED && status == android.bluetooth.BluetoothGatt.GATT_SUCCESS) g.discoverServices(); }
                // Sends each discovered service with its characteristics' UUIDs and property
                // bitmasks; the discovery status is not checked, and a service that fails to
                // serialize is left out.
                @Override public void onServicesDiscovered(android.bluetooth.BluetoothGatt g, int status) { JSONArray services = new JSONArray(); for (android.bluetooth.BluetoothGattService service : g.getServices()) { JSONObject item = new JSONObject(); JSONArray chars = new JSONArray(); try { item.put("uuid", service.getUuid().toString()); for (android.bluetooth.BluetoothGattCharacteristic c : service.getCharacteristics()) chars.put(new JSONObject().put("uuid", c.getUuid().toString()).put("properties", c.getProperties())); item.put("characteristics", chars); services.put(item); } catch (Exception ignored) {} } try { event("ble_services", new JSONObject().put("services", services)); } catch (Exception ignored) {} }
                @Override public void onCharacteristicRead(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattCharacteristic c, int status) { emitChar("ble_read", c, status); }
                // This callback carries no status, so GATT_SUCCESS is sent.
                @Override public void onCharacteristicChanged(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattCharacteristic c) { emitChar("ble_value", c, android.bluetooth.BluetoothGatt.GATT_SUCCESS); }
                @Override public void onCharacteristicWrite(android.bluetooth.BluetoothGatt g, android.bluetooth.BluetoothGattCharacteristic c, int status) { emitChar("ble_write", c, status); }
                // Read, notification and write results share this shape; the value is the
                // characteristic's current cached bytes as single-line Base64, and status is
                // passed through unchanged.
                private void emitChar(String type, android.bluetooth.BluetoothGattCharacteristic c, int status) { JSONObject item = new JSONObject(); try { item.put("uuid", c.getUuid().toString()).put("status", status).put("base64", Base64.encodeToString(c.getValue(), Base64.NO_WRAP)); } catch (Exception ignored) {} event(type, item); }
            });
        } catch (Exception error) { event("ble", obj("error", String.valueOf(error.getMessage()))); }
    }

    /**
     * Returns null when there is no connection, when the service or characteristic is not among
     * those discovered, or when either UUID string is malformed, since UUID.fromString's exception
     * is caught.
     */
    private android.bluetooth.BluetoothGattCharacteristic characteristic(String service, String charUuid) {
        try { if (gatt == null) return null; android.bluetooth.BluetoothGattService s = gatt.getService(UUID.fromString(service)); return s == null ? null : s.getCharacteristic(UUID.fromString(charUuid)); } catch (Exception ignored) { return null; }
    }

    /**
     * The value arrives later as a "ble_read" event; a lookup failure sends
     * "characteristic_not_found" right away.
     */
    void bleRead(String service, String charUuid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { request("ble"); return; }
        android.bluetooth.BluetoothGattCharacteristic c = characteristic(service, charUuid); if (c == null || gatt == null) { event("ble", obj("error", "characteristic_not_found")); return; } gatt.readCharacteristic(c);
    }

    void bleWrite(String service, String charUuid, String base64) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { request("ble"); return; }
        // Base64.DEFAULT decoding accepts line breaks; bad input throws and is reported with its
        // message. The value is set on the characteristic before the write, and the outcome
        // arrives as "ble_write".
        try { android.bluetooth.BluetoothGattCharacteristic c = characteristic(service, charUuid); if (c == null || gatt == null) throw new Exception("characteristic_not_found"); c.setValue(Base64.decode(base64, Base64.DEFAULT)); gatt.writeCharacteristic(c); } catch (Exception error) { event("ble", obj("error", String.valueOf(error.getMessage()))); }
    }

    // 00002902-... is the Client Characteristic Configuration descriptor.
    void bleSubscribe(String service, String charUuid, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { request("ble"); return; }
        // Enabling the notification locally only routes incoming values to
        // onCharacteristicChanged; writing the descriptor is what asks the device to send them. If
        // the characteristic has no such descriptor, only the local flag changes. Values then
        // arrive as "ble_value" events.
        try { android.bluetooth.BluetoothGattCharacteristic c = characteristic(service, charUuid); if (c == null || gatt == null) throw new Exception("characteristic_not_found"); gatt.setCharacteristicNotification(c, enabled); android.bluetooth.BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); if (d != null) { d.setValue(enabled ? android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : android.bluetooth.BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE); gatt.writeDescriptor(d); } } catch (Exception error) { event("ble", obj("error", String.valueOf(error.getMessage()))); }
    }

    /**
     * Disconnects and then closes the client, ignoring failures; no event is sent, and clearing
     * gatt makes later characteristic lookups return null.
     */
    void bleDisconnect() { try { if (gatt != null) { gatt.disconnect(); gatt.close(); } } catch (Exception ignored) {} gatt = null; }

    /**
     * Forwards the arguments unchanged; the timing rules belong to NativeNotifyReceiver.
     */
    void scheduleNotification(String key, String title, String body, long triggerMs, long intervalMs) {
        NativeNotifyReceiver.schedule(activity, key, title, body, triggerMs, intervalMs);
    }

    void scheduleActionNotification(String key, String title, String body, long triggerMs, long intervalMs, String actionId, String actionLabel) {
        // The label is passed before the id, the reverse of this method's own parameter order.
        NativeNotifyReceiver.scheduleAction(activity, key, title, body, triggerMs, intervalMs, actionLabel, actionId);
    }

    void cancelNotification(String key) { NativeNotifyReceiver.cancel(activity, key); }

    /**
     * Builds a one-entry object; org.json drops a null value, leaving an empty object, and if put
     * throws, an empty object is returned too.
     */
    private JSONObject obj(String key, Object value) { try { return new JSONObject().put(key, value); } catch (Exception e) { return new JSONObject(); } }
    /**
     * Every result passes through here. The call is posted to the UI thread because WebView
     * methods must run there. JSONObject.quote makes kind a valid string literal, and the JSON
     * text is valid JavaScript, so event("ble", {"scan":"started"}) runs
     * window.nativeCapabilityEvent&&nativeCapabilityEvent("ble",{"scan":"started"}). The && guard
     * skips the call when the page defines no handler.
     */
    private void event(String kind, JSONObject data) { activity.runOnUiThread(() -> webView.evaluateJavascript("window.nativeCapabilityEvent&&nativeCapabilityEvent(" + JSONObject.quote(kind) + "," + data.toString() + ")", null)); }
}
