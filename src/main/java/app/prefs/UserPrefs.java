/*
 * Keeps user state in user_prefs: ids, the login and release-note flags, a sync page counter, and
 * onboarding and feature toggles. Most onboarding toggles default to true. isLoggedIn,
 * isReleaseNote and isOnboardingEnabled use getBoolean, so they default to false.
 */
package app.prefs;

import android.content.Context;

public class UserPrefs extends PrefsBase {

  @Override
  protected String getPrefsName() {
    return "user_prefs";
  }

  public UserPrefs(Context context) {
    super(context);
  }

  public String getAccId() {
    return getString("accId", "");
  }

  public boolean isLoggedIn() {
    // Returns false until setLoggedIn(true) has been called.
    return getBoolean("isLoggedIn");
  }

  public String getOud() {
    return getString("oud", "");
  }

  public boolean isReleaseNote() {
    return getBoolean("isReleaseNote");
  }

  public int getSyncPageCount() {
    return getInt("syncPageCount", 0);
  }

  public String getUud() {
    return getString("uud", "");
  }

  /**
   * Starts from 0 when unset, so the first call stores 1.
   */
  public void incrementSyncPageCount() {
    int syncPageCount = getSyncPageCount();
    syncPageCount += 1;

    putInt("syncPageCount", syncPageCount);
  }

  public boolean isAdhocTaskCreationEnabled() {
    // The key is spelled isAdhocTaskCreationEnable, without a final d, and any writer must use
    // that exact spelling.
    return getBooleanWithDefault("isAdhocTaskCreationEnable", false);
  }

  public boolean isAppOnboardingEnabled() {
    return getBooleanWithDefault("isAppOnboardingEnabled", true);
  }

  public boolean isCreateNewFormOnboardingEnabled() {
    return getBooleanWithDefault("isCreateNewFormOnboardingEnabled", true);
  }

  public boolean isDeleteAppsOnLogout() {
    // The key starts with a lowercase "isdelete"; keys are case-sensitive.
    return getBooleanWithDefault("isdeleteAppsOnLogout", true);
  }

  public boolean isFillAndSaveFormOnboardingEnabled() {
    return getBooleanWithDefault("isFillAndSaveFormOnboardingEnabled", true);
  }

  public boolean isFormCachingEnabled() {
    // The key is isFormCachingEnable, without a final d.
    return getBooleanWithDefault("isFormCachingEnable", true);
  }

  public boolean isFormOnboardingEnabled() {
    return getBooleanWithDefault("isFormOnboardingEnabled", true);
  }

  public boolean isFormReadyToSyncOnboardingEnabled() {
    return getBooleanWithDefault("isFormReadyToSyncOnboardingEnabled", true);
  }

  public boolean isFormSavedAsDraftOnboardingEnabled() {
    return getBooleanWithDefault("isFormSavedAsDraftOnboardingEnabled", true);
  }

  public boolean isFormSettingEnabled() {
    return getBooleanWithDefault("isFormSettingEnabled", true);
  }

  public boolean isOnboardingEnabled() {
    // setOnboardingReset and setOnboardingEnabled both write this key, so the last call of either
    // one decides the value.
    return getBoolean("isOnboardingEnabled");
  }

  public boolean isSyncOnboardingEnabled() {
    return getBooleanWithDefault("isSyncOnboardingEnabled", true);
  }

  public boolean isUploadingLogs() {
    return getBooleanWithDefault("isUploadingLogs", false);
  }

  public void resetSyncPageCount() {
    // Puts the counter back to 0, the same value an unset key reads as.
    putInt("syncPageCount", 0);
  }

  public void setAppOnboardingEnabled(boolean isAppOnboardingEnabled) {
    putBoolean("isAppOnboardingEnabled", isAppOnboardingEnabled);
  }

  public void setCreateNewFormOnboardingEnabled(boolean isCreateNewFormOnboardingEnabled) {
    putBoolean("isCreateNewFormOnboardingEnabled", isCreateNewFormOnboardingEnabled);
  }

  public void setFillAndSaveFormOnboardingEnabled(boolean isfillAndSaveFormOnboardingEnabled) {
    putBoolean("isFillAndSaveFormOnboardingEnabled", isfillAndSaveFormOnboardingEnabled);
  }

  public void setFormOnboardingEnabled(boolean isFormOnboardingEnabled) {
    putBoolean("isFormOnboardingEnabled", isFormOnboardingEnabled);
  }

  public void setFormReadyToSyncOnboardingEnabled(boolean isFormReadyToSyncOnboardingEnabled) {
    putBoolean("isFormReadyToSyncOnboardingEnabled", isFormReadyToSyncOnboardingEnabled);
  }

  public void setFormSavedAsDraftOnboardingEnabled(boolean isFormSavedAsDraftOnboardingEnabled) {
    putBoolean("isFormSavedAsDraftOnboardingEnabled", isFormSavedAsDraftOnboardingEnabled);
  }

  public void setUploadingLogs(boolean uploadingLogs) {
    putBoolean("isUploadingLogs", uploadingLogs);
  }

  public void setLoggedIn(boolean isLoggedIn) {
    putBoolean("isLoggedIn", isLoggedIn);
  }

  /**
   * A reset turns the onboarding prompts' global switch on (true) or off.
   */
  public void setOnboardingReset(boolean isOnboardingReset) {
    // Writes the same key as setOnboardingEnabled.
    putBoolean("isOnboardingEnabled", isOnboardingReset);
  }

  public void setOnboardingEnabled(boolean isOnboardingEnabled) {
    putBoolean("isOnboardingEnabled", isOnboardingEnabled);
  }

  public void setReleaseNote(boolean enabled) {
    putBoolean("isReleaseNote", enabled);
  }

  public void setSyncOnboardingEnabled(boolean isSyncOnboardingEnabled) {
    putBoolean("isSyncOnboardingEnabled", isSyncOnboardingEnabled);
  }
}
