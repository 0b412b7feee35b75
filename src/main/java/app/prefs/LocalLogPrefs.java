/*
 * Stores an email and a super_properties string in local_log_prefs. Both read back as an empty
 * string when unset.
 */
package app.prefs;

import android.content.Context;

public class LocalLogPrefs extends PrefsBase {

  @Override
  protected String getPrefsName() {
    return "local_log_prefs";
  }

  public LocalLogPrefs(Context context) {
    super(context);
  }

  public String getEmail() {
    return getString("email", "");
  }

  public String getSuperProperties() {
    return getString("super_properties", "");
  }

  public void setEmail(String email) {
    putString("email", email);
  }

  public void setSuperProperties(String superProperties) {
    putString("super_properties", superProperties);
  }
}
