/*
 * Robolectric tests of notifications and reminder alarms. Schedule calls go through Page.call,
 * host.fireDue and host.fireAlarms run the armed alarms, and the checks read the shadow
 * AlarmManager and NotificationManager plus the "native-notify" and "client-reminders"
 * preferences. They cover repeating and one-shot notifications, action buttons whose tap posts a
 * token to BackendStandIn, weekly, meal and water reminders that re-arm, and the fast reminder.
 */
package com.eltetix.nutrition.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
  private Page page;
  private ShadowAlarmManager alarms;

  @Before public void open() {
    page = Page.open();
    alarms = shadowOf(page.activity.getSystemService(AlarmManager.class));
  }

  private Notification shown(int id) { return shadowOf(page.activity.getSystemService(NotificationManager.class)).getNotification(id); }
  /**
   * The trigger time, in UTC, of the first armed alarm with this intent action, or null when none
   * is armed, which lets tests check that an alarm is gone.
   */
  private ZonedDateTime armed(String action) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return Instant.ofEpochMilli(alarm.triggerAtTime).atZone(ZoneId.of("UTC"));
    return null;
  }
  /**
   * The stored entry for a notification key; null once the key is cancelled or finished.
   */
  private String entry(String key) { return page.activity.getSharedPreferences("native-notify", Context.MODE_PRIVATE).getString(key, null); }

  @Test public void notificationShowsWhenDueRepeatsAndCancels() throws Exception {
    // The interval of 5 gives a next alarm 15 minutes after now, so a short interval is raised to
    // 15 minutes.
    page.call("scheduleNotification(\"water\", \"Water\", \"Drink\", now-5000, 5)");
    assertEquals(List.of("notification water"), page.call("host.fireDue()"));
    assertEquals("Water", shown(NativeNotifyReceiver.notificationId("water")).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(15 * 60000L, alarms.getScheduledAlarms().get(0).triggerAtTime - System.currentTimeMillis(), 2000);
    // Cancelling removes the alarm, the stored entry and the posted notification.
    page.call("cancelNotification(\"water\")");
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(null, entry("water"));
    assertEquals(null, shown(NativeNotifyReceiver.notificationId("water")));
    // Trigger 0 with a negative interval fires once and is then forgotten: nothing stays stored or
    // armed.
    page.call("scheduleNotification(\"once\", \"Once\", \"Now\", 0, -3)");
    page.call("host.fireDue()");
    assertEquals(null, entry("once"));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void actionTapPostsTheTokenAndRetriesWhenRefused() throws Exception {
    page.call("scheduleActionNotification(\"med\", \"Vitamin D\", \"Take one\", now, 0, \"tok-1\", \"Taken\")");
    page.call("host.fireDue()");
    assertEquals("Taken", shown(NativeNotifyReceiver.notificationId("med")).actions[0].title.toString());
    // The tap posts token tok-1; BackendStandIn records it and the entry is removed.
    assertEquals("tapped Taken", page.call("host.tapAction(\"med\")"));
    assertTrue(BackendStandIn.TAKEN.contains("tok-1"));
    assertEquals(null, entry("med"));
    // The same token again: BackendStandIn answers ok false because tok-1 is already recorded, so
    // the entry is kept with a retry.
    page.call("scheduleActionNotification(\"med\", \"Vitamin D\", \"Take one\", now, 0, \"tok-1\", \"Taken\")");
    page.call("host.fireDue()");
    page.call("host.tapAction(\"med\")");
    assertTrue(entry("med").contains("retry"));
    // The retry reposts the notification with text saying the mark did not go through yet.
    page.call("host.fireDue()");
    assertTrue(shown(NativeNotifyReceiver.notificationId("med")).extras.getString(Notification.EXTRA_TEXT).startsWith("Couldn’t mark taken yet"));
  }

  @Test public void actionTapWithTheBackendDownIsRetried() throws Exception {
    page.call("scheduleActionNotification(\"med\", \"Iron\", \"Take one\", now, 0, \"tok-2\", \"Taken\")");
    page.call("host.fireDue()");
    // With the backend down the tap fails, the token is not recorded and one alarm stays armed for
    // the retry.
    page.call("host.backendStop()");
    page.call("host.tapAction(\"med\")");
    assertFalse(BackendStandIn.TAKEN.contains("tok-2"));
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test public void notificationIdsStayInTheirRange() {
    // Long, numeric, negative, empty and short keys all map into 12000 to 61999.
    for (String id : new String[]{"polygenelubricants", "7", "-7", "", "med"}) {
      int n = NativeNotifyReceiver.notificationId(id);
      assertTrue(id, n >= 12000 && n <= 61999);
    }
  }

  @Test public void reminderProfileArmsWeeklyAndDailyAlarmsThatFireAndReArm() throws Exception {
    // Day 0 arms the weekly alarm on a Sunday at 08:30 UTC within the next week, and the meal
    // alarm at 12:00 within a day: two alarms in total.
    page.call("saveReminderProfile(\"{\\\"enabled\\\":true,\\\"day\\\":0,\\\"time\\\":\\\"08:30\\\",\\\"timezone\\\":\\\"UTC\\\",\\\"meal_enabled\\\":true,\\\"meal_time\\\":\\\"12:00\\\"}\")");
    assertEquals(2, alarms.getScheduledAlarms().size());
    ZonedDateTime weekly = armed(ReminderReceiver.WEEKLY);
    assertEquals(DayOfWeek.SUNDAY, weekly.getDayOfWeek());
    assertEquals(8 * 60 + 30, weekly.getHour() * 60 + weekly.getMinute());
    assertTrue(weekly.isAfter(ZonedDateTime.now(ZoneId.of("UTC"))) && weekly.isBefore(ZonedDateTime.now(ZoneId.of("UTC")).plusWeeks(1)));
    ZonedDateTime meal = armed(ReminderReceiver.MEAL);
    assertEquals(12, meal.getHour());
    assertTrue(meal.isBefore(ZonedDateTime.now(ZoneId.of("UTC")).plusDays(1)));
    // Weekly posts under id 7201 and meal under 7203. Each fire re-arms at the next occurrence
    // after now, which stays the same instant when an alarm fires early.
    page.call("host.fireAlarms()");
    assertEquals("Weekly check-in", shown(7201).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(R.drawable.ic_twj, shown(7201).getSmallIcon().getResId());
    assertEquals(weekly, armed(ReminderReceiver.WEEKLY));
    assertEquals(meal, armed(ReminderReceiver.MEAL));
    page.call("host.fireAlarms()");
    assertEquals(meal, armed(ReminderReceiver.MEAL));
    assertEquals("Meal time", shown(7203).extras.getString(Notification.EXTRA_TITLE));
    // Disabling both reminders removes their alarms.
    page.call("saveReminderProfile(\"{\\\"enabled\\\":false,\\\"meal_enabled\\\":false}\")");
    assertEquals(null, armed(ReminderReceiver.MEAL));
    // Written directly, with no day or timezone and a bad time; after host.boot the weekly alarm
    // lands on the same Sunday 08:30 UTC instant, and a water alarm joins it.
    page.activity.getSharedPreferences("client-reminders", Context.MODE_PRIVATE).edit().putString("profile", "{\"enabled\":true,\"time\":\"bad\",\"water_enabled\":true}").commit();
    page.call("host.boot()");
    assertEquals(weekly, armed(ReminderReceiver.WEEKLY));
    assertEquals(2, alarms.getScheduledAlarms().size());
    assertEquals(13, armed(ReminderReceiver.WATER).withZoneSameInstant(ZoneId.of("Europe/Stockholm")).getHour());
  }

  @Test public void fastReminderFiresOnceAndCancels() throws Exception {
    // Cancelling right after scheduling leaves no alarm armed.
    page.call("scheduleFast(now+60000)");
    page.call("cancelFast()");
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    page.call("scheduleFast(now)");
    // The fast reminder posts under 7202, once, and is not re-armed.
    assertEquals(List.of("FAST"), page.call("host.fireDue()"));
    assertEquals("Fast complete", shown(7202).extras.getString(Notification.EXTRA_TITLE));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
