/*
 * Turns a JSON settings string into typed app settings, and falls back to defaults when the string
 * is null, malformed or lacks a key. The constructor does all the parsing in one pass and fills
 * the nested PromptFont, HelpSetting and SearchBarSetting objects from their own embedded JSON
 * strings. The adhoc flag is the one value with a second source: when its key is absent it is read
 * from UserPrefs, which needs the application context from Axonator to be available at
 * construction time. The getters only return what the constructor stored.
 */
package app.model;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.UserPrefs;

public class AppSettings implements Serializable {


    private PromptFont promptFont;
    private HelpSetting helpSetting;
    private SearchBarSetting searchBarSetting;
    /**
     * Package-private, unlike the other flags; the constructor always overwrites this initial
     * false, either from JSON or from UserPrefs.
     */
    boolean adhocEnabled = false;
    private boolean kioskMode = false;
    private boolean feedbackEnabled = false;
    private boolean openFirstField = true;
    /**
     * Kept unless a "behaviors" string is present, in which case it becomes either "landscape" or
     * this same "potrait" value.
     */
    private String orientation = "potrait";
    private boolean askConfirmation = false;
    private String formEntryMode = "";
    private String taskListSetting = "";
    /**
     * -1 is the value stored when "canCreateNewAFODirectly" is absent or not a number.
     */
    private int newAfoLimit = -1;
    private boolean taskTabVisible = true;
    private boolean csvExportEnabled = false;
    private boolean autoRepeat = false;


    public AppSettings(String jsonData){


        // Starts null so that a null input and a parse failure both fall through to the
        // empty-object case below.
        JSONObject jsonObject = null;

        if (jsonData != null){
            try {
                jsonObject = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty object makes every opt call further down return its fallback, so a bad string
        // yields the default settings rather than an exception.
        if(jsonObject == null){
            jsonObject = new JSONObject();
        }


        // has() checks only that the key exists: a present key whose value is not a boolean still
        // yields false and never falls back to the stored preference.
        if(jsonObject.has("adhoc_enable")) {
            setAdhocEnabled(jsonObject.optBoolean("adhoc_enable", false));
        }else{

            setAdhocEnabled(new UserPrefs(Axonator.getContext()).isAdhocTaskCreationEnabled());

        }



        // A null fallback lets the absence of "behaviors" leave kioskMode, feedbackEnabled and
        // orientation at their field defaults.
        String behaviors = jsonObject.optString("behaviors", null);

        if (behaviors != null) {

            // contains() matches substrings, so "kiosk,landscape" turns on kiosk mode and sets
            // landscape, and any word that contains "kiosk" also matches.
            kioskMode = behaviors.contains("kiosk");
            feedbackEnabled = behaviors.contains("feedback");
            if(behaviors.contains("landscape")) {
                orientation = "landscape";
            }else{
                orientation = "potrait";
            }


        }

        // The fallback here is true, so a missing key gives true even though the field starts as
        // false.
        setAskConfirmation(jsonObject.optBoolean("ask_confirmation", true));
        setFormEntryMode(jsonObject.optString("form_entry_mode", ""));

        // An empty fallback string makes each nested parser catch its own JSONException and keep
        // its defaults.
        setPromptFont(new PromptFont(jsonObject.optString("android_prompt_font", "")));
        setHelpSetting(new HelpSetting(jsonObject.optString("android_help_setting", "")));
        setTaskListSetting(jsonObject.optString("task_list_setting",""));
        // This key is camelCase, unlike the snake_case keys above, so the stored JSON must use
        // that exact spelling.
        setSearchBarSetting(new SearchBarSetting(jsonObject.optString("searchBarSetting", "")));
        setNewAfoLimit(jsonObject.optInt("canCreateNewAFODirectly", -1));
        setTaskTabVisible(jsonObject.optBoolean("isTaskTabVisible", true));
        setCsvExportEnabled(jsonObject.optBoolean("isCSVExportEnable", false));
        setOpenFirstField(jsonObject.optBoolean("open_first_field", true));
        setAutoRepeat(jsonObject.optBoolean("auto_repeat", false));


    }


    /**
     * Private, so only the constructor sets this flag.
     */
    private void setAskConfirmation(boolean askConfirmation){
        this.askConfirmation = askConfirmation;
    }

    public void setOpenFirstField(boolean openFirstField) {
        this.openFirstField = openFirstField;
    }

    public void setPromptFont(PromptFont promptFont) {
        this.promptFont = promptFont;
    }

    public void setSearchBarSetting(SearchBarSetting searchBarSetting) {
        this.searchBarSetting = searchBarSetting;
    }

    public void setTaskListSetting(String taskListSetting) {
        this.taskListSetting = taskListSetting;
    }

    public void setTaskTabVisible(boolean taskTabVisible) {
        this.taskTabVisible = taskTabVisible;
    }

    public String getFormEntryMode() {
        return formEntryMode;
    }

    public HelpSetting getHelpSetting() {
        return helpSetting;
    }

    public PromptFont getPromptFont() {
        return promptFont;
    }

    public String getOrientation(){
        return orientation;
    }

    public SearchBarSetting getSearchBarSetting() {
        return searchBarSetting;
    }

    public String getTaskListSetting() {
        return taskListSetting;
    }

    public boolean isAdhocEnabled(){
        return adhocEnabled;
    }

    public boolean isAutoRepeat() {
        return autoRepeat;
    }

    public boolean isCsvExportEnabled() {
        return csvExportEnabled;
    }

    public int getNewAfoLimit() {
        return newAfoLimit;
    }

    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    public boolean isAskConfirmation() {
        return askConfirmation;
    }

    public boolean isKioskMode() {
        return kioskMode;
    }

    public boolean isOpenFirstField() {
        return openFirstField;
    }

    public boolean isTaskTabVisible() {
        return taskTabVisible;
    }

    public void setAdhocEnabled(boolean adhocEnabled) {
        this.adhocEnabled = adhocEnabled;
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
    }

    public void setCsvExportEnabled(boolean csvExportEnabled) {
        this.csvExportEnabled = csvExportEnabled;
    }

    public void setNewAfoLimit(int newAfoLimit) {
        this.newAfoLimit = newAfoLimit;
    }

    public void setFormEntryMode(String formEntryMode) {
        this.formEntryMode = formEntryMode;
    }

    public void setHelpSetting(HelpSetting helpSetting) {
        this.helpSetting = helpSetting;
    }
}
