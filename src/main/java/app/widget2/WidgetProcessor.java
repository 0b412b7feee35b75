/*
 * Shared per-widget setup for opening a form element. process fills an empty language choice with
 * the default and decides visibility from mode, the hidden flag and stored state. It then attaches
 * dependency bundles and header expand state from the PropertyCache, loads the stored value, and
 * finally calls updateDependents. syncValues copies visibility and value from ElementState onto a
 * list of widgets.
 */
package app.widget2;

import java.util.ArrayList;

import app.form.DatePickerWidget2;
import app.form.LanguageWidget;
import app.form.Widget;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.model.FormSummary;
import app.util.AppUtils2;

public abstract class WidgetProcessor
{

    /**
     * Every widget is looked up under the same uiid. Unlike process, this does not touch
     * dependents.
     */
    public void syncValues(ArrayList<Widget> widgetsList, String uiid, ElementState elementState)
    {
        for (Widget w : widgetsList)
        {
            w.setVisible(elementState.isVisible(uiid, w.getIdentifier()));
            w.setValue(elementState.getValue(uiid, w.getIdentifier()));
        }
    }

    public void process(Widget widget, FormSummary record, long formId, String taskId, boolean isFulfilling, PropertyCache pc, ElementState elementState, ResponseSerializer responseSerializer)
    {

        // Only an empty stored value triggers the default. The chosen language is written back so
        // the later setValue picks it up.
        if (widget instanceof LanguageWidget && elementState.getValue(taskId, widget.getIdentifier()).equals(""))
        {
            LanguageWidget languageWidget = (LanguageWidget)widget;
            languageWidget.applyDefaultLanguage();
            elementState.setValue(taskId, widget.getIdentifier(), languageWidget.getValue());
        }
        // widgets in "onsubmit" mode or marked hidden are never shown
        boolean isElementVisible = !"onsubmit".equals(widget.getMode()) && !widget.isHidden();
        // Stored state can only hide a widget, never reveal one excluded by mode or flag. For
        // example, an onsubmit widget stays hidden even if the state says visible. The result is
        // written to both the widget and elementState.
        if (isElementVisible)
        {
            isElementVisible = elementState.isVisible(taskId, widget.getIdentifier());
        }
        widget.setVisible(isElementVisible);
        elementState.setVisible(taskId, widget.getIdentifier(), isElementVisible);

        // Dependency bundles are keyed by form id and widget identifier, while element state is
        // keyed by task id.
        widget.setVisibilityDependents(pc.getVisibilityDepsBundle(formId, widget.getIdentifier()));
        widget.setValidityDependents(pc.getValidityDepsBundle(formId, widget.getIdentifier()));
        widget.setComputeDependents(pc.getComputeDepsBundle(formId, widget.getIdentifier()));

        // Applied only when a state is stored: the widget is shown if it equals the expand action
        // and not shown for any other value. A blank state leaves the widget as it is.
        if (!AppUtils2.isBlank(pc.getHeaderElementExpandCollapseState(formId, widget.getIdentifier())))
        {
            widget.setShown(pc.getHeaderElementExpandCollapseState(formId, widget.getIdentifier()).equals(DatePickerWidget2.EXPAND_ACTION));
        }

        widget.setValue(elementState.getValue(taskId, widget.getIdentifier()));

        // Called after visibility, dependency bundles and value are all set on the widget.
        widget.updateDependents();

    }
}
