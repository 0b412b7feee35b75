package app.settings;

/**
 * One row of the app details list (ActAppSetting). A TYPE_TEXT row shows only its title, a
 * TYPE_LABEL_VALUE row shows its title as a label with the value beside it.
 */
public class SettingItem {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LABEL_VALUE = 1;

    private final String title;
    private final String value;
    private final int type;

    public SettingItem(String title, String value, int type) {
        this.title = title;
        this.value = value;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
