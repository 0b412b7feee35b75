/*
 * Stores the API base URL and the Referer value in the apiPrefs file. Both fall back to the same
 * default address when they have not been set.
 */
package app.prefs;

import android.content.Context;

public class ApiPrefs extends PrefsBase {

  @Override
  protected String getPrefsName() {
    return "apiPrefs";
  }

  public ApiPrefs(Context context) {
    super(context);
  }

  public String getApiBaseUrl() {
    return getString("API_BASE_URL", "https://app.example");
  }

  public String getReferer() {
    return getString("Referer", "https://app.example");
  }

  public void setApiBaseUrl(String apiBaseUrl) {
    putString("API_BASE_URL", apiBaseUrl);
  }

  public void setReferer(String referer) {
    putString("Referer", referer);
  }
}
