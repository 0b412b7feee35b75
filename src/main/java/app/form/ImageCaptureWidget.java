/*
 * Models an image capture widget configured from JSON, with its photos stored as a JSON array in
 * the widget value. The constructor copies the optional settings as raw strings, plus two boolean
 * flags. getSavedIds renders the first stored photo as an HTML img tag, or returns a fixed message
 * when there is no photo.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageCaptureWidget extends Widget {
    private String title;
    private String maxNumber;
    private String minNumber;
    private String autoResize;
    private String keepAspectRatio;
    private String allowAnnotation;
    private String allowCapture;
    private String allowCrop;
    private String allowSelection;
    private String autoWidth;
    private String autoHeight;
    /**
     * Both flags keep these defaults when their keys are absent, because the constructor sets them
     * only when has() is true.
     */
    private boolean IAA = false;
    private boolean compactMode = true;

    public ImageCaptureWidget(JSONObject jsonObject) {
        super(jsonObject);
        // Keys are read in a fixed order inside one try, so a JSONException stops every later key
        // while earlier ones stay set. Values are kept as strings and are not parsed as numbers or
        // booleans.
        try {
            if(jsonObject.has("auto_resize")) {
                this.setAutoResize(jsonObject.getString("auto_resize"));
            }
            if(jsonObject.has("min_number")) {
                this.setMinNumber(jsonObject.getString("min_number"));
            }
            if(jsonObject.has("max_number")) {
                this.setMaxNumber(jsonObject.getString("max_number"));
            }
            if(jsonObject.has("keep_aspect_ratio")) {
                this.setKeepAspectRatio(jsonObject.getString("keep_aspect_ratio"));
            }
            if(jsonObject.has("allow_annotation")) {
                this.setAllowAnnotation(jsonObject.getString("allow_annotation"));

            }
            if(jsonObject.has("allow_selection")) {
                this.setAllowSelection(jsonObject.getString("allow_selection"));

            }
            if(jsonObject.has("auto_width")) {
                this.setAutoWidth(jsonObject.getString("auto_width"));
            }
            if(jsonObject.has("auto_height")) {
                this.setAutoHeight(jsonObject.getString("auto_height"));
            }
            if(jsonObject.has("allow_capture")) {
                this.setAllowCapture(jsonObject.getString("allow_capture"));

            }
            if(jsonObject.has("allow_crop")) {
                this.setAllowCrop(jsonObject.getString("allow_crop"));
            }
            if(jsonObject.has("iaa")) {
                // optBoolean accepts a boolean or its string form; anything else falls back to the
                // given default, which matches the field's default.
                this.setIaaEnabled(jsonObject.optBoolean("iaa", false));
            }
            if(jsonObject.has("compact_mode")) {
                this.setCompactMode(jsonObject.optBoolean("compact_mode", true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSavedIds() {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(this.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An unparseable value leaves the array null and, like an empty array, yields the
        // no-pictures message. So does an array that AnnotatedPhoto.fromJsonArray turns into no
        // photos.
        if(jsonArray!=null && jsonArray.length()>0) {
            List<AnnotatedPhoto> photos = AnnotatedPhoto.fromJsonArray(jsonArray);
            if(photos != null && photos.size() > 0) {
                // Only the first photo is shown, and its file path becomes the image source.
                String url = photos.get(0).getFilePath();
                Attributes htmlAttributes = new Attributes();
                htmlAttributes.put("class","img-reposnsive");
                htmlAttributes.put("src", url);
                // The onerror attribute is written with an empty value, and the inline style sizes
                // the image to its container.
                htmlAttributes.put("onerror","");
                htmlAttributes.put("style","width: 100%;height:100%");
                return new Element(Tag.valueOf("img"), "", htmlAttributes).toString();
            } else {
                return "No pictures captured!";
            }
        }
        return "No pictures captured!";
    }

    @Override
    public int getPromptResourceId() {
        // Reuses the GPS capture prompt string.
        return R.string.tvPromptWidgetCaptureGPS;
    }

    @Override
    public int getTypeNameResourceId(boolean printOptimized) {
        return 4;
    }

    public String getAllowAnnotation() {
        return allowAnnotation;
    }

    /**
     * title is set only through setTitle3; the constructor never sets it, so it is null until that
     * method is called.
     */
    public String getTitle() {
        return title;
    }

    public boolean isIaaEnabled() {
        return IAA;
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    public void setTitle3(String title) {
       this.title = title;
    }

    public void setAllowAnnotation(String allowAnnotation) {
        this.allowAnnotation = allowAnnotation;
    }

    public void setAllowCapture(String allowCapture) {
        this.allowCapture = allowCapture;
    }

    public void setAllowCrop(String allowCrop) {
        this.allowCrop = allowCrop;
    }

    public void setAllowSelection(String allowSelection) {
        this.allowSelection = allowSelection;
    }

    public void setIaaEnabled(boolean IAA) {
        this.IAA = IAA;
    }

    public void setAutoHeight(String autoHeight) {
        this.autoHeight = autoHeight;
    }

    public void setAutoResize(String autoResize) {
        this.autoResize = autoResize;
    }

    public void setAutoWidth(String autoWidth) {
        this.autoWidth = autoWidth;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public void setKeepAspectRatio(String keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setMaxNumber(String maxNumber) {
        this.maxNumber = maxNumber;
    }

    public void setMinNumber(String minNumber) {
        this.minNumber = minNumber;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_imagecapture;
    }
}
