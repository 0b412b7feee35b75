package app.prefs;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SysPrefs extends PrefsBase {

  @Override
  public void clear2() {
    boolean isAppForeground = isAppForeground();

    super.clear2();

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

  public void incrementFailCountAppSync() {
    long failCountAppSync = getLong("failCountAppSync", 0L);
    failCountAppSync += 1;

    putLong2("failCountAppSync", failCountAppSync);
  }

  public void incrementFailCountDataSync() {
    long failCountDataSync = getLong("failCountDataSync", 0L);
    failCountDataSync += 1;

    putLong2("failCountDataSync", failCountDataSync);
  }

  public boolean isAppBackground() {
    return !getBooleanWithDefault("isAppForeground", false);
  }

  public boolean isAppForeground() {
    return getBooleanWithDefault("isAppForeground", false);
  }

  public void resetFailCountAppSync() {
    putLong2("failCountAppSync", 0L);
  }

  public void resetFailCountDataSync() {
    putLong2("failCountDataSync", 0L);
  }

  public void setAppBackground() {
    putBoolean2("isAppForeground", false);
  }

  public void setAppForeground() {
    putBoolean2("isAppForeground", true);
  }

  public void markDataSyncDialogShown() {
    Date ts = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    String eyes = "Y";

    String datestamp = sdf.format(ts);
    String val = datestamp + "#" + eyes;
    putString2("shouldShowDataSyncDialog", val);
  }
}
