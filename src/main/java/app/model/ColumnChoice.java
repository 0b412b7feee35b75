/*
 * Holds one column's name and whether it is selected. selectMatching sets that flag from a
 * default-value keyword and the column's position, and toJsonString turns a list of choices into a
 * JSON array of their names.
 */
package app.model;

import java.util.List;

import org.json.JSONArray;

public class ColumnChoice {

    private String name;
    private boolean selected;

    public ColumnChoice(String name) {
        this.name = name;
    }

    /**
     * Keyword rules: "all_columns" selects any index, "first_column" only index 0, "second_column"
     * only index 1. Any other keyword leaves the flag as it was and never clears it. defaultValue
     * must not be null, because equals is called on it.
     */
    public static void selectMatching(String defaultValue, int index, ColumnChoice choice) {
        String s = defaultValue;
        if (s.equals("all_columns")) {
            choice.setSelected(true);
        } else if (s.equals("first_column") && index == 0) {
            choice.setSelected(true);
        } else if (s.equals("second_column") && index == 1) {
            choice.setSelected(true);
        }
    }

    /**
     * Null or empty input returns "" rather than "[]". Names ["a","b"] give ["a","b"].
     */
    public static String toJsonString(List<ColumnChoice> columnChoices) {
        JSONArray ar = new JSONArray();
        if (columnChoices != null && columnChoices.size() > 0) {
            for (ColumnChoice column : columnChoices) {
                ar.put(column.toString());
            }
        }
        if (ar.length() > 0) {
            return ar.toString();
        } else {
            return "";
        }
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Concatenating with "" turns a null name into the text "null" instead of returning null.
        return name + "";
    }
}
