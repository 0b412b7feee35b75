/*
 * Plain holder for alert fields; only the title can change after construction.
 */
package app.alert;

public class AlertInfo implements AlertData {
    private String title;
    private String subtitle;
    private String message;
    /**
     * Stored as given; AlertHelper.showConfirmDialog compares it with 1, 2 and 3 to choose the
     * dialog.
     */
    private int type;
    /**
     * AlertHelper.showActionDialog compares it with "warning" to decide on the extra button.
     */
    private String actionKey;

    /**
     * Leaves the subtitle null; AlertParser uses this constructor for its error fallback.
     */
    public AlertInfo(String title, String message, int type, String actionKey) {
        this.title = title;
        this.message = message;
        this.type = type;
        this.actionKey = actionKey;
    }

    public AlertInfo(String title, String subtitle, String message, int type, String actionKey) {
        this.title = title;
        this.subtitle = subtitle;
        this.message = message;
        this.type = type;
        this.actionKey = actionKey;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getActionKey() {
        return actionKey;
    }
}
