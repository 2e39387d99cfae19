/*
 * Posts localized weekly, meal, water and fasting notifications from alarms and re-arms the
 * recurring ones. The weekly, meal and water alarms each schedule their next occurrence after
 * firing, while the fasting alarm is one-shot and is set through scheduleFast. A profile JSON in
 * the "client-reminders" preferences supplies the enabled flags, day, times and timezone. Each
 * action has a fixed request code, 7201 to 7204, matching its notification id. pending rebuilds an
 * identical PendingIntent for that code, so setting again replaces the alarm and cancel finds it.
 */
package com.eltetix.nutrition.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
  static final String MEAL="com.eltetix.nutrition.client.MEAL", WATER="com.eltetix.nutrition.client.WATER", WEEKLY="com.eltetix.nutrition.client.WEEKLY", FAST="com.eltetix.nutrition.client.FAST";
  @Override public void onReceive(Context c, Intent i){String action=i.getAction();
    if(FAST.equals(action)){Updater.notify(c,UiLocale.t(c,"fast_title"),UiLocale.t(c,"fast_body"),7202);return;}
    // scheduleWeekly also re-arms the meal and water alarms.
    if(WEEKLY.equals(action)){Updater.notify(c,UiLocale.t(c,"weekly_title"),UiLocale.t(c,"weekly_body"),7201);scheduleWeekly(c);return;}
    if(MEAL.equals(action)){Updater.notify(c,UiLocale.t(c,"meal_title"),UiLocale.t(c,"meal_body"),7203);scheduleDaily(c,MEAL,7203,"meal_enabled","meal_time");return;}
    if(WATER.equals(action)){Updater.notify(c,UiLocale.t(c,"water_title"),UiLocale.t(c,"water_body"),7204);scheduleDaily(c,WATER,7204,"water_enabled","water_time");return;}
    // Any other broadcast (e.g. boot) re-arms all reminders
    scheduleWeekly(c);scheduleDaily(c,MEAL,7203,"meal_enabled","meal_time");scheduleDaily(c,WATER,7204,"water_enabled","water_time");
  }
  /**
   * A missing profile becomes an empty object, so every default applies. A malformed one throws,
   * and each caller swallows the error.
   */
  static JSONObject profile(Context c) throws Exception { return new JSONObject(c.getSharedPreferences("client-reminders",Context.MODE_PRIVATE).getString("profile","{}")); }
  /**
   * Day 0 maps to Sunday (DayOfWeek 7). A target not more than 10 s ahead moves a week on. A
   * disabled weekly reminder or a malformed time skips only the weekly alarm; daily alarms are
   * still re-armed.
   */
  static void scheduleWeekly(Context c){try{JSONObject p=profile(c);if(p.optBoolean("enabled",false)){int day=p.optInt("day",0),h=Integer.parseInt(p.optString("time","09:00").split(":")[0]),m=Integer.parseInt(p.optString("time","09:00").split(":")[1]);ZoneId z=ZoneId.of(p.optString("timezone","Europe/Stockholm"));ZonedDateTime n=ZonedDateTime.now(z),t=n.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day==0?7:day))).withHour(h).withMinute(m).withSecond(0).withNano(0);if(!t.isAfter(n.plusSeconds(10)))t=t.plusWeeks(1);alarm(c,WEEKLY,7201,t.toInstant().toEpochMilli());}}catch(Exception ignored){}scheduleDaily(c,MEAL,7203,"meal_enabled","meal_time");scheduleDaily(c,WATER,7204,"water_enabled","water_time");}
  /**
   * A disabled reminder cancels its alarm. A time within 10 seconds moves to tomorrow: at 13:00:05
   * with time "13:00", 13:00:00 is not after 13:00:15, so it fires the next day. A malformed time
   * or unknown zone skips only this alarm.
   */
  static void scheduleDaily(Context c,String action,int rc,String enabledKey,String timeKey){try{JSONObject p=profile(c);AlarmManager am=c.getSystemService(AlarmManager.class);PendingIntent pi=pending(c,action,rc);if(!p.optBoolean(enabledKey,false)){am.cancel(pi);return;}String[] hm=p.optString(timeKey,"13:00").split(":");ZonedDateTime n=ZonedDateTime.now(ZoneId.of(p.optString("timezone","Europe/Stockholm"))),t=n.withHour(Integer.parseInt(hm[0])).withMinute(Integer.parseInt(hm[1])).withSecond(0).withNano(0);if(!t.isAfter(n.plusSeconds(10)))t=t.plusDays(1);am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t.toInstant().toEpochMilli(),pi);}catch(Exception ignored){}}
  /**
   * FLAG_UPDATE_CURRENT with the same action and request code identifies one alarm per reminder
   * type.
   */
  static PendingIntent pending(Context c,String action,int rc){return PendingIntent.getBroadcast(c,rc,new Intent(c,ReminderReceiver.class).setAction(action),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
  static void alarm(Context c,String action,int rc,long at){AlarmManager am=c.getSystemService(AlarmManager.class);am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pending(c,action,rc));}
  /**
   * A fasting alarm is not re-armed when it fires, so each fast needs its own call.
   */
  static void scheduleFast(Context c,long at){alarm(c,FAST,7202,at);}
  static void cancelFast(Context c){c.getSystemService(AlarmManager.class).cancel(pending(c,FAST,7202));}
}
