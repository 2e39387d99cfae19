// Stand-in for the phone's calendar data: a provider for the calendar's authority that answers the Instances query
// (begin and end in the path) from the events the run adds.
package com.eltetix.nutrition.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

public class CalendarStandIn extends ContentProvider {
  /** Each event: id, begin ms, end ms, all day (1 or 0). */
  public static final List<long[]> EVENTS = new ArrayList<>();

  public static void install() { EVENTS.clear(); Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY); }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    List<String> path = uri.getPathSegments();
    long from = Long.parseLong(path.get(path.size() - 2)), to = Long.parseLong(path.get(path.size() - 1));
    MatrixCursor cursor = new MatrixCursor(projection);
    EVENTS.stream().filter(e -> e[1] < to && e[2] > from).sorted(Comparator.comparingLong(e -> e[1])).forEach(e -> {
      Object[] row = new Object[projection.length];
      for (int i = 0; i < row.length; i++) {
        String column = projection[i];
        row[i] = column.equals(CalendarContract.Instances.EVENT_ID) ? e[0] : column.equals(CalendarContract.Instances.BEGIN) ? e[1] : column.equals(CalendarContract.Instances.END) ? e[2] : e[3];
      }
      cursor.addRow(row);
    });
    return cursor;
  }

  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
