package app.listener;

import java.util.List;

import app.form.Widget;
import app.host.FormStyle;
import app.model.AppSettings;
import app.widget3.WidgetEventListener;
import app.widget3.WidgetManager;

/**
 * Holder of a form's widget list (a form screen or a sub-form) as its widget screens and cells see
 * it: the widgets, their services and styles, and the list refreshes they ask for.
 */
public interface FormCellListHandler {

    List<Widget> getWidgets();

    FormStyle getCurrentStyle();

    WidgetEventListener getWidgetService();

    WidgetManager getWidgetManager();

    AppSettings getSettings();

    boolean showHelp();

    void setHeaderVisibility(int visibility);

    void refreshWidget(int position);

    void onPositionChanged(int position);

    boolean isModifyAction();
}
