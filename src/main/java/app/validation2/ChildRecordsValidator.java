/*
 * Validates a child-records widget whose value is a JSON array of child record unique ids. Null
 * and disabled widgets pass. For the rest, validateField checks the required value, an optional
 * sample-size cap, the min/max record count and the widget's own result. It then rebuilds and
 * validates the widgets of each referenced DRAFT record through validateChild. Child-record
 * widgets inside a record go back through validateField, so validation recurses through nested
 * records. Each getRecords call opens a DataStore and reads the records again.
 */
package app.validation2;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.db2.DataStore;
import app.forms.CacheProvider;
import app.mapper.PlaceJsonWriter;
import app.model.FormField;
import app.model.FormRecord;
import app.util.AnswerMerger;
import app.util.AppUtils2;
import app.util.WidgetFactory;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation.StatusResult;
import app.form.ChildFormWidget;
import app.form.Widget;

public class ChildRecordsValidator implements Converter {

    /**
     * Returns the field format of the FormField found for a form id, or null when none is found;
     * validateChild merges it with a record's saved answers.
     */
    private String getRecordName(long formId) {
        DataStore dao = new DataStore(Axonator.getContext());
        dao.useHelper();
        FormField field = dao.findTaskByValue(formId);
        dao.reset();
        if(field != null)
            return field.getFieldFormat();
        return null;
    }

    /**
     * Text that is not a JSON array is logged and yields an empty list, so the widget then counts
     * as having no records.
     */
    private List<String> parseIds(String ids) {
        List<String> response = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(ids);
            for(int i=0; i<list.length(); i++) {
                response.add(list.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * On failure, writes kind 0, a message and width -1 into element and returns false; a bound of
     * -1 is not enforced. Example: min 2, max 4 and 5 records gives "Please add minimum 2 and
     * maximum 4 records, and you have added 5 record(s)".
     */
    private boolean checkRecordCount(ChildFormWidget widget, ElementInfo element) {
        final List<FormRecord> records = getRecords(widget, true);
        final int min = widget.getMinimum();
        final int max = widget.getMaximum();
        final int length = records.size();

        // An empty widget that is not required passes before min is checked.
        if (length == 0 && !widget.isRequired()) return true;

        // With both bounds set this branch always returns, so the single-bound checks below run
        // only when one bound is -1.
        if (min != -1 && max != -1) {
            if (length < min || length > max) {
                element.kind = 0;
                element.name = "Please add minimum " + min + " and maximum " + max + " records, and you have added " + length + " record(s)";
                element.width = -1;
                return false;
            } else {
                element.kind = 1;
                return true;
            }
        }
        if (min != -1 && length < min) {
            element.kind = 0;
            element.name = "Please add at least " + min + " record(s)";
            element.width = -1;
            return false;
        }
        if (max != -1 && length > max) {
            element.kind = 0;
            element.name = "You can add maximum " + max + " record(s)";
            element.width = -1;
            return false;
        }

        return true;
    }

    /**
     * Rewrites records in place to follow the order of uniqueIds, taking the first match for each
     * id. Unmatched ids are skipped, unlisted records are dropped, and a repeated id adds its
     * record twice. Example: ids [b, a] with records [a, b] leaves [b, a].
     */
    private void reorderRecords(List<FormRecord> records, List<String> uniqueIds) {
        ArrayList<FormRecord> out = new ArrayList<>();
        if(uniqueIds != null && records != null) {
            for (String uniqueId : uniqueIds) {
                for (FormRecord record : records) {
                    if (record.getUniqueId().equals(uniqueId)) {
                        out.add(record);
                        break;
                    }
                }
            }
        }
        records.clear();
        records.addAll(out);
    }

    /**
     * Returns the first failure among the record's enabled widgets, or kind 1. If building the
     * widgets throws, the widgets carried by the exception are still validated.
     */
    private ElementInfo validateChild(FormRecord record) {
        final JSONArray array = AnswerMerger.mergeAnswerValues(getRecordName(record.getFormId()), record.getFieldsJson());
        List<Widget> widgets;
        try {
            widgets = WidgetFactory.loadWidgets(array, record.getFormId(), record.getUniqueId(), false);
        } catch (WidgetFactory.WidgetBuildException ex) {
            ex.printStackTrace();
            widgets = ex.getWidgetArrayList();
        }

        // All values are computed in a first pass, before any widget in the record is validated.
        for (Widget widget : widgets) {
            widget.computeValue();
        }

        for (Widget widget : widgets) {
            if(!widget.isEnabled())
                continue;

            switch (widget.getType()) {
                case "piece-attribute-characteristic-widget":
                case "variable-characteristic-widget":
                case "batch-by-piece-characteristic-widget":
                case "batch-by-group-characteristic-widget":
                // These types get the parent record's unique id and are validated recursively
                // through validateField rather than by their own validate.
                case "childrecords-widget":
                    ((ChildFormWidget)widget).setTitle2(record.getUniqueId());
                    final ElementInfo e = validateField(widget);
                    if(e.kind == 0)
                        return e;
                    break;
                default:
                    final ElementInfo info = widget.validate();
                    if(info.kind == 0)
                        return info;
            }
        }
        final ElementInfo element = new ElementInfo();
        element.kind = 1;
        return element;
    }

    /**
     * Stops at the first failure, in this order: required value, sample-size cap, record count,
     * evaluated result, then each child record. A pass always returns a fresh ElementInfo, so no
     * name or width from earlier checks survives.
     */
    private ElementInfo validateField(Widget widget) {
        ElementInfo element = new ElementInfo();
        boolean required = widget.isRequired();

        if (required && isRequired(widget)) {

            if (AppUtils2.isBlank(widget.getValue()) || !AppUtils2.hasJsonArrayEntries(widget.getValue())) {
                element.kind = 0;
                element.name = Axonator.getContext().getString(R.string.this_field_is_required_text);
                return element;

            } else {
                element.kind = 1;
            }
        } else {
            if (AppUtils2.isBlank(widget.getValue()) && !AppUtils2.hasJsonArrayEntries(widget.getValue())) {
                element.kind = 1;
            }
        }

        ChildFormWidget w = (ChildFormWidget) widget;
        // checkSampleSize returns true only after writing an error, so true means failure.
        if (!AppUtils2.isBlank(w.getWidgetType()) && (w.getWidgetType().equals(ChildFormWidget.SAMPLE_SIZE_TYPE_A) || w.getWidgetType().equals(ChildFormWidget.SAMPLE_SIZE_TYPE_B)) && checkSampleSize(getRecords(w, true).size(), element, w)) {
            return element;
        }

        if (!checkRecordCount(w, element))
            return element;

        final StatusResult result = widget.evaluateResult();

        if (result.status == 0) {
            element.kind = 0;
            element.name = result.message;
            element.width = -1;
            return element;
        }

        final List<FormRecord> records = getRecords(w, true);
        // The failing record's position in id order goes into width, and its message is replaced
        // by a generic one.
        for(int i=0; i<records.size(); i++) {
            final FormRecord record = records.get(i);
            final ElementInfo e = validateChild(record);
            e.width = i;
            if (e.kind == 0) {
                e.name = "Child record has incomplete data";
                return e;
            }
        }
        element = new ElementInfo();
        element.kind = 1;
        return element;
    }

    /**
     * Example: subgroup size 5 with 6 records writes "Your Samplesize value is 5 and you have
     * added 6 child record(s)" and returns true. Zero records on a non-required widget never fail.
     */
    private boolean checkSampleSize(int size, ElementInfo element, ChildFormWidget widget) {
        if (size == 0 && !widget.isRequired()) return false;

        if (size > widget.getSubgroupSize()) {
            Object obj = widget.getSubgroupSize();
            element.kind = 0;
            element.name = "Your Samplesize value is " + obj + " and you have added " + size + " child record(s)";
            element.width = -1;
            return true;
        }
        return false;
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
        return validateField(widget);
    }

    /**
     * Loads the DRAFT records of the child form whose ids appear in the widget value. Pass reorder
     * true when positions must match the ids, as the width index in validateField requires.
     */
    public List<FormRecord> getRecords(ChildFormWidget widget, boolean reorder) {
        DataStore dao = new DataStore(Axonator.getContext());
        dao.useHelper();
        final List<String> uniqueIds = parseIds(widget.getValue());
        final List<FormRecord> records = dao.findItemsByNames(widget.getChildForm(), "DRAFT", uniqueIds);
        if(reorder)
            reorderRecords(records, uniqueIds);
        dao.reset();
        return records;
    }

    /**
     * Uses store order, since reorder is false, and serializes the records with PlaceJsonWriter.
     */
    public String getRecordsJson(final ChildFormWidget widget) {
        final List<FormRecord> records = getRecords(widget, false);
        final PlaceJsonWriter mapper = new PlaceJsonWriter();
        return mapper.toJsonArray(records).toString();
    }

    /**
     * Any exception from the form cache makes the field count as not required.
     */
    public boolean isRequired(Widget widget) {
        try {
            return CacheProvider.getFormObjectCache().isRequired(widget.getForm(), widget.getIdentifier());
        } catch (Exception ex) {
            return false;
        }
    }
}
