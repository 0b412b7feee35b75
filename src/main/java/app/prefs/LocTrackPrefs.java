/*
 * Keeps a location-tracking flag, which defaults to false, and a track app id, which defaults to
 * 0, in loc_track_prefs.
 */
package app.prefs;

import android.content.Context;

public class LocTrackPrefs extends PrefsBase {

  @Override
  protected String getPrefsName() {
    return "loc_track_prefs";
  }

  public LocTrackPrefs(Context context) {
    super(context);
  }

  public long getTrackAppId() {
    return getLong("track_app_id", 0L);
  }

  public boolean isLocTracking() {
    return getBooleanWithDefault("loc_tracking", false);
  }

  public void setTrackAppId(long trackAppId) {
    putLong("track_app_id", trackAppId);
  }

  public void setLocTracking(boolean locTrakcking) {
    putBoolean("loc_tracking", locTrakcking);
  }
}
