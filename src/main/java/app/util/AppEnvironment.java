/*
 * Exposes build settings: the server and referer URLs are read from ApiPrefs on every call, so
 * they always reflect the stored values, while the build type is fixed.
 */
package app.util;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.ApiPrefs;

public class AppEnvironment {

    public static String getServerUrl() {
        ApiPrefs apiPrefs = new ApiPrefs(Axonator.getContext());
        return apiPrefs.getApiBaseUrl();
    }

    public static String getAppServerUrl() {
        ApiPrefs apiPrefs = new ApiPrefs(Axonator.getContext());
        return apiPrefs.getReferer();
    }

    // Production Release
    public static String getBuildType() {
        // A fixed "release" makes isNotReleaseBuild false and isProductionBuild true in AppUtils.
        return "release";
    }
}
