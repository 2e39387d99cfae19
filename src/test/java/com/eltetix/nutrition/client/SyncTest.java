/*
 * Robolectric tests of the health sync that follows a session hand-over. After host.signIn against
 * BackendStandIn, host.awaitSync reports the immediate work and host.runPeriodic the periodic one,
 * while runWorker runs HealthSyncWorker directly on whatever session is stored. Checks read
 * BackendStandIn.ROWS, HealthConnectStandIn.RECORDS and the last_success and last_error keys in
 * "twj-health-sync".
 */
package com.eltetix.nutrition.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.health.connect.datatypes.ExerciseSessionRecord;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private static final long DAY = 86_400_000L;
  private Page page;

  @Before public void open() { page = Page.open(); }

  private SharedPreferences sync() { return page.activity.getSharedPreferences("twj-health-sync", Context.MODE_PRIVATE); }

  /**
   * Runs the worker once in-process, without WorkManager, and returns its Result.
   */
  private ListenableWorker.Result runWorker() throws Exception {
    return TestListenableWorkerBuilder.from(page.activity, HealthSyncWorker.class).build().startWork().get();
  }

  /**
   * How many backend rows carry this source, across all users.
   */
  private long count(String source) { return BackendStandIn.ROWS.stream().filter(r -> r.optString("source").equals(source)).count(); }

  @Test public void sessionHandOverSyncsBothWays() throws Exception {
    // Only these three permissions are granted, so the daily row is flagged partial_permissions.
    page.call("host.grantHealth(\"READ_STEPS\", \"READ_EXERCISE\", \"WRITE_EXERCISE\")");
    page.call("host.healthRecord(\"steps\", now-60000, now-30000, 4200)");
    long start = System.currentTimeMillis() - DAY;
    page.call("host.healthRecord(\"exercise\", " + start + ", " + (start + 1800000) + ", \"Morning run\", \"com.other.runner\")");
    page.call("host.signIn(\"anna@example.com\", \"secret\")");
    // A backend activity from the trainer's own source; the sync writes it into Health Connect as
    // an exercise session.
    page.call("host.backendRow({\"source\": \"train_with_john\", \"title\": \"Strength A\", \"started_at\": \"" + java.time.Instant.now().minusSeconds(7200) + "\", \"duration_seconds\": 2700, \"active_calories_kcal\": 310})");
    assertEquals("twj-health-sync-now SUCCEEDED", page.call("host.awaitSync()"));
    // The periodic work stays ENQUEUED after its run, and the counts below still show one row
    // each, so the second pass replaces rows instead of adding them.
    assertEquals("twj-health-sync-periodic ENQUEUED", page.call("host.runPeriodic()"));
    JSONObject daily = BackendStandIn.ROWS.stream().filter(r -> r.optString("source").equals("health_connect")).findFirst().get();
    assertEquals(4200, daily.getLong("steps"));
    assertTrue(daily.getJSONObject("metadata").getBoolean("partial_permissions"));
    assertEquals(BackendStandIn.ROWS.toString(), 1, count("health_connect"));
    assertEquals("Morning run", BackendStandIn.ROWS.stream().filter(r -> r.optString("source").equals("health_connect_exercise")).findFirst().get().getString("title"));
    assertEquals(1, count("health_connect_exercise"));
    assertEquals(1, HealthConnectStandIn.RECORDS.stream().filter(r -> r instanceof ExerciseSessionRecord && "Strength A".contentEquals(((ExerciseSessionRecord) r).getTitle())).count());
    assertTrue(sync().contains("last_success"));
    assertFalse(sync().contains("last_error"));
  }

  @Test public void nearExpiryRefreshesAndAFailedRefreshStopsQuietly() throws Exception {
    page.call("host.grantHealth(\"READ_STEPS\")");
    // A 60-second token is close to expiry, so the worker refreshes it and stores a new access
    // token.
    page.call("host.tokenLifetime(60)");
    String first = new JSONObject((String) page.call("host.signIn(\"anna@example.com\", \"secret\")")).getString("access_token");
    page.call("host.awaitSync()");
    assertNotEquals(first, new JSONObject(HealthSyncStore.read(page.activity)).getString("access_token"));
    assertTrue(sync().contains("last_success"));
    sync().edit().clear().commit();
    // An expired session whose refresh token BackendStandIn never issued: the refresh is refused,
    // and the worker still returns success, without last_success.
    HealthSyncStore.save(page.activity, new JSONObject().put("access_token", "x").put("refresh_token", "never-issued").put("expires_at", 1).toString());
    assertEquals(ListenableWorker.Result.success(), runWorker());
    assertFalse(sync().contains("last_success"));
  }

  @Test public void missingSessionOrPermissionsEndWithTheirError() throws Exception {
    // With no stored session the worker succeeds rather than retrying, and records the sign-in
    // error.
    assertEquals(ListenableWorker.Result.success(), runWorker());
    assertEquals("Sign in to TWJ Nutrition before syncing health data", sync().getString("last_error", ""));
    page.call("host.signIn(\"anna@example.com\", \"secret\")");
    // Signed in without any Health Connect read permission, the sync ends with the permissions
    // error.
    page.call("host.awaitSync()");
    assertEquals("No Health Connect read permissions granted", sync().getString("last_error", ""));
  }

  @Test public void daysWithoutDataAreSkippedAndRowsWrittenOnce() throws Exception {
    page.call("host.grantHealth(\"READ_STEPS\", \"WRITE_EXERCISE\")");
    // Steps exist on one day only, three days back, so only that day gives a daily row.
    long start = System.currentTimeMillis() - 3 * DAY;
    page.call("host.healthRecord(\"steps\", " + start + ", " + (start + 60000) + ", 100)");
    page.call("host.signIn(\"anna@example.com\", \"secret\")");
    // ended_at is null and there is no duration, yet the session is still written to Health
    // Connect, and only once across both runs.
    page.call("host.backendRow({\"source\": \"train_with_john\", \"title\": \"Strength A\", \"started_at\": \"" + java.time.Instant.now().minusSeconds(7200) + "\", \"ended_at\": null})");
    page.call("host.awaitSync()");
    page.call("host.runPeriodic()");
    assertEquals(BackendStandIn.ROWS.toString(), 1, count("health_connect"));
    assertEquals(1, HealthConnectStandIn.RECORDS.stream().filter(r -> r instanceof ExerciseSessionRecord).count());
  }

  @Test public void aRefusedCallAsksForARetry() throws Exception {
    page.call("host.grantHealth(\"READ_STEPS\")");
    page.call("host.healthRecord(\"steps\", now-60000, now-30000, 10)");
    // An access token that BackendStandIn never issued, with no refresh token or expiry.
    HealthSyncStore.save(page.activity, new JSONObject().put("access_token", "not-issued").toString());
    // The 401 answer makes the worker ask for a retry and record "HTTP 401" as the error.
    assertEquals(ListenableWorker.Result.retry(), runWorker());
    assertEquals("HTTP 401", sync().getString("last_error", ""));
  }
}
