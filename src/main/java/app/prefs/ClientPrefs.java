/*
 * Keeps session values in clientPrefs: a CSRF string, a session id, an Ishout string and a cookie.
 * It reads and writes the preferences directly, and the getters default to an empty string.
 */
package app.prefs;

import android.content.Context;

public class ClientPrefs extends PrefsBase {

  @Override
  protected String getPrefsName() {
    return "clientPrefs";
  }

  public ClientPrefs(Context context) {
    super(context);
  }

  public String getCsrf() {
    return preferences.getString("keyCsrf", "");
  }

  public String getIshout() {
    return preferences.getString("keyIshout", "");
  }

  public String getSessionId() {
    return preferences.getString("keySessionId", "");
  }

  public void setCookie(String cookie) {
    preferences.edit().putString("keyCookie", cookie).apply();
  }

  public void setCsrf(String csrf) {
    preferences.edit().putString("keyCsrf", csrf).apply();
  }

  public void setIshout(String isHout) {
    preferences.edit().putString("keyIshout", isHout).apply();
  }

  public void setSessionId(String sessionId) {
    preferences.edit().putString("keySessionId", sessionId).apply();
  }
}
