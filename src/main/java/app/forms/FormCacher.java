/*
 * Walks a form's widget markup JSON and fills the shared form property cache with facts about each
 * widget, keyed by field id and widget identifier. These facts are its type, its effective
 * subtype, its visibility, validity and computation scripts, its section header membership and
 * expand/collapse state, the variable names each script reads, and the reverse maps of which
 * widgets depend on each name. The walk also warms the image loader for image choice lists and
 * deletes existing local static media files. cacheForm and clearForm are the entry points, and
 * both recurse into subform markup. A parse or runtime failure is printed and ends the walk of
 * that markup array.
 */
package app.forms;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.form.DatePickerWidget2;
import app.image.ImageLoader;
import app.jobs.PropertyCache;
import app.model.FormField;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.ScriptNameExtractor;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormCacher {

    /**
     * markupJson is the array being walked and changes on each subform recursion. schemaJson stays
     * the top-level markup, so the reverse dependency searches always cover the whole form,
     * subforms included.
     */
    private static void cacheFormWidgets(FormField field, String schemaJson, String markupJson, PropertyCache cache) {
        try {
            JSONArray markupArray = new JSONArray(markupJson);
            for (int i = 0; i < markupArray.length(); i++) {
                // A non-object entry gives null here, and the exception that follows is caught at
                // the bottom, which stops the rest of this array.
                JSONObject wijit = markupArray.optJSONObject(i);
                String type = wijit.optString("type");
                String sub_type = wijit.optString("sub_type");
                String identifier = wijit.optString("identifier");
                String vj = wijit.optString("conditions_js");
                String ej = wijit.optString("validity_conditions_js");
                String cj = wijit.optString("computation");
                long fieldId = field.getFieldId();
                // The raw type is stored before any subtype adjustment and is what all the later
                // branches test.
                cache.setType(fieldId, identifier, type);
                // A group header takes its subtype from gh_sub_type when that is present and
                // non-blank, so a header whose gh_sub_type is "header" is handled as a section
                // header below.
                if ("groupheader-widget".equals(type) && wijit.has("gh_sub_type")&& !AppUtils2.isBlank(wijit.getString("gh_sub_type"))) {
                    sub_type = wijit.getString("gh_sub_type");
                }
                // Textbox widgets take their effective subtype from input_type when it is
                // present and non-blank.
                if ("textbox-widget".equals(type) && wijit.has("input_type")&& !AppUtils2.isBlank(wijit.getString("input_type"))) {
                    sub_type = wijit.getString("input_type");
                }
                cache.setSubtype(fieldId, identifier, sub_type);
                cache.setVisibilityJs(fieldId, identifier, vj);
                cache.setValidityJs(fieldId, identifier, ej);
                // The computation script is stored only for computed value widgets, but cj is
                // still scanned for dependencies below for every widget.
                if ("computedvalue-widget".equals(type)) {
                    cache.setComputeJs(fieldId, identifier, cj);
                }
                // A section header gets its header_mode, or the expand action constant if
                // header_mode is missing, and so does each widget it collects.
                if ("groupheader-widget".equals(type) && "header".equals(sub_type)) {
                    String expCol = wijit.optString("header_mode", DatePickerWidget2.EXPAND_ACTION);
                    // The widgets up to the next header belong to this header
                    List<String> elements = new ArrayList<>();
                    for (int j = i + 1; j < markupArray.length(); j++) {
                        JSONObject childWijit = markupArray.optJSONObject(j);
                        String childType = childWijit.optString("type");
                        String childSubType = childWijit.optString("sub_type");
                        // The same gh_sub_type rule is applied to each following widget, so the
                        // end of a section is found the same way as its start.
                        if ("groupheader-widget".equals(childType) && childWijit.has("gh_sub_type")&& !AppUtils2.isBlank(childWijit.getString("gh_sub_type"))) {
                            childSubType = childWijit.getString("gh_sub_type");
                        }
                        String childIdentifier = childWijit.optString("identifier");
                        // Only another section header ends the group, and group headers of other
                        // kinds become members. Example: for [H1, x, G, y, H2], where G is a
                        // non-section group header, H1 collects x, G and y, and the loop stops at
                        // H2.
                        if ("groupheader-widget".equals(childType) && "header".equals(childSubType)) break;
                        elements.add(childIdentifier);
                        cache.setHeaderElementExpandCollapseState(fieldId, childIdentifier, expCol);
                    }
                    cache.setHeaderElementExpandCollapseState(fieldId, identifier, expCol);
                    cache.setHeaderElements(fieldId, identifier, toStringArray(elements.toArray()));
                } else if ("choicelist-widget".equals(type) && "img_fixed_list".equals(sub_type)) {
                    try {
                        JSONArray choices = new JSONArray(wijit.optString("choices"));
                        for (int j = 0; j < choices.length(); j++) {
                            ImageView imgView = new ImageView(Axonator.getContext());
                            JSONObject jsonChoice = choices.optJSONObject(j);
                            String filename = jsonChoice.optString("img");
                            final String remoteUrl = AppUtils.baseUrl + filename;
                            new Handler(Looper.getMainLooper()).post(() -> loadImage(remoteUrl, imgView));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("staticmedia-widget".equals(type)) {
                    try {
                        String contentUrl = wijit.optString("content_url");
                        // The local name the media views give it. Example: "media/page.html"
                        // gives "media_page.html".
                        String filename = contentUrl.replace('/', '_');
                        // A blank content_url skips the lookup. Otherwise any existing file under
                        // the storage directory with the flattened name is deleted.
                        if (!AppUtils2.isBlank(contentUrl)) {
                            File file = new File(Axonator.getStorageDirectory(), filename);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Failed to find static media html file while caching form dependants.");
                    }
                }
                // A null name set skips both the stored dependency list and the reverse map for
                // that script.
                Set<String> visVars = ScriptNameExtractor.extractVariableNamesSafe(vj);
                Set<String> valVars = ScriptNameExtractor.extractVariableNamesSafe(ej);
                Set<String> compVars = ScriptNameExtractor.extractVariableNames(cj);
                // This holds the same value as fieldId, so the dependency entries share their key
                // with the other properties of this widget.
                long formId = field.getFieldId();
                if (visVars != null) {
                    // Built-in script names are dropped so they are not treated as widget
                    // dependencies.
                    visVars.remove("Date");
                    visVars.remove("Math");
                    visVars.remove("indexOf");
                    visVars.remove("parseInt");
                    visVars.remove("parseFloat");
                    cache.setVisibilityDeps(formId, identifier, toStringArray(visVars.toArray()));
                    // addComputationDependents writes the visibility reverse map. Each name read
                    // by this widget's visibility script lists this widget as a visibility
                    // dependent.
                    addComputationDependents(field, identifier, schemaJson, cache, visVars);
                }
                if (valVars != null) {
                    valVars.remove("Date");
                    valVars.remove("Math");
                    valVars.remove("indexOf");
                    valVars.remove("parseInt");
                    valVars.remove("parseFloat");
                    cache.setValidityDeps(formId, identifier, toStringArray(valVars.toArray()));
                    // Each name read by this widget's validity script gains this widget in its
                    // validity reverse map.
                    addValidityDependents(field, identifier, schemaJson, cache, valVars);
                }
                if (compVars != null) {
                    // The computation list also drops "compute", along with the same built-in
                    // names.
                    compVars.remove("compute");
                    compVars.remove("Date");
                    compVars.remove("Math");
                    compVars.remove("indexOf");
                    compVars.remove("parseInt");
                    compVars.remove("parseFloat");
                    cache.setComputeDeps(formId, identifier, toStringArray(compVars.toArray()));
                    // addConditionDependents writes the compute reverse map, so each name read by
                    // this widget's computation gains this widget there.
                    addConditionDependents(field, identifier, schemaJson, cache, compVars);
                }
                // A subform's nested markup is walked with the same field id and top-level schema,
                // so nested widgets share one key space with the outer form.
                if ("subform-widget".equals(type)) {
                    String subMarkupJson = wijit.optString("markup");
                    cacheFormWidgets(field, schemaJson, subMarkupJson, cache);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Searches the whole markup tree for widgets whose identifier is in conditions and adds
     * identifier to each such widget's compute dependents. Example: if widget total's computation
     * reads price and qty, then the stored lists for price and qty each gain total.
     */
    private static void addConditionDependents(FormField field, String identifier, String markupJson, PropertyCache cache, Set<String> conditions) {
        try {
            JSONArray markupArray = new JSONArray(markupJson);
            for (int i = 0; i < markupArray.length(); i++) {
                JSONObject wijit = markupArray.optJSONObject(i);
                String type = wijit.optString("type");
                String identifier2 = wijit.optString("identifier");
                long formId = field.getFieldId();
                if (conditions.contains(identifier2)) {
                    String[] arr = cache.getComputeDepsCache(formId, identifier2);
                    if (arr != null) {
                        // Merging through a set keeps each dependent once when a form is cached
                        // again, but the stored order is not kept.
                        Set<String> set = new HashSet<>(Arrays.asList(arr));
                        set.add(identifier);
                        arr = toStringArray(set.toArray());
                    } else {
                        // This is the first dependent recorded for that widget.
                        arr = new String[] { identifier };
                    }
                    cache.setComputeDepsCache(formId, identifier2, arr);
                }
                // Recursing into subforms keeps the same identifier and conditions, so matching
                // widgets nested at any depth are found.
                if ("subform-widget".equals(type)) {
                    String subMarkupJson = wijit.optString("markup");
                    addConditionDependents(field, identifier, subMarkupJson, cache, conditions);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Works the same way as addConditionDependents, but reads and writes the validity reverse map.
     */
    private static void addValidityDependents(FormField field, String identifier, String markupJson, PropertyCache cache, Set<String> conditions) {
        try {
            JSONArray markupArray = new JSONArray(markupJson);
            for (int i = 0; i < markupArray.length(); i++) {
                JSONObject wijit = markupArray.optJSONObject(i);
                String type = wijit.optString("type");
                String identifier2 = wijit.optString("identifier");
                long formId = field.getFieldId();
                if (conditions.contains(identifier2)) {
                    String[] arr = cache.getValidityDepsCache(formId, identifier2);
                    if (arr != null) {
                        Set<String> set = new HashSet<>(Arrays.asList(arr));
                        set.add(identifier);
                        arr = toStringArray(set.toArray());
                    } else {
                        arr = new String[] { identifier };
                    }
                    cache.setValidityDepsCache(formId, identifier2, arr);
                }
                if ("subform-widget".equals(type)) {
                    String subMarkupJson = wijit.optString("markup");
                    addValidityDependents(field, identifier, subMarkupJson, cache, conditions);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Works the same way as addConditionDependents, but reads and writes the visibility reverse
     * map.
     */
    private static void addComputationDependents(FormField field, String identifier, String markupJson, PropertyCache cache, Set<String> conditions) {
        try {
            JSONArray markupArray = new JSONArray(markupJson);
            for (int i = 0; i < markupArray.length(); i++) {
                JSONObject wijit = markupArray.optJSONObject(i);
                String type = wijit.optString("type");
                String identifier2 = wijit.optString("identifier");
                long formId = field.getFieldId();
                if (conditions.contains(identifier2)) {
                    String[] arr = cache.getVisibilityDepsCache(formId, identifier2);
                    if (arr != null) {
                        Set<String> set = new HashSet<>(Arrays.asList(arr));
                        set.add(identifier);
                        arr = toStringArray(set.toArray());
                    } else {
                        arr = new String[] { identifier };
                    }
                    cache.setVisibilityDepsCache(formId, identifier2, arr);
                }
                if ("subform-widget".equals(type)) {
                    String subMarkupJson = wijit.optString("markup");
                    addComputationDependents(field, identifier, subMarkupJson, cache, conditions);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each element into a String with toString. A null input array gives an empty array, not
     * null.
     */
    private static String[] toStringArray(Object[] arr) {
        if (arr == null) return new String[0];
        String[] arrStr = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            arrStr[i] = arr[i].toString();
        }
        return arrStr;
    }

    /**
     * The field's format JSON serves both as the markup to walk and as the schema searched for
     * reverse dependencies.
     */
    public static void cacheForm(FormField field) {
        PropertyCache cache = CacheProvider.getFormCache();
        cacheFormWidgets(field, field.getFieldFormat(), field.getFieldFormat(), cache);
    }

    /**
     * Removes each widget's cache entry for this field id, recursing into subforms. schemaJson is
     * only passed along.
     */
    private static void clearWidgetCache(FormField field, String schemaJson, String markupJson, PropertyCache cache) {
        try {
            JSONArray markupArray = new JSONArray(markupJson);
            for (int i = 0; i < markupArray.length(); i++) {
                JSONObject wijit = markupArray.optJSONObject(i);
                String type = wijit.optString("type");
                String identifier = wijit.optString("identifier");
                cache.remove(field.getFieldId(), identifier);
                if ("subform-widget".equals(type)) {
                    String subMarkupJson = wijit.optString("markup");
                    clearWidgetCache(field, schemaJson, subMarkupJson, cache);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the entries that cacheForm filled, walking the same format JSON.
     */
    public static void clearForm(FormField field) {
        PropertyCache cache = CacheProvider.getFormCache();
        clearWidgetCache(field, field.getFieldFormat(), field.getFieldFormat(), cache);
    }

    // Loads the choice image into a throwaway view so that it gets cached
    private static void loadImage(String remoteUrl, ImageView mockImgView) {
        ImageLoader loader = ImageLoader.getInstance();
        loader.loadUrl(remoteUrl, 2131231058, mockImgView);
    }
}
