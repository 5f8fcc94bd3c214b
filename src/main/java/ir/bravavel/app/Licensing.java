/*
 * Wraps LicenseVerifier with per-device state kept in the "licensing" SharedPreferences. The
 * constructor derives the device id and records a preview start time the first time it runs.
 * install checks a token and stores it. status works out the current license phase and records the
 * highest wall-clock time seen ("maxWall"), which install then uses to reject expired tokens.
 * canWrite reduces status to its active flag.
 */
package ir.bravavel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Licensing {
  static final long DAY = 86_400_000L;
  private final SharedPreferences prefs;
  private final String deviceId;

  Licensing(Context context) throws Exception {
    prefs = context.getSharedPreferences("licensing", Context.MODE_PRIVATE);
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (androidId == null || androidId.isEmpty()) throw new Exception("شناسه دستگاه در دسترس نیست.");
    // The id depends on the package name and ANDROID_ID, so a token's device field matches only
    // this app on this device; changing the prefix would change every id.
    deviceId = Wire.hex(Wire.hash(("bravavel-v1:" + context.getPackageName() + ":" + androidId).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    // This is set only when the key is absent, so the preview window counts from the first
    // construction; commit writes it synchronously.
    if (!prefs.contains("previewStart")) prefs.edit().putLong("previewStart", System.currentTimeMillis()).commit();
  }

  String deviceId() {
    return deviceId;
  }

  private JSONObject verify(String token) throws Exception {
    return LicenseVerifier.verify(
        token,
        BuildConfig.LICENSE_PUBLIC_KEY,
        BuildConfig.APPLICATION_ID,
        deviceId
    );
  }

  synchronized void install(String token) throws Exception {
    JSONObject next = verify(token);
    long now = System.currentTimeMillis();
    // A start up to 5 minutes in the future is tolerated. Expiry is compared with the larger of
    // now and maxWall, so setting the clock back does not let an expired token in; maxWall is 0
    // until status has run.
    if (next.getLong("startsAt") > now + 5 * 60 * 1000L || next.getLong("expiresAt") <= Math.max(now, prefs.getLong("maxWall", 0)))
      throw new Exception("مجوز منقضی است یا تاریخ دستگاه صحیح نیست.");
    String current = prefs.getString("token", "");
    // A new token replaces the stored one unless its expiry is earlier; an equal expiry still
    // replaces it.
    if (!current.isEmpty() && verify(current).getLong("expiresAt") > next.getLong("expiresAt"))
      throw new Exception("مجوز فعلی اعتبار بیشتری دارد.");
    if (!prefs.edit().putString("token", token.trim()).commit())
      throw new Exception("ذخیره مجوز انجام نشد.");
  }

  synchronized JSONObject status() throws Exception {
    long now = System.currentTimeMillis();
    // Highest wall-clock time seen so far; a clock set back more than 5 minutes counts as an error
    long storedWall = prefs.getLong("maxWall", now);
    // For example, a clock set back 6 minutes from the stored maximum is flagged, while one set
    // back 4 minutes is not.
    boolean clockError = now + 5 * 60 * 1000L < storedWall;
    long wall = Math.max(now, storedWall);
    // maxWall only ever increases; apply writes it asynchronously.
    prefs.edit().putLong("maxWall", wall).apply();
    JSONObject value = new JSONObject();
    value.put("device", deviceId);
    value.put("preview", !BuildConfig.PRODUCTION);
    value.put("channel", BuildConfig.CHANNEL);

    String type;
    long starts;
    long expires;
    String token = prefs.getString("token", "");
    if (token.isEmpty()) {
      starts = prefs.getLong("previewStart", now);
      expires = starts + (BuildConfig.PRODUCTION ? 366 * DAY : 15 * DAY);
      type = BuildConfig.PRODUCTION ? "annual" : "trial";
    } else {
      try {
        JSONObject parsed = verify(token);
        starts = parsed.getLong("startsAt");
        expires = parsed.getLong("expiresAt");
        type = parsed.getString("type");
        value.put("customer", parsed.optString("customer"));
      } catch (Exception exception) {
        starts = 0;
        expires = 0;
        type = "invalid_license";
      }
    }
    // The highest time seen is used instead of now, so a small rollback still cannot extend a
    // license.
    boolean active = !clockError && wall >= starts && wall < expires;
    value.put("active", active);
    value.put("phase", clockError ? "clock_error" : type);
    value.put("expiresAt", expires);
    // Remaining days round up: 1.2 days left reports 2, and exactly one DAY reports 1.
    value.put("remainingDays", active ? (long) Math.ceil((double) (expires - wall) / DAY) : 0);
    value.put("onlineConfigured", !BuildConfig.LICENSE_URL.isEmpty());
    return value;
  }

  /**
   * Any exception from status counts as not writable.
   */
  boolean canWrite() {
    try {
      return status().getBoolean("active");
    } catch (Exception ignored) {
      return false;
    }
  }
}
