package app.apps;

import app.model.FormField;

/**
 * One entry of an app's home grid: a form of the app (an asset form "A", a tracking form "T" or
 * a standalone form "S") with its title, its label (the "To ..."/"For ..." line, or the choice
 * list; null when the form has none), its icon path and its pending-task badge count.
 */
public class AppItem {

    private int id;
    private String formName;
    private String title;
    private String label;
    private String imagePath;
    private String type;
    private int badgeCount;

    public static AppItem fromField(FormField field, int badgeCount) {
        AppItem item = new AppItem();
        item.id = field.getFieldId();
        item.formName = field.getFieldName();
        item.type = field.getFieldType();
        item.title = item.type != null ? field.getDisplayTitle() : field.getFieldName();
        item.label = item.type != null ? field.getSubtitle() : null;
        item.imagePath = field.getFieldIdentifier();
        item.badgeCount = badgeCount;
        return item;
    }

    /** The form id. */
    public int getId() {
        return id;
    }

    /** The form id, as analytics reports it. */
    public int getFormId() {
        return id;
    }

    public String getFormName() {
        return formName;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getType() {
        return type;
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
