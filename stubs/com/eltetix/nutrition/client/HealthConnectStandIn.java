// Stand-in for the phone's Health Connect service, which Robolectric lacks: a shadow of the platform's
// HealthConnectManager that keeps records in memory and answers readRecords, aggregate and insertRecords from them.
package com.eltetix.nutrition.client;

import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.os.OutcomeReceiver;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Keeps one static list of records shared by every manager. `install` clears it and registers one
 * manager for the given contexts, and `record` builds other apps' records. The three shadowed
 * calls select from the list by record type, keeping records whose start time (or instant) falls
 * within [start, end), and answer through the given executor.
 */
@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class HealthConnectStandIn {
  public static final List<Record> RECORDS = new ArrayList<>();
  private Context context;

  @Implementation protected void __constructor__(Context context, android.health.connect.aidl.IHealthConnectService service) { this.context = context; }

  /** Publishes the service to the given contexts, as the phone does for every app. */
  public static void install(Context... contexts) throws Exception {
    RECORDS.clear();
    java.lang.reflect.Constructor<HealthConnectManager> constructor = HealthConnectManager.class.getDeclaredConstructor(Context.class, android.health.connect.aidl.IHealthConnectService.class);
    constructor.setAccessible(true);
    HealthConnectManager manager = constructor.newInstance(contexts[0], null);
    for (Context c : contexts) ((ShadowContextImpl) Shadow.extract(c instanceof android.content.ContextWrapper ? ((android.content.ContextWrapper) c).getBaseContext() : c)).setSystemService("healthconnect", manager);
  }

  /** A record as another app would write it: steps count, active_calories kcal, distance m, heart_rate bpm, or exercise with its title. */
  public static Record record(String type, long startMs, long endMs, Object value, String origin) {
    Metadata m = new Metadata.Builder().setId(UUID.randomUUID().toString()).setDataOrigin(new DataOrigin.Builder().setPackageName(origin).build()).build();
    Instant start = Instant.ofEpochMilli(startMs), end = Instant.ofEpochMilli(endMs);
    switch (type) {
      case "steps": return new StepsRecord.Builder(m, start, end, ((Number) value).longValue()).build();
      case "active_calories": return new ActiveCaloriesBurnedRecord.Builder(m, start, end, Energy.fromCalories(((Number) value).doubleValue() * 1000)).build();
      case "distance": return new DistanceRecord.Builder(m, start, end, Length.fromMeters(((Number) value).doubleValue())).build();
      case "heart_rate": return new HeartRateRecord.Builder(m, start, end, List.of(new HeartRateRecord.HeartRateSample(((Number) value).longValue(), start))).build();
      case "exercise": return new ExerciseSessionRecord.Builder(m, start, end, android.health.connect.datatypes.ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING).setTitle(String.valueOf(value)).build();
      default: throw new IllegalArgumentException("no stand-in record for " + type);
    }
  }

  static Instant time(Record r) { return r instanceof IntervalRecord ? ((IntervalRecord) r).getStartTime() : ((InstantRecord) r).getTime(); }

  private static List<Record> within(Class<?> type, android.health.connect.TimeRangeFilter filter) {
    // Only instant ranges are handled; a LocalTimeRangeFilter, which the platform accepts, fails
    // this cast.
    TimeInstantRangeFilter range = (TimeInstantRangeFilter) filter;
    List<Record> out = new ArrayList<>();
    for (Record r : RECORDS) if (type.isInstance(r) && !time(r).isBefore(range.getStartTime()) && time(r).isBefore(range.getEndTime())) out.add(r);
    return out;
  }

  /**
   * Unlike the platform service, no read permission is checked, data-origin filters and sort order
   * are ignored, and the page token is always -1, so no further page is ever offered.
   */
  @Implementation @SuppressWarnings("unchecked")
  protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor, OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
    ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
    List<T> page = new ArrayList<>();
    for (Record r : within(request.getRecordType(), filters.getTimeRangeFilter())) if (page.size() < filters.getPageSize()) page.add((T) r);
    executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, -1)));
  }

  /**
   * Only steps total, active calories total, distance total and average heart rate are computed;
   * any other aggregation type gets no result, and each result's data origins are empty, where the
   * platform lists the apps that contributed.
   */
  @Implementation
  protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor, OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
    Map<Integer, AggregateResult<?>> results = new HashMap<>();
    for (AggregationType<T> type : request.getAggregationTypes()) {
      Object value = null;
      if (type == StepsRecord.STEPS_COUNT_TOTAL) {
        List<Record> rs = within(StepsRecord.class, request.getTimeRangeFilter());
        if (!rs.isEmpty()) value = rs.stream().mapToLong(r -> ((StepsRecord) r).getCount()).sum();
      } else if (type == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) {
        List<Record> rs = within(ActiveCaloriesBurnedRecord.class, request.getTimeRangeFilter());
        if (!rs.isEmpty()) value = Energy.fromCalories(rs.stream().mapToDouble(r -> ((ActiveCaloriesBurnedRecord) r).getEnergy().getInCalories()).sum());
      } else if (type == DistanceRecord.DISTANCE_TOTAL) {
        List<Record> rs = within(DistanceRecord.class, request.getTimeRangeFilter());
        if (!rs.isEmpty()) value = Length.fromMeters(rs.stream().mapToDouble(r -> ((DistanceRecord) r).getDistance().getInMeters()).sum());
      } else if (type == HeartRateRecord.BPM_AVG) {
        List<Long> bpm = new ArrayList<>();
        for (Record r : within(HeartRateRecord.class, request.getTimeRangeFilter())) for (HeartRateRecord.HeartRateSample s : ((HeartRateRecord) r).getSamples()) bpm.add(s.getBeatsPerMinute());
        if (!bpm.isEmpty()) value = Math.round(bpm.stream().mapToLong(Long::longValue).average().getAsDouble());
      }
      if (value != null) results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(value).setDataOrigins(new ArrayList<>()));
    }
    executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
  }

  /** Stores the records as the service does: each gets an id, and this app as its origin. */
  @Implementation
  protected void insertRecords(List<Record> records, Executor executor, OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
    // No write permission is checked here, unlike the platform service.
    try {
      Field origin = Metadata.class.getDeclaredField("mDataOrigin");
      origin.setAccessible(true);
      for (Record r : records) {
        r.getMetadata().setId(UUID.randomUUID().toString());
        origin.set(r.getMetadata(), new DataOrigin.Builder().setPackageName(context.getPackageName()).build());
      }
    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    RECORDS.addAll(records);
    executor.execute(() -> callback.onResult(new InsertRecordsResponse(records)));
  }
}
