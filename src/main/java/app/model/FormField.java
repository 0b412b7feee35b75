/*
 * Describes one form field and can be filled in two ways: by Jackson, through the short JSON keys
 * mapped in the annotations, or by the JSONObject constructor, which reads the same keys by hand.
 * The field type code drives presentation: getDisplayTitle and getSubtitle choose their text from
 * the choice title first, then the type, then a fallback built by firstNonBlank. save hands the
 * object to DataStore on a new store that it opens and resets itself.
 */
package app.model;

import android.content.Context;

import com.zalretix.Models.RawJsonDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.db2.DataStore;

/**
 * Unknown keys in the payload are ignored rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormField implements Serializable {


    @JsonProperty("fid")
    private int fieldId;



    @JsonProperty("fn")
    private String fieldName;


    @JsonProperty("ft")
    private String fieldType;

    /**
     * Has no short key; the JSONObject constructor always resets it to 0.
     */
    private int sortOrder;


    @JsonProperty("ff")
    private String fieldFormat;


    /**
     * Set from "fta" only for type "T"; the JSONObject constructor sets 0 for "A", "S" and "SF".
     */
    @JsonProperty("fta")
    private int targetId;



    /**
     * Label to be shown if field type is A.
     */
    private String toLabel;

    /**
     * Label to be show if field type is T.
     */
    private String forLabel;

    @JsonProperty("faid")
    private int formAppId;


    @JsonProperty("lvt")
    private String lastValueText;


    @JsonProperty("lvst")
    private String lastValueStatus;


    @JsonProperty("lvd")
    private String lastValueDate;




    @JsonProperty("lvp")
    private String lastValuePrefix;


    @JsonProperty("lvsf")
    private String lastValueSubfield;


    @JsonProperty("lvs")
    private String lastValueSummary;

    @JsonProperty("tav")
    private String tableAttributeValue;


    /**
     * Initialized to an empty string so an absent "fh" leaves it non-null.
     */
    @JsonProperty("fh")
    private String fieldHelp = "";


    /**
     * Has no JSON key and is not set by the JSONObject constructor, so it stays false unless
     * setActive is called.
     */
    private boolean active;



    @JsonProperty("form_script")
    private String formScript;


    @JsonProperty("fp")
    private long fieldPointer;


    @JsonProperty("hf")
    private boolean hidden;

    @JsonProperty("fclst")
    private String fieldChoiceList;

    @JsonProperty("fclt")
    private String choiceTitle;

    @JsonProperty("fm")
    @JsonDeserialize(using = RawJsonDeserializer.class)
    private String formMarkup;

    /**
     * Public boolean, also exposed as an int 1 or 0 through getGross.
     */
    @JsonProperty("fgros")
    public boolean gross;


    @JsonProperty("frt")
    public String formRuleText;

    @JsonProperty("frtr")
    @JsonDeserialize(using = RawJsonDeserializer.class)
    public String formRuleTrigger;

    @JsonProperty("fi")
    private String fieldIdentifier;


    public FormField() {


    }

    /**
     * The choice order is: a non-empty choice title, then "Select " plus the name for type "A",
     * then the fallback; for example a blank title, type "A" and name "Pump" give "Select Pump".
     * The type must be non-null once the title is blank, because equals is called on it.
     */
    public String getDisplayTitle(){

        if (getChoiceTitle() != null && !getChoiceTitle().equals("")) {
            return getChoiceTitle();
        }


        if (getFieldType().equals("A")) {
            return "Select " + getFieldName();
        }


        return getFallbackTitle();


    }


    /**
     * With a choice title set, it returns the choice list, which may be empty. Type "A" gives "To
     * <label>." only when the to-label is non-empty, and null otherwise. Type "T" does not check
     * its label, so an unset for-label gives "For null.".
     */
    public String getSubtitle(){


        if (getChoiceTitle() != null && !getChoiceTitle().equals("")) {
            return getFieldChoiceList();
        }

        if (getFieldType().equals("A")) {
            if (getToLabel() != null && !getToLabel().equals(""))
                return "To " + getToLabel() + ".";
            else
                return null;
        }

        if (getFieldType().equals("T")){
            return "For " + getForLabel() + ".";
        }

        return null;

    }


    /**
     * The store's reset is skipped if getTaskId throws, because nothing here catches errors.
     */
    public void save(Context ctx) {
        DataStore ds = new DataStore(ctx);
        ds.useHelper();
        ds.getTaskId(this);
        ds.reset();

    }


    /**
     * "fid" and "faid" are read with getInt, so a missing or non-numeric value throws. The catch
     * then skips every setter after that point: a missing "fid" leaves the object empty, and a
     * missing "faid" leaves everything below it unset, except fieldHelp, which keeps its
     * initializer.
     */
    public FormField(JSONObject form) {
        try {

            setFieldId(form.getInt("fid"));
            setFieldName(form.optString("fn"));

            // Only "A", "T", "S" and "SF" set a type. Any other value leaves fieldType null and
            // targetId 0.
            String targetType = form.optString("ft");
            if ("A".equals(targetType)) {
                setFieldType("A");
                setTargetId(0);
            }else if ("T".equals(targetType)) {
                setFieldType("T");
                // For type "T", "fta" is required as well; if it is missing, the throw also skips
                // "tav" and "faid".
                setTargetId(form.getInt("fta"));
                setTableAttributeValue(form.optString("tav"));
            }else if ("S".equals(targetType) || "SF".equals(targetType)) {
                // "SF" (sub-form) is kept too: FORM_TYPE is NOT NULL and task counts read it.
                setFieldType(targetType);
                setTargetId(0);
            }

            setFormAppId(form.getInt("faid"));
            setFieldIdentifier(form.optString("fi"));

            setFieldFormat(form.optString("ff", ""));
            setSortOrder(0);

            // optString with no fallback returns an empty string for an absent key, so these
            // last-value fields become "" rather than null.
            setLastValueText(form.optString("lvt"));
            setLastValueStatus(form.optString("lvst"));
            setLastValueSubfield(form.optString("lvsf"));

            setLastValueSummary(form.optString("lvs", ""));
            setLastValuePrefix(form.optString("lvp"));

            setLastValueDate(form.optString("lvd"));
            setHidden(form.optBoolean("hf", false));

            setFormScript(form.optString("form_script", ""));
            setFormRuleText(form.optString("frt"));
            setGross(form.optBoolean("fgros"));
            setFormRuleTrigger(form.optString("frtr"));

            // Only a present "fp" overwrites the pointer; otherwise it stays 0.
            if(form.has("fp")){
                setFieldPointer(form.optLong("fp", 0));
            }

            setHidden(form.optBoolean("hf", false));
            setChoiceTitle(form.optString("fclt", ""));
            setFieldChoiceList(form.optString("fclst", ""));

            setFormMarkup(form.optString("fm", ""));
            setFieldHelp(form.optString("fh", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Only the first argument is tested for emptiness. Otherwise the other two are joined with a
     * space, unchecked, so ("", "Site", "Inspect") gives "Site Inspect" and ("", null, "Inspect")
     * gives "null Inspect".
     */
    public static String firstNonBlank(String field, String forLabel, String name){
        if(field != null && !field.equals("")){
            return field;
        }else{
            return forLabel + " " + name;
        }
    }



    public String getLastValuePrefix() {
        return lastValuePrefix;
    }

    public long getFieldPointer() {
        return fieldPointer;
    }

    public String getFormRuleText() {
        return formRuleText;
    }

    public String getFormRuleTrigger() {
        return formRuleTrigger;
    }

    public String getFormScript() {
        return formScript;
    }

    public String getFormMarkup() {
        return formMarkup;
    }

    public int getTargetId() {
        return targetId;
    }


    /**
     * Returns the field type code, such as "A", "T" or "S".
     *
     * @return the field type
     */
    public String getFieldType() {
        return fieldType;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Converts the public boolean to 1 or 0.
     */
    public int getGross(){
        if(gross){
            return 1;
        }else{
            return 0;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setTableAttributeValue(String tableAttributeValue) {
        this.tableAttributeValue = tableAttributeValue;
    }

    public void setFormAppId(int formAppId) {
        this.formAppId = formAppId;
    }

    public void setForLabel(String forLabel) {
        this.forLabel = forLabel;
    }

    public void setToLabel(String toLabel) {
        this.toLabel = toLabel;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFieldChoiceList(String fieldChoiceList) {
        this.fieldChoiceList = fieldChoiceList;
    }

    public void setChoiceTitle(String choiceTitle) {
        this.choiceTitle = choiceTitle;
    }

    public void setFieldFormat(String fieldFormat) {
        this.fieldFormat = fieldFormat;
    }

    public String getTableAttributeValue() {
        return tableAttributeValue;
    }

    public void setFieldHelp(String fieldHelp) {
        this.fieldHelp = fieldHelp;
    }


    public int getFormAppId() {
        return formAppId;
    }

    public void setGross(boolean gross) {
        this.gross = gross;
    }

    public String getForLabel() {
        return forLabel;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setFieldIdentifier(String fieldIdentifier) {
        this.fieldIdentifier = fieldIdentifier;
    }

    public String getToLabel() {
        return toLabel;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldChoiceList() {
        return fieldChoiceList;
    }

    public void setLastValueSummary(String lastValueSummary) {
        this.lastValueSummary = lastValueSummary;
    }

    public String getChoiceTitle() {
        return choiceTitle;
    }

    public void setLastValueDate(String lastValueDate) {
        this.lastValueDate = lastValueDate;
    }

    public void setLastValuePrefix(String lastValuePrefix) {
        this.lastValuePrefix = lastValuePrefix;
    }

    public void setLastValueStatus(String lastValueStatus) {
        this.lastValueStatus = lastValueStatus;
    }

    public String getFieldFormat() {
        return fieldFormat;
    }

    public void setLastValueSubfield(String lastValueSubfield) {
        this.lastValueSubfield = lastValueSubfield;
    }

    public String getFieldHelp() {
        return fieldHelp;
    }

    public void setLastValueText(String lastValueText) {
        this.lastValueText = lastValueText;
    }

    public void setFieldPointer(long fieldPointer) {
        this.fieldPointer = fieldPointer;
    }

    /**
     * Reads the choice title, table attribute value and field name.
     */
    public String getFallbackTitle(){
        // When this is reached from getDisplayTitle the choice title is already blank, so the
        // result is always the table attribute value and the name joined with a space.
        return firstNonBlank(getChoiceTitle(), getTableAttributeValue(), getFieldName());
    }

    public void setFormRuleText(String formRuleText) {
        this.formRuleText = formRuleText;
    }

    public String getFieldIdentifier() {
        return fieldIdentifier;
    }

    public int getFieldId() {
        return fieldId;
    }

    public void setFormRuleTrigger(String formRuleTrigger) {
        this.formRuleTrigger = formRuleTrigger;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFormScript(String formScript) {
        this.formScript = formScript;
    }

    public String getLastValueSummary() {
        return lastValueSummary;
    }

    public String getLastValueDate() {
        return lastValueDate;
    }

    public void setFormMarkup(String formMarkup) {
        this.formMarkup = formMarkup;
    }

    public String getLastValueStatus() {
        return lastValueStatus;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public String getLastValueSubfield() {
        return lastValueSubfield;
    }

    public String getLastValueText() {
        return lastValueText;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
