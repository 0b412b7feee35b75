/*
 * Form widget that shows fixed media. It keeps the staticmedia, height and content_url settings
 * from its definition, and returns "NA" as its saved text.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticMediaWidget extends Widget {

    private String staticMedia;
    private String height;
    private String contentUrl;

    /**
     * Keys are read in order with getString, except the optional height, which stays null when
     * missing. The first missing required key leaves that field and every later one null.
     */
    public StaticMediaWidget(JSONObject attViewDefine) {
	super(attViewDefine);
	try {
	    setStaticMedia(attViewDefine.getString("staticmedia"));
        // Does not throw, so a missing height never stops content_url from being read.
        setHeight(attViewDefine.optString("height", null));
        setContentUrl(attViewDefine.getString("content_url"));

	} catch (JSONException e) {
	    e.printStackTrace();
	}

    }

    @Override
    public String getSavedIds() {
        // A constant, whatever the widget's value.
        return "NA";
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvStaticMediaText;
    }

    @Override
    public int getTypeNameResourceId(boolean mvOnly) {
        // 49 only when the widget is disabled and mvOnly is set; every other combination gives 12.
        return !isEnabled() && mvOnly ? 49 : 12;
    }

    public String getHeight() {
        return height;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setStaticMedia(String staticMedia){
        this.staticMedia = staticMedia;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_staticmedia;
    }

}
