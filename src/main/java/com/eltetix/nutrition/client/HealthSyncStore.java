package com.eltetix.nutrition.client;

import android.content.Context;

/** Keeps the signed-in session JSON, handed over by the page, in the app's private preferences. */
final class HealthSyncStore {
  private static final String PREF = "twj-health-session";

  private HealthSyncStore() {}

  static String read(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("session", null); }

  static void save(Context c, String session) { c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("session", session).apply(); }
}
