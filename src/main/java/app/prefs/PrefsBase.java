/*
 * Base for typed wrappers, each over one SharedPreferences file whose name the subclass gives
 * through getPrefsName. The constructor calls getPrefsName before the subclass's own fields are
 * initialised, so that method must return a constant. Every put commits with apply: the new value
 * is visible in memory at once, and the disk write happens in the background.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsBase {

  protected SharedPreferences preferences;

  protected abstract String getPrefsName();

  protected int getPreferencesMode() {
    return Context.MODE_PRIVATE;
  }

  public PrefsBase(Context context) {
    this.preferences =
      context.getSharedPreferences(getPrefsName(), getPreferencesMode());
  }

  protected void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  /**
   * SharedPreferences has no double type, so the raw IEEE 754 bits are stored as a long. For
   * example, 1.5 is stored as 0x3FF8000000000000.
   */
  protected void putDouble(String key, double value) {
    preferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
  }

  protected void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
  }

  protected void putLong(String key, long value) {
    preferences.edit().putLong(key, value).apply();
  }

  protected void putString(String key, String value) {
    preferences.edit().putString(key, value).apply();
  }

  /**
   * Removes every key of this one file only.
   */
  public void clear() {
    preferences.edit().clear().apply();
  }

  protected boolean getBoolean(String key) {
    return preferences.getBoolean(key, false);
  }

  protected boolean getBooleanWithDefault(String key, boolean defaultValue) {
    return preferences.getBoolean(key, defaultValue);
  }

  protected double getDouble(String key) {
    // A missing key gives 0 bits, which decode to 0.0.
    long v = preferences.getLong(key, 0);
    return Double.longBitsToDouble(v);
  }

  protected int getInt(String key, int defaultValue) {
    return preferences.getInt(key, defaultValue);
  }

  protected long getLong(String key, long defaultValue) {
    return preferences.getLong(key, defaultValue);
  }

  protected String getString(String key, String defaultValue) {
    return preferences.getString(key, defaultValue);
  }
}
