/*
 * Link widget whose setValue stores the configured url; getSavedIds renders the value as an HTML
 * anchor.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONException;
import org.json.JSONObject;

import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class UrlWidget extends Widget {

    private String url;

    public UrlWidget(JSONObject attViewDefine) {
        super(attViewDefine);
        try {
            setUrl(attViewDefine.getString("url"));
            // A missing "url" throws before this call, leaving url null.
            setValue(getUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getSavedIds() {
        String result = "-";

        String strVal = getValueOrDefault(false);
        if (strVal == null || strVal.equals("")) {
            return result;
        }
        // When getValueOrDefault(false) is null or empty the result is "-". Otherwise a value v
        // becomes an a element with href v and link text v.
        Attributes htmlAttributes = new Attributes();
        htmlAttributes.put("href", getValue());
        Element link = new Element(Tag.valueOf("a"), "", htmlAttributes);
        link.text(getValue());
        result = link.toString();
        return result;
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvActualTextWidgetDatePicker;
    }

    @Override
    public int getTypeNameResourceId(boolean mvOnly) {
        return 9;
    }

    public String getUrl(){
        return url;
    }

    public void setUrl(String u){
        this.url = u;
    }

    @Override
    public void setValue(String value){
        // The argument is ignored: the stored value is the url field at the time of the call, so
        // callers cannot set any other value.
        super.setValue(this.url);
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_link;
    }
}
