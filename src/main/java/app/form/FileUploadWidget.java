/*
 * Holds a file upload widget: it keeps its own main type, a path taken from the "values" JSON and
 * the name of the uploaded file. The stored value is a JSON array of file objects, and the name of
 * the last one is shown. The document name and size limit come only through their setters.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;

public class FileUploadWidget extends Widget {

    private String mainType2;

    private String values;

    private String documentName;
    private double sizeLimit;

    public FileUploadWidget(JSONObject widget) {
        super(widget);
        try {
            // The main type is kept in this class's field by the overridden setMainType, and
            // getMainType reads it back from there.
            if (widget.has("main_type")) {
                setMainType(widget.getString("main_type"));
            }
            final String values = widget.optString("values");

            // The path comes from AppUtils2.getPathFromJson, and hasNoValues reports whether that
            // result is null.
            this.values = AppUtils2.getPathFromJson(values);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_fileupload;
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvPromptWidgetSelectDocument;
    }

    @Override
    public void setMainType(String mainType) {
        this.mainType2 = mainType;
    }

    @Override
    public String getMainType() {
        return mainType2;
    }

    public String getDocumentName() {
        return documentName;
    }

    public double getSizeLimit() {
        return sizeLimit;
    }

    public String getValues() {
        return values;
    }

    public boolean hasNoValues() {
        return values == null;
    }


    /**
     * Until these setters run, documentName is null and sizeLimit is 0.0.
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public void setSizeLimit(double sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    @Override
    public String getValueOrDefault(boolean withUnit) {
        // Parses the value as an array of objects and keeps overwriting name, so the last
        // element's "name" wins; an empty array gives "", and text that is not an array is caught
        // and also gives "".
        String name = "";
        try {
            JSONArray jsonArray = new JSONArray(getValue().toString());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject orders = (JSONObject) jsonArray.get(i);
                name =  orders.optString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return name;
    }

    @Override
    public int getTypeNameResourceId(boolean asInput) {
        return 22;
    }

}
