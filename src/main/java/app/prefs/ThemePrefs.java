/*
 * Holds theme settings in theme_prefs. The defaults are a background type of "G", two hex colour
 * strings, and an empty cover and icon. Values are read and written straight through the
 * preferences with apply, which behaves the same as the PrefsBase helpers.
 */
package app.prefs;

import android.content.Context;

public class ThemePrefs extends PrefsBase {

  /**
   * The keys are static and not final, so they are shared by every instance.
   */
  private static String iconKey           = "icon";
  private static String backgroundTypeKey = "backgroundType";
  private static String color1Key         = "color1";
  private static String color2Key         = "color2";
  private static String coverKey          = "cover";

  @Override
  protected String getPrefsName() {
    return "theme_prefs";
  }

  public ThemePrefs(Context context) {
    super(context);
  }

  public String getBackgroundType() {
    return preferences.getString(backgroundTypeKey, "G");
  }

  public void setBackgroundType(String backgroundType) {
    preferences.edit().putString(backgroundTypeKey, backgroundType).apply();
  }

  public String getColor1() {
    return preferences.getString(color1Key, "#94a0bb");
  }

  public void setColor1(String color1) {
    preferences.edit().putString(color1Key, color1).apply();
  }

  public String getColor2() {
    return preferences.getString(color2Key, "#20278f");
  }

  public void setColor2(String color2) {
    preferences.edit().putString(color2Key, color2).apply();
  }

  public String getCover() {
    return preferences.getString(coverKey, "");
  }

  public void setCover(String cover) {
    preferences.edit().putString(coverKey, cover).apply();
  }

  public String getIcon() {
    return preferences.getString(iconKey, "");
  }

  public void setIcon(String icon) {
    preferences.edit().putString(iconKey, icon).apply();
  }
}
