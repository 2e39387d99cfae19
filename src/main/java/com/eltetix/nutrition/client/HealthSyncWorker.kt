/*
 * Mirrors Health Connect data to a remote REST backend and writes backend activities back into
 * Health Connect, as a background coroutine job. doWork stamps an attempt time, checks that Health
 * Connect is available and that a stored session exists, loads the backend address and key from
 * assets, and refreshes the access token when it is near expiry. It then reads the granted
 * permissions to choose which passes run: daily aggregates for the last week, other apps' exercise
 * sessions for fourteen days, and a write pass from the backend into Health Connect. Every network
 * call goes through request, and outcomes are recorded in the "twj-health-sync" preferences as
 * well as in the work result.
 */
package com.eltetix.nutrition.client

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class HealthSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
  /**
   * Holds the base URL, with any trailing slash removed by loadConfig, and the key that request
   * sends as the apikey header on every call.
   */
  private data class Config(val url: String, val key: String)
  /**
   * Most failures return success, so the run is not retried; only a missing or unreadable config
   * or a non-security exception inside the passes returns retry. last_success is written only when
   * every selected pass finishes without throwing.
   */
  override suspend fun doWork(): Result {
    val prefs = applicationContext.getSharedPreferences("twj-health-sync", Context.MODE_PRIVATE)
    // Stamped before any check, so last_attempt moves forward even when the run stops early.
    prefs.edit().putLong("last_attempt", System.currentTimeMillis()).apply()
    if (HealthConnectClient.getSdkStatus(applicationContext) != HealthConnectClient.SDK_AVAILABLE) {
      prefs.edit().putString("last_error", "Health Connect unavailable").apply()
      return Result.success()
    }
    val storedSession = HealthSyncStore.read(applicationContext)
    if (storedSession == null) {
      prefs.edit().putString("last_error", "Sign in to TWJ Nutrition before syncing health data").apply()
      return Result.success()
    }
    // A stored session that is not valid JSON ends the run as success without setting last_error.
    val storedSessionJson = runCatching { JSONObject(storedSession) }.getOrNull() ?: return Result.success()
    val config = loadConfig() ?: return Result.retry()
    // Null here means the session was near expiry and either had no refresh token or the refresh
    // call failed; both end quietly as success.
    val session = refreshIfNeeded(config, storedSessionJson) ?: return Result.success()
    val token = session.optString("access_token")
    if (token.isBlank()) return Result.success()
    return try {
      val hc = HealthConnectClient.getOrCreate(applicationContext)
      val permissions = hc.permissionController.getGrantedPermissions()
      val stepsPermission = HealthPermission.getReadPermission(StepsRecord::class)
      val caloriesPermission = HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
      val distancePermission = HealthPermission.getReadPermission(DistanceRecord::class)
      val heartRatePermission = HealthPermission.getReadPermission(HeartRateRecord::class)
      val exercisePermission = HealthPermission.getReadPermission(ExerciseSessionRecord::class)
      // Any one of the four daily read permissions enables the daily pass; syncDaily then skips
      // each aggregate it has no permission for.
      val hasDaily = permissions.contains(stepsPermission) || permissions.contains(caloriesPermission) || permissions.contains(distancePermission) || permissions.contains(heartRatePermission)
      val hasExercise = permissions.contains(exercisePermission)
      if (!hasDaily && !hasExercise) {
        prefs.edit().putString("last_error", "No Health Connect read permissions granted").apply()
        return Result.success()
      }
      // The passes run in this fixed order inside one try block, so an exception in an earlier
      // pass skips the later ones for this run.
      if (hasDaily) syncDaily(hc, config, token, permissions)
      if (hasExercise) syncExercises(hc, config, token)
      // The write pass depends only on the write permission, because it reads rows from the
      // backend rather than from Health Connect.
      if (permissions.contains(HealthPermission.getWritePermission(ExerciseSessionRecord::class))) writeTrainWithJohnToHealth(hc, config, token)
      prefs.edit().putLong("last_success", System.currentTimeMillis()).remove("last_error").apply()
      Result.success()
    } catch (e: SecurityException) {
      prefs.edit().putString("last_error", "A Health Connect permission is missing").apply()
      Result.success()
    } catch (e: Exception) {
      // Non-2xx responses reach here as "HTTP <status>" from request, and JSON parse errors land
      // here too; both cause a retry.
      prefs.edit().putString("last_error", e.message ?: "Health sync failed").apply()
      Result.retry()
    }
  }

  /**
   * Any failure, whether a missing asset, bad JSON or a missing url or key field, yields null.
   */
  private fun loadConfig(): Config? = runCatching {
    val json = MainActivity.config(applicationContext)
    Config(json.getString("url").trimEnd('/'), json.getString("key"))
  }.getOrNull()

  /**
   * Makes one blocking call and returns the response body as text. The body is read before the
   * status check, so the stream is drained and closed in both cases; a non-2xx status then throws
   * IllegalStateException carrying only the code. The Authorization header is omitted when token
   * is null or blank, so the refresh call carries only the apikey.
   */
  private fun request(config: Config, path: String, method: String = "GET", token: String? = null, body: JSONObject? = null): String {
    val connection = (URL(config.url + path).openConnection() as HttpURLConnection)
    connection.requestMethod = method
    connection.connectTimeout = 15000
    connection.readTimeout = 30000
    connection.setRequestProperty("apikey", config.key)
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("Content-Type", "application/json")
    if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) {
      connection.doOutput = true
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    // Reading responseCode sends the request and waits for the reply.
    val status = connection.responseCode
    // errorStream may be null when there is no body, so the chain below falls back to an empty
    // string.
    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
    val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    if (status !in 200..299) throw IllegalStateException("HTTP $status")
    return text
  }

  /**
   * expires_at is read as epoch seconds, hence the multiplication by 1000, and a refresh starts
   * within two minutes of expiry. For example, with expires_at 1000 the limit is 1,000,000 ms, and
   * the refresh fires once the current time reaches 880,000 ms. A zero or missing expires_at
   * returns the session unchanged.
   */
  private fun refreshIfNeeded(config: Config, session: JSONObject): JSONObject? {
    val expiry = session.optLong("expires_at", 0)
    if (expiry != 0L && expiry * 1000 <= System.currentTimeMillis() + 120_000) {
      val refreshToken = session.optString("refresh_token")
      if (refreshToken.isBlank()) return null
      return runCatching {
        val response = request(config, "/auth/v1/token?grant_type=refresh_token", "POST", body = JSONObject().put("refresh_token", refreshToken))
        val refreshed = JSONObject(response)
        // The whole refresh response is stored and then returned, so later runs read the new
        // tokens and expiry.
        HealthSyncStore.save(applicationContext, refreshed.toString())
        refreshed
      }.getOrNull()
    }
    return session
  }

  /**
   * Covers today and the six previous days in the device zone. Each day gets one window, one
   * aggregate per permitted metric, and one daily_activity post whose record id "daily:<date>" is
   * the same on every run.
   */
  private suspend fun syncDaily(hc: HealthConnectClient, config: Config, token: String, grantedPermissions: Set<String>) {
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val hasStepsPermission = grantedPermissions.contains(HealthPermission.getReadPermission(StepsRecord::class))
    val hasCaloriesPermission = grantedPermissions.contains(HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class))
    val hasDistancePermission = grantedPermissions.contains(HealthPermission.getReadPermission(DistanceRecord::class))
    val hasHeartRatePermission = grantedPermissions.contains(HealthPermission.getReadPermission(HeartRateRecord::class))
    for (offset in 0 until 7) {
      val date = today.minusDays(offset.toLong())
      val start = date.atStartOfDay(zone).toInstant()
      // Today's window ends at the current instant, so its totals cover only the day so far. For
      // example, at 09:30 the window is 00:00 to 09:30 and p_duration_seconds is 34200. A day with
      // a DST change gives a 23- or 25-hour window.
      val end = minOf(date.plusDays(1).atStartOfDay(zone).toInstant(), Instant.now())
      // A window with no length is skipped.
      if (!end.isAfter(start)) continue
      val window = TimeRangeFilter.between(start, end)
      // Each aggregate is wrapped on its own, so one failing metric becomes null while the others
      // still upload. A metric without permission is also null.
      val steps = if (hasStepsPermission) runCatching { hc.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), window))[StepsRecord.COUNT_TOTAL] }.getOrNull() else null
      val calories = if (hasCaloriesPermission) runCatching { hc.aggregate(AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), window))[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories }.getOrNull() else null
      val distance = if (hasDistancePermission) runCatching { hc.aggregate(AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), window))[DistanceRecord.DISTANCE_TOTAL]?.inMeters }.getOrNull() else null
      val heartRate = if (hasHeartRatePermission) runCatching { hc.aggregate(AggregateRequest(setOf(HeartRateRecord.BPM_AVG), window))[HeartRateRecord.BPM_AVG] }.getOrNull() else null
      // A day is skipped only when steps, calories and distance are all null or zero and there is
      // no heart-rate average, so a day with only heart-rate data is still sent.
      if ((steps ?: 0L) == 0L && (calories ?: 0.0) == 0.0 && (distance ?: 0.0) == 0.0 && heartRate == null) continue
      request(config, "/rest/v1/rpc/twj_nutrition_upsert_activity", "POST", token, JSONObject()
        .put("p_source", "health_connect")
        .put("p_source_record_id", "daily:$date")
        .put("p_provider", "Health Connect")
        .put("p_kind", "daily_activity")
        .put("p_title", "Daily activity")
        .put("p_started_at", start.toString())
        .put("p_ended_at", end.toString())
        .put("p_duration_seconds", Duration.between(start, end).seconds.toInt())
        .put("p_active_calories_kcal", calories)
        .put("p_steps", steps)
        .put("p_distance_m", distance)
        .put("p_avg_heart_rate_bpm", heartRate)
        .put("p_calorie_quality", if ((calories ?: 0.0) > 0) "actual" else "unknown")
        .put("p_metadata", JSONObject().put("aggregate", true).put("local_date", date.toString()).put("partial_permissions", !hasStepsPermission || !hasCaloriesPermission || !hasDistancePermission || !hasHeartRatePermission)))
    }
  }

  /**
   * Reads exercise sessions from the last fourteen days and posts each one as an exercise row
   * named after its source package.
   */
  private suspend fun syncExercises(hc: HealthConnectClient, config: Config, token: String) {
    val end = Instant.now()
    val start = end.minus(Duration.ofDays(14))
    val response = hc.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.between(start, end)))
    response.records.forEach { record ->
      if (record.metadata.dataOrigin.packageName == applicationContext.packageName) return@forEach
      // Sessions whose origin is this app are skipped just above, so this app's own inserts are
      // not echoed back. A blank metadata id falls back to package:startMillis:endMillis.
      val sourceId = record.metadata.id.ifBlank { record.metadata.dataOrigin.packageName + ":" + record.startTime.toEpochMilli() + ":" + record.endTime.toEpochMilli() }
      request(config, "/rest/v1/rpc/twj_nutrition_upsert_activity", "POST", token, JSONObject()
        .put("p_source", "health_connect_exercise")
        .put("p_source_record_id", sourceId)
        .put("p_provider", record.metadata.dataOrigin.packageName.ifBlank { "Health Connect" })
        .put("p_kind", "exercise")
        .put("p_title", record.title ?: "Exercise")
        .put("p_started_at", record.startTime.toString())
        .put("p_ended_at", record.endTime.toString())
        .put("p_duration_seconds", Duration.between(record.startTime, record.endTime).seconds.toInt())
        .put("p_calorie_quality", "unknown")
        .put("p_metadata", JSONObject().put("exercise_type", record.exerciseType).put("origin_package", record.metadata.dataOrigin.packageName).put("health_connect_id", record.metadata.id)))
    }
  }

  /**
   * Fetches up to 100 backend rows from the last fourteen days, newest first, with the source
   * filter given in the query. Each row not yet written is inserted as an exercise session, plus a
   * calories record when the row has positive calories. The timestamp is URL-encoded for the query
   * string.
   */
  private suspend fun writeTrainWithJohnToHealth(hc: HealthConnectClient, config: Config, token: String) {
    val since = URLEncoder.encode(Instant.now().minus(Duration.ofDays(14)).toString(), "UTF-8")
    val response = request(config, "/rest/v1/twj_nutrition_activity?select=id,title,started_at,ended_at,duration_seconds,active_calories_kcal&source=eq.train_with_john&started_at=gte.$since&order=started_at.desc&limit=100", token = token)
    val rows = JSONArray(response)
    val preferences = applicationContext.getSharedPreferences("twj-health-written", Context.MODE_PRIVATE)
    // The set returned by getStringSet is copied before it is changed, since SharedPreferences
    // requires that returned sets not be modified.
    val written = preferences.getStringSet("ids", emptySet())?.toMutableSet() ?: mutableSetOf<String>()
    var changed = false
    for (index in 0 until rows.length()) {
      val row = rows.getJSONObject(index)
      val id = row.getString("id")
      if (written.contains(id)) continue
      val start = Instant.parse(row.getString("started_at"))
      // When ended_at is missing or null, the end is the start plus duration_seconds, with a
      // minimum of one second. For example, a duration of 0 or none gives start plus 1 s, so the
      // session always has a positive length.
      val end = row.optString("ended_at").takeIf { it.isNotBlank() && !row.isNull("ended_at") }?.let(Instant::parse) ?: start.plusSeconds(row.optLong("duration_seconds", 0).coerceAtLeast(1))
      val zone = ZoneId.systemDefault()
      // Offsets are taken separately at start and end, so a session that crosses a DST change gets
      // the correct offset at each end.
      val startOffset = zone.rules.getOffset(start)
      val endOffset = zone.rules.getOffset(end)
      val records = mutableListOf<Record>()
      records += ExerciseSessionRecord(start, startOffset, end, endOffset, metadata = Metadata.manualEntry("twj-activity-$id", 1L), exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, title = if (row.isNull("title")) "Train with John" else row.getString("title"))
      // Absent calories read as NaN, and only positive values produce a calories record.
      val calories = row.optDouble("active_calories_kcal", Double.NaN)
      if (!calories.isNaN() && calories > 0) {
        records += ActiveCaloriesBurnedRecord(start, startOffset, end, endOffset, Energy.kilocalories(calories), Metadata.manualEntry("twj-activity-calories-$id", 1L))
      }
      // The id is marked as written only after insertRecords returns, so a failed insert is tried
      // again on the next run.
      hc.insertRecords(records)
      written += id
      changed = true
    }
    // Preferences are saved only when something changed, and the stored set is capped at 400 ids.
    if (changed) preferences.edit().putStringSet("ids", written.toList().takeLast(400).toSet()).apply()
  }

  companion object {
    const val NOW_NAME = "twj-health-sync-now"
    const val PERIODIC_NAME = "twj-health-sync-periodic"
  }
}
