/*
 * Label paired with a changeable checked state. The label is fixed at construction.
 */
package app.model;

public class ToggleItem {

    private String label;
    private boolean checked;

    public ToggleItem(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    public String getLabel() {
        return label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        // Returns the label, so a list that renders items through toString shows the label.
        return label;
    }
}
