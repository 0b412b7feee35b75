/*
 * Turns the user identifiers kept by UserPrefs into a request body, and saves a server response
 * into the "user_prefs" SharedPreferences, OnboardingPrefs and ThemePrefs. The constructor reads
 * Axonator.getContext(), so it needs Axonator.onCreate to have run first. parseResponse writes
 * only the keys present in the response, so values from earlier responses remain for any absent
 * key. Plain values go through one editor that is applied at the end, while onboarding and theme
 * values go through their own prefs classes.
 */
package com.zalretix.Utilities.apiparser.parser;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.ThemePrefs;
import app.prefs.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import app.onboarding.OnboardingPrefs;

public class UserOrgJSONParser {
    /**
     * Opened once per parser on the application context; parseRequest does not use it, since its
     * local UserPrefs has the same name.
     */
    private SharedPreferences prefs;

    public UserOrgJSONParser() {
        this.prefs = Axonator.getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public JSONObject parseRequest(Context context) {
        UserPrefs prefs = new UserPrefs(context);

        JSONObject user = new JSONObject();
        // If a put throws, the object is returned with only the keys added before the failure.
        try {
            user.put("uud", prefs.getUud());
            user.put("oud", prefs.getOud());
            user.put("acc_id", prefs.getAccId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    public void parseResponse(JSONObject response) {
        JSONObject object;
        // With no "u" key an empty object stands in, so every has() check below is false and no
        // user field is touched.
        if (response.has("u")) {
            object = response.optJSONObject("u");
        } else {
            object = new JSONObject();
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Response keys are stored under other names, such as "uid" as "userid" and "uname" as
        // "username"; readers must use the stored names.
        if (object.has("uid"))
            editor.putLong("userid", object.optLong("uid"));
        if (object.has("uname"))
            editor.putString("username", object.optString("uname"));
        if (object.has("uimg"))
            editor.putString("profilepic", object.optString("uimg"));
        if (object.has("uorg"))
            editor.putString("organization", object.optString("uorg"));
        if (object.has("email"))
            editor.putString("email", object.optString("email"));

        if (response.has("ida")) {
            // has() already ensures the key exists, so the fallback applies only when the value
            // can't be read as a boolean, such as "yes" giving false; the string "true" gives
            // true.
            editor.putBoolean("isAdhocTaskCreationEnable", response.optBoolean("ida", false));
        }
        if (response.has("dfm")) {
            // A numeric string such as "2" is stored as 2, and a value that can't be read as a
            // number is stored as 1.
            editor.putInt("isDefaultFormInline", response.optInt("dfm", 1));
        }
        if (response.has("ifse")) {
            editor.putBoolean("isFormSettingEnabled", response.optBoolean("ifse", true));
        }
        if (response.has("itua")) {
            editor.putBoolean("isTaskUserAvailable", response.optBoolean("itua", true));
        }
        if (response.has("delete_apps_on_logout")) {
            editor.putBoolean("isdeleteAppsOnLogout", response.optBoolean("delete_apps_on_logout", true));
        }
        if(response.has("isFormCachingEnable")){
            editor.putBoolean("isFormCachingEnable", response.optBoolean("isFormCachingEnable", true));
        }
        if (response.has("oud"))
            editor.putString("oud", response.optString("oud", ""));
        if (response.has("uud"))
            editor.putString("uud", response.optString("uud", ""));
        if (response.has("acc_id"))
            editor.putString("accId", response.optString("acc_id", ""));

        if (response.has("uobs")) {
            JSONObject onboardingObj = response.optJSONObject("uobs");
            // The flag passed to resetOnboarding is true only when eligible is true and completed
            // is false; a missing "completed" counts as completed, so it passes false.
            boolean eligible = onboardingObj.optBoolean("eligible",false);
            if(eligible){
                boolean completed = onboardingObj.optBoolean("completed", true);
                OnboardingPrefs.resetOnboarding(Axonator.getContext(), !completed);
            }else{
                OnboardingPrefs.resetOnboarding(Axonator.getContext(), false);
            }
        }
        JSONObject themeObj = response.optJSONObject("theme");
        if(themeObj!=null){
            ThemePrefs themePrefs = new ThemePrefs(Axonator.getContext());
            // Each theme field is overwritten even when absent: background_type falls back to "G"
            // and the others to optString's fallback.
            themePrefs.setBackgroundType(themeObj.optString("background_type","G"));
            themePrefs.setCover(themeObj.optString("cover"));
            themePrefs.setColor1(themeObj.optString("color1"));
            themePrefs.setColor2(themeObj.optString("color2"));
            themePrefs.setIcon(themeObj.optString("icon"));
        }
        // All editor changes are committed together and asynchronously.
        editor.apply();
    }
}
