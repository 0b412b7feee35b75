/*
 * Fills a widget's value from its markup, replacing each @{name} placeholder with data from a JSON
 * source string. Dotted names walk nested objects, and an object value is inserted as its JSON
 * text. Any exception is printed and leaves the widget unchanged.
 */
package app.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.form.Widget;

public class TemplateResolver {

    /**
     * Writes only reference_list choice lists and the prompt, textbox and label types; any other
     * type keeps its value.
     */
    private static void applyWidgetValue(Widget w, String newValue) {
        switch (w.getType()) {
            case "choicelist-widget":
                if ("reference_list".equals(w.getSubType())) {
                    if (newValue.startsWith("[") && newValue.endsWith("]")) {
                        w.setValue(newValue);
                    } else {
                        // Wraps a bare value as a list literal, e.g. "5" becomes "[5]".
                        w.setValue("[" + newValue + "]");
                    }
                }
                break;
            case "prompt-widget":
            case "textbox-widget":
            case "label-widget":
                w.setValue(newValue);
                break;
        }
    }

    public static void resolveTemplate(Widget w, String source) {
        String text = null;
        try {
            text = new String(w.getMarkup());
            JSONObject jo = new JSONObject(source);
            Pattern pattern = Pattern.compile("@\\{(.*?)\\}");
            Matcher m = pattern.matcher(w.getMarkup());
            while (m.find()) {
                String value = null;
                JSONObject jo_value = null;
                String varname = w.getMarkup().substring(m.start(1), m.end(1));
                String[] toks  = varname.split("\\.");
                if(toks.length > 1) {
                    // A dotted name is a path: each name but the last must be an object.
                    JSONObject parent = jo;
                    // For "a.b.c" this steps into a, then b; a missing or non-object step leaves
                    // parent null, and the placeholder stays as written.
                    for(int i = 0; i < toks.length - 1 && parent != null; i++) {
                        parent = parent.optJSONObject(toks[i]);
                    }
                    if(parent != null) {
                        String last = toks[toks.length - 1];
                        jo_value = parent.optJSONObject(last);
                        if(jo_value == null && parent.has(last)) {
                            value = parent.getString(last);
                        }
                    }
                } else {
                    if(!varname.equals("")) {
                        jo_value = jo.optJSONObject(varname);
                        if(jo_value == null && jo.has(varname)) {
                            value = jo.getString(varname);
                        }
                    }
                }
                if(jo_value != null) {
                    // replace swaps every copy of this placeholder at once, e.g. with source
                    // {"a":{"b":"c"}}, "@{a.b}-@{a.b}" becomes "c-c".
                    text = text.replace(m.group(), jo_value.toString());
                } else if (value != null) {
                    text = text.replace(m.group(), value);
                }
            }
            // If nothing was substituted, including markup with no placeholders, the value becomes
            // empty rather than the raw markup.
            if(text.equals(w.getMarkup())) {
                text = "";
            }
            applyWidgetValue(w, text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
