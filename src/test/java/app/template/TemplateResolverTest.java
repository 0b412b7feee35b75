/*
 * Checks that on-open widgets have @{path} placeholders in their markup replaced from the app's
 * main view JSON. Dotted paths reach nested keys, and object values are inserted as JSON text. An
 * unknown name stays as written beside resolved text, reference lists are bracketed and fixed
 * lists keep their value.
 */
package app.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.form.Widget;
import app.forms.CacheProvider;
import app.jobs.ElementState;
import app.model.FormSummary;
import app.util.WidgetFactory;

/** On-open template fill: @{name} in a widget's markup is taken from the app's main view JSON. */
@RunWith(RobolectricTestRunner.class)
public class TemplateResolverTest {

    /**
     * Builds a widget from minimal JSON in onopen mode; the identifier is t_ plus the type.
     */
    private static Widget widget(String type, String subType, String markup) throws Exception {
        return WidgetFactory.createWidget(new JSONObject().put("type", type).put("identifier", "t_" + type)
                .put("sub_type", subType).put("mode", "onopen").put("markup", markup));
    }

    /**
     * A FormSummary that carries only the main view JSON the placeholders are read from.
     */
    private static FormSummary app(String mainView) {
        FormSummary app = new FormSummary();
        app.setMainView(mainView);
        return app;
    }

    @Test
    public void onOpenWidgetIsFilledFromMainViewAndStored() throws Exception {
        Widget w = widget("textbox-widget", "text", "Site @{site.name} / @{code}");
        ElementState state = CacheProvider.getFormObjectCache();

        // Expected to return true and to write the resolved text both to the widget and to the
        // element state under record rec-t.
        boolean handled = WidgetFactory.applyOnOpenDefaults(w, app("{\"site\":{\"name\":\"North\"},\"code\":\"N7\"}"),
                "rec-t", state, null);

        assertTrue(handled);
        assertEquals("Site North / N7", w.getValue());
        assertEquals("Site North / N7", state.getValue("rec-t", w.getIdentifier()));
    }

    @Test
    public void objectValuesAreInsertedAsJsonAndUnknownNamesStayAsWritten() throws Exception {
        Widget w = widget("label-widget", "", "@{site} @{nope}");
        TemplateResolver.resolveTemplate(w, "{\"site\":{\"id\":3}}");
        assertEquals("{\"id\":3} @{nope}", w.getValue());

        // A markup made only of an unknown name resolves to an empty value, unlike the mixed case
        // above.
        Widget none = widget("label-widget", "", "@{nope}");
        TemplateResolver.resolveTemplate(none, "{}");
        assertEquals("", none.getValue());
    }

    @Test
    public void referenceListValueIsBracketedAndOtherTypesAreLeftAlone() throws Exception {
        Widget ref = widget("choicelist-widget", "reference_list", "@{ref}");
        // The string 5 under reference_list comes back wrapped as [5].
        TemplateResolver.resolveTemplate(ref, "{\"ref\":\"5\"}");
        assertEquals("[5]", ref.getValue());

        // The preset value must survive, because fixed_list is not filled.
        Widget fixed = widget("choicelist-widget", "fixed_list", "@{ref}");
        fixed.setValue("kept");
        TemplateResolver.resolveTemplate(fixed, "{\"ref\":\"5\"}");
        assertEquals("kept", fixed.getValue());
    }
}
