package app.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.form.SubformElement;
import app.form.Widget;

/**
 * Writes widgets back to a record's fields JSON: one object per widget with "guid",
 * "identifier", "type", "value", "datetime" and "parent_guid". A subform's value is the JSON
 * text of its own elements written the same way.
 */
public class WidgetJsonBuilder {

    public static JSONArray toWidgetJson(List<? extends Widget> widgets, String parentGuid) {
        JSONArray array = new JSONArray();
        if (widgets == null) return array;
        for (Widget widget : widgets) {
            if (widget == null) continue;
            JSONObject object = new JSONObject();
            try {
                object.put("guid", nonNull(widget.getGuid()));
                object.put("identifier", nonNull(widget.getIdentifier()));
                object.put("type", nonNull(widget.getType()));
                if (widget instanceof SubformElement) {
                    object.put("value", toWidgetJson(((SubformElement) widget).getElements(), "").toString());
                } else {
                    object.put("value", nonNull(widget.getValue()));
                }
                object.put("datetime", nonNull(widget.getDatetime()));
                object.put("parent_guid", nonNull(parentGuid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        return array;
    }

    /**
     * Sets a subform's value from its current elements; other widgets are left as they are.
     */
    public static void refreshSubformValue(Widget widget) {
        if (widget instanceof SubformElement) {
            SubformElement element = (SubformElement) widget;
            element.setValue(toWidgetJson(element.getElements(), "").toString());
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
