/*
 * Reports app usage to the analytics facade. trackReferrer sorts the intent that opened the app by
 * the source of its referrer. trackSettings sends a snapshot of the geolocation switch, the
 * weather providers, the landscape, the sound volume and the alarm clocks. Every call builds a
 * fresh parameter map for each event, and boolean values are sent as the strings "true" or
 * "false".
 */
package app.main;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import alarmclock.AlarmClocks;

import app.host3.Host;
import app.services.AnalyticsFacade;
import app.services.CrashlyticsFacade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.SoundOptions;

public class AnalyticsTracker {
  private final MainFragment host;

  public AnalyticsTracker(MainFragment fragment) {
    this.host = fragment;
  }

  /**
   * Prefers the Uri form of EXTRA_REFERRER and falls back to parsing the EXTRA_REFERRER_NAME
   * string. Returns null when neither extra is present, so callers must check for null.
   */
  private Uri getReferrer(Intent intent) {
    Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
    if (referrer != null) {
      return referrer;
    }
    String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
    if (referrerName != null) {
      try {
        return Uri.parse(referrerName);
      } catch (ParseException e) {
        // ignore - not a valid referrer URI
      }
    }
    return null;
  }

  public void trackReferrer(Intent intent) {
    Uri referrer = getReferrer(intent);
    if (referrer != null) {
      String referrerScheme = referrer.getScheme();
      if (referrerScheme == null) return;
      if (referrerScheme.equals("http") || referrerScheme.equals("https")) {
        // save source as web
        Map<String,Object> params = new HashMap<>();
        params.put("source", "web");
        AnalyticsFacade.logEvent("external_link_visit", params);
      } else if (referrerScheme.equals("android-app")) {
        try {
          String packageName = AndroidAppUri.newAndroidAppUri(referrer).getPackageName();
          if ("com.google.android.googlequicksearchbox".equals(packageName)) {
            Map<String,Object> params = new HashMap<>();
            params.put("source", "Google app");
            AnalyticsFacade.logEvent("external_link_visit", params);
          } else if ("com.google.appcrawler".equals(packageName)) {
            // crawler visits are not tracked
          }
        } catch (IllegalArgumentException | IllegalStateException e) {
          // The offending referrer is stored under the key "url" before the exception is recorded,
          // so the crash report carries the value that failed to parse.
          CrashlyticsFacade.setString("url", referrer.toString());
          CrashlyticsFacade.recordException(e);
        }
      }
    }
  }

  public void onResume() {
  }

  /**
   * Events go out in a fixed order: geo_location, then the provider, station and
   * landscape-selected events, which need cached home info, then the landscape, sound and alarm
   * events.
   */
  public void trackSettings() {
    LocationManager lm = Host.shared.getModel().getLocationManager();

    // ---- GENERAL

    // Is GeoLocation Enabled?
    boolean isGeoLocationEnabled = lm.isGeoLocationEnabled();
    Map<String,Object> params = new HashMap<String,Object>();
    params.put("value", Boolean.toString(isGeoLocationEnabled));
    AnalyticsFacade.logEvent("geo_location", params);

    // homeId is resolved once and is reused in the Repkasoft landscape event below, even when no
    // info is cached for it.
    String homeId = lm.resolveHomeId();
    LocationInfo info = LocationInfoCache.get(homeId);

    if (info != null) {
      // Which provider is configured for current weather?
      String providerId = lm.findSelectedProviderId(homeId, "current");
      params = new HashMap<String,Object>();
      params.put("providerId", providerId);
      AnalyticsFacade.logEvent("current_provider", params);

      // Which provider is configured for forecast weather?
      providerId = lm.findSelectedProviderId(homeId, "forecast");
      params = new HashMap<String,Object>();
      params.put("providerId", providerId);
      AnalyticsFacade.logEvent("forecast_provider", params);

      // Is weather station configured?
      if (info.getStationInfo() != null) {
        // Sent with null parameters and only when a station is set; no event marks the absence of
        // a station.
        AnalyticsFacade.logEvent("weather_station_selected", null);
      }
      params = new HashMap<String,Object>();
      params.put("value", Boolean.toString(GeneralOptions.getWasAnyLandscapeSelected()));
      AnalyticsFacade.logEvent("was_landscape_selected", params);

    }

    // ---- LANDSCAPE

    // what type of landscape is set?
    String landscapeId = YoModel.INSTANCE.getLandscapeManager().findLandscapeIdForLocationId("#home");
    // A landscape id is kept as is when it is in the native list, is "#random" or is empty. Any
    // other id is grouped as "picture_repkasoft" when it contains "landscape." plus the root
    // domain, and as "picture" otherwise.
    boolean isRepkasoft = (landscapeId.contains("landscape." + YoModel.getRootDomain()));
    boolean needRegroup = Arrays.asList(NativeLandscapeIds.IDS).indexOf(landscapeId) == -1;
    needRegroup &= !"#random".equals(landscapeId) && !Intrinsics.areEqual(landscapeId, "");
    String patternId = landscapeId;
    if (needRegroup) {
      patternId = isRepkasoft ? "picture_repkasoft" : "picture";
    }
    // Needs more than 30 sessions, so 30 sends nothing and 31 sends the event.
    if (GeneralSettings.getActivitySessionCount() > 30) {
      Map<String,Object> eventParams = new HashMap<>();
      eventParams.put("id", patternId);
      AnalyticsFacade.logEvent("landscapes_30_launches", eventParams);
      // Only for grouped Repkasoft ids, so the raw id and home location are kept, because the
      // grouped pattern hides them.
      if (needRegroup && isRepkasoft) {
        eventParams = new HashMap<>();
        eventParams.put("locationId", homeId);
        eventParams.put("landscapeId", landscapeId);
        AnalyticsFacade.logEvent("repkasoft_landscapes_30_launches", eventParams);
      }
    }
    // Set on every call, whatever the session count.
    AnalyticsFacade.setUserProperty("landscape", patternId);

    // is sound volume > 0?
    float volume = SoundOptions.INSTANCE.getVolume();
    // A volume of exactly 0 counts as off, and any positive value counts as on.
    boolean soundEnabled = volume > 0;
    params = new HashMap<String,Object>();
    params.put("on", Boolean.toString(soundEnabled));
    AnalyticsFacade.logEvent("sound_on", params);

    // is any alarm clock enabled?
    boolean clockEnabled = false;
    // The loop stops at the first enabled clock; requireNonNull throws NullPointerException if a
    // key maps to null.
    Map<String, AlarmClocks.Clock> clocks = AlarmClocks.shared.getClocks();
    for (String key : clocks.keySet()) {
      AlarmClocks.Clock clock = clocks.get(key);
      Objects.requireNonNull(clock);
      if (clock.isEnabled()) {
        clockEnabled = true;
        break;
      }
    }

    params = new HashMap<String,Object>();
    params.put("enabled", Boolean.toString(clockEnabled));
    AnalyticsFacade.logEvent("alarm_clock_enabled", params);

  }
}
