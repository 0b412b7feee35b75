/*
 * Stores a latitude and a longitude through the long-bit encoding in PrefsBase. A coordinate that
 * has not been set reads back as 0.0, because zero bits decode to 0.0.
 */
package app.prefs;

import android.content.Context;

public class LocationPrefs extends PrefsBase {

  public LocationPrefs(Context context) {
    super(context);
  }

  @Override
  protected String getPrefsName() {
    return "locationPrefs";
  }

  public double getLatitude() {
    return getDouble("latitude");
  }

  public double getLongitude() {
    return getDouble("longitude");
  }

  public void setLatitude(double latitude) {
    putDouble("latitude", latitude);
  }

  public void setLongitude(double longitude) {
    putDouble("longitude", longitude);
  }
}
