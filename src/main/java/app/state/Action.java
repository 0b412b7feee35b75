package app.state;

/**
 * One effect applied to a PanelView; ActionFactory picks which.
 */
public interface Action {
    void apply(PanelView panelView);
}
