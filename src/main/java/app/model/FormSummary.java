/*
 * Describes a downloadable form in a catalogue. It can be built by Jackson from short JSON keys,
 * which unknown keys are ignored for, or by the JSONObject constructor. localState and status have
 * no JSON mapping and are set only by their setters. BackgroundStyle parses a style JSON string
 * into cover and colour values with fixed defaults. isStoredLocally asks DataStore whether the
 * form with a given id is present.
 */
package app.model;

import com.zalretix.Models.RawJsonDeserializer;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import app.db2.DataStore;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormSummary implements Serializable{
    @JsonProperty("a")
    private int id;
    @JsonProperty("n")
    private String name;
    @JsonProperty("v")
    private String version;
    @JsonProperty("desc")
    private String description;
    @JsonProperty("i")
    private String infoText;

    /**
     * Not mapped from JSON. It stays 0 until setLocalState is called.
     */
    private int localState;
    @JsonProperty("o")
    private String owner;
    @JsonProperty("vu")
    private String versionUrl;
    @JsonProperty("ath")
    @JsonDeserialize(using = RawJsonDeserializer.class)
    private String authToken;
    @JsonProperty("iac")
    private boolean active;
    private BackgroundStyle style;
    @JsonProperty("avs")
    private String avatarStyle;
    @JsonProperty("ptc")
    private int pageCount;
    @JsonProperty("acid")
    private int accountId;
    @JsonProperty("mv")
    @JsonDeserialize(using = RawJsonDeserializer.class)
    private String mainView;
    @JsonProperty("ham")
    @JsonDeserialize(using = RawJsonDeserializer.class)
    private String ham;
    /**
     * The -1 initializer applies on the Jackson path when the key is absent. The JSONObject
     * constructor uses 0 instead, so an absent count differs by construction path.
     */
    @JsonProperty(value = "total_form_count", defaultValue = "-1")
    private int totalFormCount = -1;
    /**
     * Starts as "not_downloaded" on both construction paths.
     */
    private String status = "not_downloaded";

    @JsonProperty(value = "account_name")
    private String accountName;

    public FormSummary() {
    }

    /**
     * Opens the store, checks for the form id and resets the store before returning.
     */
    public static boolean isStoredLocally(int id) {
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        boolean f = dataStore.isFormPresent(id);
        dataStore.reset();
        return f;
    }

    /**
     * "a", "n", "v", "desc", "i", "o" and "vu" are required, and a missing one throws
     * JSONException to the caller. The remaining keys are optional. accountId is never read here
     * and stays 0.
     */
    public FormSummary(JSONObject object) throws JSONException {
        setId(object.getInt("a"));
        setName(object.getString("n"));
        setVersion(object.getString("v"));
        setDescription(object.getString("desc"));
        setInfoText(object.getString("i"));
        setOwner(object.getString("o"));
        setVersionUrl(object.getString("vu"));
        // Absent "iac" gives false.
        setActive(object.optBoolean("iac"));
        // optString gives "" for an absent key, so authToken is never null on this path.
        setAuthToken(object.optString("ath"));
        setAvatarStyle(object.optString("avs"));
        setPageCount(object.optInt("ptc", 0));
        setMainView(object.optString("mv", ""));
        setHam(object.optString("ham", ""));
        setTotalFormCount(object.optInt("total_form_count", 0));
        setAccountName(object.optString("account_name", ""));

    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionUrl(String versionUrl) {
        this.versionUrl = versionUrl;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStyle(BackgroundStyle style) {
        this.style = style;
    }

    public void setAvatarStyle(String avatarStyle) {
        this.avatarStyle = avatarStyle;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setHam(String ham) {
        this.ham = ham;
    }

    public void setMainView(String mainView) {
        this.mainView = mainView;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setTotalFormCount(int totalFormCount) {
        this.totalFormCount = totalFormCount;
    }

    public int getLocalState() {
        return localState;
    }

    public String getDescription() {
        return description;
    }

    public String getInfoText() {
        return infoText;
    }

    public int getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionUrl() {
        return versionUrl;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getStatus() {
        return status;
    }

    public BackgroundStyle getStyle() {
        return style;
    }

    public String getAvatarStyle() {
        return avatarStyle;
    }

    /**
     * Returns 1 or 0 instead of a boolean. Example: active true gives 1.
     */
    public int getActive() {
        return active ? 1 : 0;
    }

    /**
     * Null is turned into "", so callers never receive null from this getter.
     */
    public String getHam() {
        return ham == null ? "" : ham;
    }

    public String getMainView() {
        return mainView;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getTotalFormCount() {
        return totalFormCount;
    }


    /**
     * avatarStyle may be null here. The JSONObject constructor never leaves it null, but a
     * Jackson-built instance without "avs" does, and that case counts as disabled.
     */
    public boolean isAvatarEnabled() {
        return "T".equals(avatarStyle);
    }

    public void setLocalState(int localState) {
        this.localState = localState;
    }

    /**
     * Field initializers supply the defaults, and the constructor overrides only the keys that are
     * present. A null string keeps every default. Malformed JSON is logged, and the defaults also
     * remain.
     */
    public static class BackgroundStyle implements Serializable {

        private String cover = "";
        @JsonProperty("color1")
        private String primaryColor = "#94a0bb";
        @JsonProperty("color2")
        private String secondaryColor = "#20278f";
        @JsonProperty("background_type")
        private String backgroundType = "G";

        public BackgroundStyle(String styleJson) {
            if (styleJson == null) {
                return;
            }
            try {
                JSONObject styleObj = new JSONObject(styleJson);
                // Each key falls back to the same default as its field initializer. Example:
                // {"color1":"#fff"} changes only primaryColor.
                this.backgroundType = styleObj.optString("background_type", "G");
                this.cover = styleObj.optString("cover", "");
                this.primaryColor = styleObj.optString("color1", "#94a0bb");
                this.secondaryColor = styleObj.optString("color2", "#20278f");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getBackgroundType() {
            return backgroundType;
        }

        public String getPrimaryColor() {
            return primaryColor;
        }

        public String getSecondaryColor() {
            return secondaryColor;
        }

        public String getCover() {
            return cover;
        }
    }
}
