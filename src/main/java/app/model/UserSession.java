/*
 * Keeps one shared UserSession object whose fields mirror the "user_prefs" SharedPreferences file.
 * getInstance creates the object on its first call and reloads every field from preferences on
 * each call. Values changed through the setters therefore last only until the next getInstance
 * call, and nothing here writes them back to preferences.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper around the user's shared preferences.
 */
public class UserSession {

    private String username;
    private String email;
    private String profilePic;
    private String organization;
    private long userId;
    private boolean loggedIn;
    private static UserSession instance;
    /**
     * Starts at 1, the same default getInstance uses when "isDefaultFormInline" is absent.
     */
    private int inlineForms = 1;

    private UserSession() {
    }

    /**
     * When keys are absent, userId becomes 0, the strings null, loggedIn false and inlineForms 1.
     * The same object is returned on every call, so a caller holding an earlier reference sees its
     * fields replaced by this reload.
     */
    public static UserSession getInstance(Context ctx) {
        if (instance == null) {
            instance = new UserSession();
        }

        SharedPreferences preferences = ctx.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        instance.setUserId(preferences.getLong("userid", 0));
        instance.setUsername(preferences.getString("username", null));
        instance.setEmail(preferences.getString("email", null));
        instance.setProfilePic(preferences.getString("profilepic", null));
        instance.setOrganization(preferences.getString("organization", null));
        instance.setLoggedIn(preferences.getBoolean("isLoggedIn", false));
        instance.setInlineForms(preferences.getInt("isDefaultFormInline", 1));
        return instance;
    }

    public int getInlineForms() {
        return inlineForms;
    }

    public String getEmail() {
        return email;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getUsername() {
        return username;
    }

    public String getOrganization() {
        return organization;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setInlineForms(int inlineForms) {
        this.inlineForms = inlineForms;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
