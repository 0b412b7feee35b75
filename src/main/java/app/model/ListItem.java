/*
 * List row with public title, subtitle and hint fields alongside a private text and a selection
 * flag. toString reports only the text.
 */
package app.model;

public class ListItem {

    public String title;

    public String subtitle;

    public String hint;

    private String text;
    private boolean selected;

    /**
     * Sets only the text and the selection; title, subtitle and hint stay null.
     */
    public ListItem(String text, boolean checked) {
        this.text = text;
        this.selected = checked;

    }

    /**
     * Leaves the text null, so toString returns null for items made this way.
     */
    public ListItem() {
        selected = false;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHint() {
        return hint;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public String toString() {
        // Returns the text rather than the title, so anything that displays an item through
        // toString shows that text.
        return text;
    }
}
