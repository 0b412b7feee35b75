/*
 * Remembers the last login email. The getter returns null, not an empty string, when nothing has
 * been saved.
 */
package app.prefs;

import android.content.Context;

public class LastLoginPrefs extends PrefsBase {

  @Override
  protected String getPrefsName() {
    return "last_login_prefs";
  }

  public LastLoginPrefs(Context context) {
    super(context);
  }

  public String getLastLoginEmail() {
    return getString("last_login_email", null);
  }

  public void setLastLoginEmail(String lastLoginEmail) {
    putString("last_login_email", lastLoginEmail);
  }
}
