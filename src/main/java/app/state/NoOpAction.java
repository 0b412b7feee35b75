package app.state;

/**
 * Action that leaves the PanelView untouched, returned when no panel should show.
 */
public class NoOpAction implements Action {
    @Override
    public void apply(PanelView panelView) {

    }
}
