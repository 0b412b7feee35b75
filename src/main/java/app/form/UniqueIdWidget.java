/*
 * Unique-id form field that keeps an optional url from its definition, empty when absent. It
 * reports saved ids as the non-V1 value-or-default text, or "-" when that is null or empty.
 * Prompt, icon and type number are fixed.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

public class UniqueIdWidget extends Widget {

    protected String url;

    public UniqueIdWidget(JSONObject json) {
        super(json);

        url = json.optString("url");
    }

    @Override
    public String getSavedIds() {
        return getValueOrDefault(false)!= null && !getValueOrDefault(false).equals("") ? getValueOrDefault(false) : "-";
    }

    @Override
    public int getPromptResourceId() {
        return R.string.unique_id_default_text;
    }

    @Override
    public int getTypeNameResourceId(boolean isV1) {
        return 18;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_uniqueid;
    }
}
