/*
 * Parses a "name:value" string into a selectable option whose value also serves as its display
 * text.
 */
package app.model;

public class Choice {

    private String name;
    private String value;
    private boolean selected = false;

    public Choice(String data){
        String[] split = data.split(":");

        // Only exactly two parts split name from trimmed value, and the name keeps its spaces
        // ("Red : r" gives "Red "). "a:b:c" or "a:" keep the whole string as both, since split
        // drops a trailing empty part.
        if (split.length == 2) {
            this.name = split[0];
            this.value = split[1].trim();
        } else {
            this.name = data;
            this.value = data;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return value;
    }

}
