/*
 * Holds app settings in app_prefs: online mode, auto sync, full-image mode and four size values.
 * Each getter supplies its own default when the key has not been set.
 */
package app.prefs;

import android.content.Context;

public class AppPrefs extends PrefsBase {

  @Override
  protected String getPrefsName() {
    return "app_prefs";
  }

  public AppPrefs(Context context) {
    super(context);
  }

  public void setOnlineMode(boolean onlineMode) {
    putBoolean("onlineMode", onlineMode);
  }

  public void setVideoSize(int size) {
    putInt("videoSize", size);
  }

  public void setWorkFlowSize(int size) {
    putInt("workFlowSize", size);
  }

  public boolean isFullImage() {
    return getBooleanWithDefault("fullImage", false);
  }

  public int getDocSize() {
    return getInt("docSize", 10);
  }

  public int getImageSize() {
    return getInt("imageSize", 10);
  }

  public int getVideoSize() {
    return getInt("videoSize", 75);
  }

  public int getWorkFlowSize() {
    return getInt("workFlowSize", 75);
  }

  public boolean isAutoSync() {
    return getBooleanWithDefault("autoSync", true);
  }

  public boolean isOnlineMode() {
    return getBooleanWithDefault("onlineMode", true);
  }

  /**
   * Further pages are fetched from the server only in online mode.
   */
  public boolean isPaginationEnabled() {
    // Follows the online-mode flag, so this is true when that flag has not been set.
    return isOnlineMode();
  }

  public void setAutoSync(boolean autoSync) {
    putBoolean("autoSync", autoSync);
  }

  /**
   * Writes the same values the getters use as defaults. fullImage is not touched, so it keeps
   * whatever value it had stored.
   */
  public void resetDefaults() {
    setOnlineMode(true);
    setAutoSync(true);
    setImageSize(10);
    setVideoSize(75);
    setDocSize(10);
    setWorkFlowSize(75);
  }

  public void setDocSize(int size) {
    putInt("docSize", size);
  }

  public void setFullImage(boolean fullImage) {
    putBoolean("fullImage", fullImage);
  }

  public void setImageSize(int size) {
    putInt("imageSize", size);
  }
}
