// Stand-in for the app's backend, on this machine at the url in config.json: the auth token call (password and
// refresh_token grants), the activity upsert call, the activity table read (select, eq., gte., order, limit) and the
// notification-action function. It checks the apikey on auth and REST calls and the bearer token on REST calls.
package com.eltetix.nutrition.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps users, tokens and activity rows only in static memory behind one class-wide lock, so
 * nothing outlives the JVM; start empties all of it, but a server already running keeps its first
 * address. REST reads apply only the eq. and gte. filters with order, limit and a column list, and
 * any other query parameter is ignored rather than rejected.
 */
public class BackendStandIn {
  public static final List<JSONObject> ROWS = new ArrayList<>();
  public static final Set<String> TAKEN = new HashSet<>();
  /** Lifetime in seconds of the sessions it issues. */
  public static long lifetime = 3600;
  private static final Map<String, String> PASSWORDS = new HashMap<>(), ACCESS = new HashMap<>(), REFRESH = new HashMap<>();
  private static final Map<String, Long> EXPIRES = new HashMap<>();
  private static HttpServer server;
  private static String key;

  /** Starts the server at the configured url, or clears it when it runs already. */
  public static synchronized void start(JSONObject config) throws IOException {
    ROWS.clear(); TAKEN.clear(); PASSWORDS.clear(); ACCESS.clear(); REFRESH.clear(); EXPIRES.clear(); lifetime = 3600;
    key = config.optString("key");
    if (server != null) return;
    URI url = URI.create(config.optString("url"));
    server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
    server.createContext("/", BackendStandIn::handle);
    server.start();
  }

  public static synchronized void stop() { if (server != null) server.stop(0); server = null; }

  private static void handle(HttpExchange x) throws IOException {
    int status = 200;
    String out;
    try {
      synchronized (BackendStandIn.class) {
        String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        if (x.getRequestURI().getRawQuery() != null) for (String pair : x.getRequestURI().getRawQuery().split("&")) {
          String[] kv = pair.split("=", 2);
          query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        if (path.equals("/functions/v1/twj-nutrition-notification-action")) {
          out = new JSONObject().put("ok", TAKEN.add(new JSONObject(body).getString("token"))).toString();
        } else if (!key.equals(x.getRequestHeaders().getFirst("apikey"))) {
          status = 401; out = "{\"message\":\"Invalid API key\"}";
        } else if (path.equals("/auth/v1/token")) {
          JSONObject in = new JSONObject(body);
          String user = null;
          if ("password".equals(query.get("grant_type"))) {
            String email = in.getString("email"), password = in.getString("password");
            // Signing in with an unknown email creates that account with the given password, where
            // a real password grant answers invalid_grant for an account that does not exist;
            // afterwards only the same password is accepted.
            if (PASSWORDS.putIfAbsent(email, password) == null || PASSWORDS.get(email).equals(password)) user = email;
          } else if ("refresh_token".equals(query.get("grant_type"))) {
            // Removing the refresh token makes it single use, so a second refresh with the same
            // token gets invalid_grant.
            user = REFRESH.remove(in.optString("refresh_token"));
          }
          if (user == null) { status = 400; out = "{\"error\":\"invalid_grant\"}"; }
          else out = session(user).toString();
        } else {
          String user = user(x.getRequestHeaders().getFirst("Authorization"));
          if (user == null) { status = 401; out = "{\"message\":\"JWT expired or invalid\"}"; }
          else if (path.equals("/rest/v1/rpc/twj_nutrition_upsert_activity") && x.getRequestMethod().equals("POST")) out = upsert(user, new JSONObject(body)).toString();
          else if (path.equals("/rest/v1/twj_nutrition_activity") && x.getRequestMethod().equals("GET")) out = select(user, query).toString();
          else { status = 404; out = "{\"message\":\"not found\"}"; }
        }
      }
    } catch (Exception e) { status = 400; out = new JSONObject(Map.of("message", String.valueOf(e.getMessage()))).toString(); }
    byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().add("Content-Type", "application/json");
    x.sendResponseHeaders(status, bytes.length);
    x.getResponseBody().write(bytes);
    x.close();
  }

  private static JSONObject session(String user) throws Exception {
    String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
    long expires = Instant.now().getEpochSecond() + lifetime;
    ACCESS.put(access, user); EXPIRES.put(access, expires); REFRESH.put(refresh, user);
    return new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", lifetime).put("expires_at", expires)
      .put("refresh_token", refresh).put("user", new JSONObject().put("email", user));
  }

  /** The user of a bearer token that it issued and that has not expired, else null. */
  private static String user(String authorization) {
    String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
    Long expires = EXPIRES.get(token);
    return expires != null && expires > Instant.now().getEpochSecond() ? ACCESS.get(token) : null;
  }

  /** Stores or replaces the user's row with the same source and source record id; the p_ prefixes are dropped. */
  private static JSONObject upsert(String user, JSONObject in) throws Exception {
    JSONObject row = new JSONObject().put("user_id", user);
    for (String k : in.keySet()) row.put(k.replaceFirst("^p_", ""), in.get(k));
    for (JSONObject old : ROWS) {
      if (old.getString("user_id").equals(user) && old.getString("source").equals(row.getString("source")) && old.getString("source_record_id").equals(row.getString("source_record_id"))) {
        ROWS.set(ROWS.indexOf(old), row.put("id", old.getString("id")));
        return row;
      }
    }
    ROWS.add(row.put("id", UUID.randomUUID().toString()));
    return row;
  }

  /** A row the backend has from elsewhere, such as the trainer's own activities, for the given user. */
  public static synchronized void addRow(String user, JSONObject row) throws Exception { ROWS.add(row.put("user_id", user).put("id", row.optString("id", UUID.randomUUID().toString()))); }

  /** Compares as instants, else as numbers, else as text. */
  private static int compare(String a, String b) {
    try { return Instant.parse(a).compareTo(Instant.parse(b)); } catch (Exception notInstants) {
      try { return Double.compare(Double.parseDouble(a), Double.parseDouble(b)); } catch (Exception notNumbers) { return a.compareTo(b); }
    }
  }

  private static JSONArray select(String user, Map<String, String> query) throws Exception {
    List<JSONObject> rows = ROWS.stream().filter(r -> r.optString("user_id").equals(user)).collect(Collectors.toList());
    for (Map.Entry<String, String> filter : query.entrySet()) {
      String column = filter.getKey(), value = filter.getValue();
      if (value.startsWith("eq.")) rows.removeIf(r -> !r.optString(column).equals(value.substring(3)));
      else if (value.startsWith("gte.")) rows.removeIf(r -> compare(r.optString(column), value.substring(4)) < 0);
    }
    if (query.containsKey("order")) {
      String[] order = query.get("order").split("\\.");
      Comparator<JSONObject> by = (a, b) -> compare(a.optString(order[0]), b.optString(order[0]));
      rows.sort(order.length > 1 && order[1].equals("desc") ? by.reversed() : by);
    }
    JSONArray out = new JSONArray();
    for (JSONObject r : rows.subList(0, Math.min(rows.size(), Integer.parseInt(query.getOrDefault("limit", "1000"))))) {
      JSONObject picked = new JSONObject();
      for (String column : query.getOrDefault("select", "*").split(",")) {
        if (column.equals("*")) picked = new JSONObject(r.toString());
        else if (r.has(column)) picked.put(column, r.get(column));
      }
      out.put(picked);
    }
    return out;
  }
}
