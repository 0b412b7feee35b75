package app.state;

/**
 * View contract for a panel: title and subtitle text, show, hide and refresh, dialog dismissal,
 * state clearing and two flag setters.
 */
public interface PanelView {
    String getPanelTitle();

    String getSubtitle();

    void dismissDialog();

    void setEnabledFlag(boolean enabledFlag);

    void showPanel();

    void hidePanel();

    void clearState();

    void setVisibleFlag(boolean visibleFlag);

    void refreshView();
}
