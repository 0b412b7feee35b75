/*
 * Applies a child form's submit logic to its stored records and tidies the resulting widget title.
 * processChildWidgets loads the records and the child form definition, builds a widget list
 * manager for each record, runs the form script and submit hook, and stops at the first record
 * whose hook yields a result, filling @{...} tags in its first widget's title. stripPlaceholders
 * instead deletes every such tag from a title.
 */
package app.widget3;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import app.validation2.ChildRecordsValidator;
import app.model.FormField;
import app.model.FormRecord;
import app.db2.DataStore;
import app.form.ChildFormWidget;
import app.alert.AlertData;
import app.util.AnswerMerger;
import app.util.AppUtils2;
import app.util.WidgetFactory;

public class WidgetFormProcessor implements Serializable {

	/**
	 * Matches are found in the title as read once at the start, and each match's text is removed
	 * wherever it occurs; for example 'Item @{index} of @{n}' becomes 'Item  of ', keeping both
	 * spaces.
	 */
	public static void stripPlaceholders(AlertData data) {
		Pattern tagPattern = Pattern.compile("@\\{(.*?)\\}");
		Matcher matcher = tagPattern.matcher(data.getTitle());
		while (matcher.find()) {
			data.setTitle(data.getTitle().replace(matcher.group(), ""));
		}
	}

	public ChildSubmitResult processChildWidgets(ChildFormWidget childFormWidget) {
		List<FormRecord> records = (new ChildRecordsValidator()).getRecords(
				childFormWidget, true);
		DataStore ds = new DataStore(Axonator.getContext());
		ds.useHelper();
		FormField childForm = ds.findTaskByValue(childFormWidget.getChildForm());
		ds.reset();
		for (FormRecord record : records) {
			JSONArray fields = AnswerMerger.mergeAnswerValues(childForm.getFieldFormat(), record.getFieldsJson());
			WidgetListManagerImp manager;
			try {
				// A WidgetBuildException still carries a manager, which is used so the record is
				// processed despite the build error.
				manager = WidgetFactory.buildWidgetListManager(fields, 
					childForm.getFieldId(), record.getUniqueId(), false, null);
			} catch (WidgetFactory.WidgetBuildException e) {
				manager = e.getManager();
			}
			manager.setParentAssetObjectId(record.getParentId());
			manager.evaluateScript(childForm.getFormScript());
			// The index passed is the zero-based position found by indexOf.
			ChildSubmitResult result = manager.raiseOnSubmitForChild(records.indexOf(record));
			// The first non-null result ends the loop and the remaining records are not run; an
			// empty list or all-null results give null.
			if (result != null) {
				if (result.getWidgets().size() > 0) {
					String title = result.getWidgets().get(0).getSubtitle();
					if (AppUtils2.isBlank(title)) {
						title = result.getWidgets().get(0).getTitle();
					}
					// Resolves @{...} placeholders in the first widget's title
					Pattern tagPattern = Pattern.compile("@\\{(.*?)\\}");
					// The matcher scans the local title string, which is never changed, so
					// start(1) and end(1) stay valid while the widget's title is rewritten.
					Matcher matcher = tagPattern.matcher(title);
					result.getWidgets().get(0).setTitle(title);
					while (matcher.find()) {
						String tag = title.substring(matcher.start(1), matcher.end(1));
						if (tag.equals("index")) {
							// index becomes the one-based position, so for the third record 'Entry
							// @{index}' turns into 'Entry 3'.
							result.getWidgets().get(0).setTitle(result.getWidgets().get(0).getTitle().replace(matcher.group(), ""+(records.indexOf(record) + 1)));
							continue;
						} else if (tag.equals("title")) {
							result.getWidgets().get(0).setTitle(result.getWidgets().get(0).getTitle().replace(matcher.group(), record.getFormType()));
							continue;
						} else if (tag.equals("form_title")) {
							result.getWidgets().get(0).setTitle(result.getWidgets().get(0).getTitle().replace(matcher.group(), childForm.getFieldName()));
							continue;
						} else if (tag.equals("widget_prompt")) {
							result.getWidgets().get(0).setTitle(result.getWidgets().get(0).getTitle().replace(matcher.group(), childFormWidget.getPrompt()));
							continue;
						}
						// Any other tag is replaced by its own inner text, so '@{Color}' becomes
						// 'Color'.
						result.getWidgets().get(0).setTitle(result.getWidgets().get(0).getTitle().replace(matcher.group(), tag));
					}
				}
				return result;
			}
		}
		return null;
	}

}
