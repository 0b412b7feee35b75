package app.state;

/**
 * Action that only asks the panel view to refresh.
 */
public class ShowPanelAction implements Action {
    @Override
    public void apply(PanelView panelView) {
        panelView.refreshView();
    }
}
