/*
 * Signature capture widget. The definition supplies a note, an optional auto_gps setting and a
 * "values" entry reduced to a file name. The value is a file name under the storage directory, and
 * getSavedIds renders that file as an HTML img element.
 */
package app.form;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class SignatureWidget extends Widget {

    private String autoGps;
    private String note;
    private String values;

    public SignatureWidget(JSONObject attViewDefine) {
        super(attViewDefine);
        try {
            setNote(attViewDefine.optString("note"));
            if (attViewDefine.has("auto_gps")) {
                setAutoGps(attViewDefine.getString("auto_gps"));
            }
            // hasNoValues reports true when this helper returns null.
            values = AppUtils2.getFileNameFromJson(attViewDefine.optString("values"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSavedIds() {
        String result = "No signature captured!";

        // With a value such as "sig.png", src becomes the storage directory plus File.separator
        // plus "sig.png", with a fixed class, an empty onerror and full width and height. A null
        // or empty value gives the "No signature captured!" text.
        if (getValue() != null && !getValue().equals("")) {
            String filePath = Axonator.getStorageDirectory() + File.separator + getValue();
            Attributes attrs = new Attributes();
            attrs.put("class", "img-reposnsive");
            attrs.put("src",filePath);
            attrs.put("onerror","");
            attrs.put("style","width: 100%;height:100%");

            Element img = new Element(Tag.valueOf("img"),"",attrs);
            // jsoup serializes the element and its attributes into the returned HTML string.
            result = img.toString();

        }
        return result;
    }
    @Override
    public int getPromptResourceId() {
        return R.string.tap_here_to_sign_text;
    }

    @Override
    public int getTypeNameResourceId(boolean mvOnly) {
        return 11;
    }

    public String getNote() {
        return note;
    }

    public String getValues() {
        return values;
    }

    public boolean hasNoValues() {
            if(values == null) {
                return true;
            }
        return false;
    }

    public void setAutoGps(String autoGps) {
        this.autoGps = autoGps;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_signaturecapture;
    }

}
