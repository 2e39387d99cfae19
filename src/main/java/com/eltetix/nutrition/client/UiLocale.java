/*
 * Returns a reminder text for a key, in Swedish when the first locale's language is "sv" and
 * otherwise in English. An unknown key is returned unchanged, so t(c, "snack_title") gives
 * "snack_title".
 */
package com.eltetix.nutrition.client;

import android.content.Context;

/** Reminder texts in the UI's language: Swedish where the device is set to Swedish, else English. */
final class UiLocale {
  private UiLocale() {}

  static String t(Context c, String key) {
    // Only the top locale is checked, so a device with English first and Swedish second gets
    // English.
    boolean sv = "sv".equals(c.getResources().getConfiguration().getLocales().get(0).getLanguage());
    switch (key) {
      case "fast_title": return sv ? "Fastan är klar" : "Fast complete";
      case "fast_body": return sv ? "Ditt fastefönster är slut." : "Your fasting window has ended.";
      case "weekly_title": return sv ? "Veckoavstämning" : "Weekly check-in";
      case "weekly_body": return sv ? "Dags för veckans avstämning." : "Time for your weekly check-in.";
      case "meal_title": return sv ? "Dags att äta" : "Meal time";
      case "meal_body": return sv ? "Glöm inte att logga din måltid." : "Don't forget to log your meal.";
      case "water_title": return sv ? "Drick vatten" : "Drink water";
      case "water_body": return sv ? "Dags för ett glas vatten." : "Time for a glass of water.";
      default: return key;
    }
  }
}
