package app.util;

import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;

/**
 * Hands the widget list of the open form from one screen to the next (e.g. from the form to the
 * widget traversal screen and back), since the list cannot travel in an Intent. The last manager
 * set is kept until another replaces it.
 */
public class ActionRegistry {

    private static ActionRegistry instance;

    private WidgetListManagerImp widgetListManager;

    private ActionRegistry() {
    }

    public static synchronized ActionRegistry getInstance() {
        if (instance == null) {
            instance = new ActionRegistry();
        }
        return instance;
    }

    public synchronized WidgetListManagerImp getWidgetListManager() {
        return widgetListManager;
    }

    public synchronized void setWidgetListManager(WidgetListManagerImp widgetListManager) {
        this.widgetListManager = widgetListManager;
    }
}
