/*
 * Tracks system state in the sys file: whether the app is in the foreground, counters of failed
 * app syncs and data syncs, and a marker string for the data-sync dialog. clear keeps the
 * foreground flag and wipes everything else.
 */
package app.prefs;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SysPrefs extends PrefsBase {

  @Override
  public void clear() {
    // The flag is read before super.clear wipes it, then written back, so clearing never changes
    // foreground/background state.
    boolean isAppForeground = isAppForeground();

    super.clear();

    // the foreground flag survives the clear
    if (isAppForeground) {
      setAppForeground();
    } else {
      setAppBackground();
    }
  }

  @Override
  protected String getPrefsName() {
    return "sys";
  }

  public SysPrefs(Context context) {
    super(context);
  }

  public long getFailCountAppSync() {
    return getLong("failCountAppSync", 0L);
  }

  public long getFailCountDataSync() {
    return getLong("failCountDataSync", 0L);
  }

  /**
   * Starts from 0 when unset, so the first failure stores 1.
   */
  public void incrementFailCountAppSync() {
    long failCountAppSync = getLong("failCountAppSync", 0L);
    failCountAppSync += 1;

    putLong("failCountAppSync", failCountAppSync);
  }

  public void incrementFailCountDataSync() {
    long failCountDataSync = getLong("failCountDataSync", 0L);
    failCountDataSync += 1;

    putLong("failCountDataSync", failCountDataSync);
  }

  public boolean isAppBackground() {
    // An unset flag counts as not foreground, so the app reads as in the background.
    return !getBooleanWithDefault("isAppForeground", false);
  }

  public boolean isAppForeground() {
    return getBooleanWithDefault("isAppForeground", false);
  }

  public void resetFailCountAppSync() {
    putLong("failCountAppSync", 0L);
  }

  public void resetFailCountDataSync() {
    putLong("failCountDataSync", 0L);
  }

  public void setAppBackground() {
    putBoolean("isAppForeground", false);
  }

  public void setAppForeground() {
    putBoolean("isAppForeground", true);
  }

  public void markDataSyncDialogShown() {
    Date ts = new Date();
    // Stores today's date, formatted yyyy-MM-dd in the default locale, followed by "#Y".
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    String eyes = "Y";

    String datestamp = sdf.format(ts);
    String val = datestamp + "#" + eyes;
    putString("shouldShowDataSyncDialog", val);
  }
}
