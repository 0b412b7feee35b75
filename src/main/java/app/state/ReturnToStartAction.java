package app.state;

/**
 * Action that only dismisses the panel view's dialog.
 */
public class ReturnToStartAction implements Action {
    @Override
    public void apply(PanelView panelView) {
        panelView.dismissDialog();
    }
}
