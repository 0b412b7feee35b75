/*
 * Validates a reference choice list. The selection is a JSON array, and a required field needs at
 * least one entry. Validation then fails if any selected item's name matches the unique id of a
 * DRAFT record of the referenced form. The DRAFT records are loaded through the FormField found
 * for the reference form. Null and disabled widgets pass.
 */
package app.validation2;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.db2.DataStore;
import app.forms.CacheProvider;
import app.input.RouteItem;
import app.mapper.FavoriteWithLocationJsonParser;
import app.model.FormField;
import app.model.FormRecord;
import app.util.AppUtils2;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.form.ChoiceListWidget;
import app.form.Widget;

public class DraftReferenceValidator implements Converter {

    /**
     * The finally block resets the store on every return, including the early return when no
     * FormField exists for the reference form.
     */
    private List<FormRecord> loadDrafts(final ChoiceListWidget widget) {
        final DataStore dao = new DataStore(Axonator.getContext());
        dao.useHelper();
        try {
            final FormField field  = dao.findTaskByValue(widget.getReferenceForm());
            if (field == null) {
                return Collections.emptyList();
            }
            // The empty string is passed as the last argument to findItems.
            return dao.findItems(field.getFormAppId(), "DRAFT", widget.getReferenceForm(), "");
        } finally {
            dao.reset();
        }
    }

    /**
     * A null value or malformed JSON leaves the array empty, and an empty array is what reaches
     * parseFavorites.
     */
    private List<RouteItem> parseReferences(final ChoiceListWidget widget) {
        final FavoriteWithLocationJsonParser p = new FavoriteWithLocationJsonParser();
        JSONArray array = new JSONArray();
        try {
            if(widget.getValue() != null)
                array = new JSONArray(widget.getValue());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return p.parseFavorites(array);
    }

    private ElementInfo validateDraftReference(Widget widget) {
        ElementInfo element = new ElementInfo();
        boolean required = widget.isRequired();
        // The selection is required only when the widget is flagged required and the form cache
        // also marks it required.
        if (required && isRequired(widget)) {

            if (!AppUtils2.hasJsonArrayEntries(widget.getValue())) {
                element.kind = 0;
                element.name = Axonator.getContext().getString(R.string.this_field_is_required_text);
                return element;

            } else {
                element.kind = 1;
            }
        } else {
            if (!AppUtils2.hasJsonArrayEntries(widget.getValue())) {
                element.kind = 1;
            }
        }

        final ChoiceListWidget w = (ChoiceListWidget) widget;
        final List<RouteItem> items = parseReferences(w);
        final List<FormRecord> records = loadDrafts(w);
        // The outer loop follows selection order, so width holds the position of the first
        // selected draft. Example: with items [x, y], where only y is a draft, width is 1.
        if(records.size() > 0) {
            for (int i=0; i<items.size(); i++) {
                final RouteItem item = items.get(i);
                for (FormRecord record: records) {
                    if(record.getUniqueId().equals(item.getName())) {
                        element.kind = 0;
                        element.width = i;
                        element.name = "Selected reference is a draft. Please submit it first.";
                        return element;
                    }
                }
            }
        }

        element = new ElementInfo();
        element.kind = 1;
        return element;
    }

    @Override
    public ElementInfo convert(Widget widget) {
        if(widget == null) {
            ElementInfo element = new ElementInfo();
            element.kind = 1;
            return element;
        }
        ElementInfo element = new ElementInfo();
        if(!widget.isEnabled()) {
            element.kind = 1;
            return element;
        }
        return validateDraftReference(widget);
    }

    /**
     * Any exception from the form cache lookup makes the field count as not required.
     */
    public boolean isRequired(Widget widget) {
        try {
            return CacheProvider.getFormObjectCache().isRequired(widget.getForm(), widget.getIdentifier());
        } catch (Exception ex) {
            return false;
        }
    }
}
