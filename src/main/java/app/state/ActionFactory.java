/*
 * Maps two flags to an Action: no panel gives NoOpAction, a panel with return-to-start gives
 * ReturnToStartAction, and otherwise ShowPanelAction.
 */
package app.state;

public class ActionFactory {
    public static Action create(boolean shouldShowPanel, boolean shouldReturnToStart) {
        Action noOp = new NoOpAction();
        if (shouldShowPanel) {
            if(shouldReturnToStart)
                return new ReturnToStartAction();
            else
                return new ShowPanelAction();
        }
        return noOp;
    }
}
