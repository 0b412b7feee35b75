/*
 * Binds a widget to a read-only text row and adds pass/fail marks on top of the shared value and
 * status display. bind chooses marks by runtime type: text fields get a compound icon from their
 * failure flag and type, and a red box on failed measurements. Child forms and subform elements
 * show the red box when a child failed, and grid choice lists show it when the matched grid row
 * answers yes. The red box appears only while validation is pending. onBindDetails separately
 * applies a gage icon, text style and tone from validation info.
 */
package app.form.ui;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.form.ChildFormWidget;
import app.form.ChoiceListWidget;
import app.form.ElementText;
import app.form.SubformElement;
import app.form.TextFieldWidget;
import app.form.Widget;
import app.model.ColumnChoice;
import app.model.ColumnSelection;
import app.util.AppUtils2;
import app.validation.ElementInfo;

public class TextValueHolder2 extends WidgetViewHolder
{
    private TextView textValueView;
    private View redBoxView;

    public TextValueHolder2( View itemView, boolean editable )
    {
        super( itemView, editable  );
        statusIcon =  itemView.findViewById( R.id.mandatoryIcon );
        textValueView = itemView.findViewById( R.id.textValueWidgetValue );
        redBoxView = itemView.findViewById(R.id.redBox);
    }

    /**
     * Returns true when the row needs flagging: a failed child for child forms and subform
     * elements, or hasYesSecondChoice for choice lists. Every other type gives false.
     */
    private boolean isValidated(Widget widget){

        if(widget instanceof ChildFormWidget){
            return ((ChildFormWidget)widget).hasFailedChild();
        } else if(widget instanceof SubformElement) {
            return ((SubformElement)widget).hasFailedChild();
        } else if(widget instanceof ChoiceListWidget) {
            return  ((ChoiceListWidget)widget).hasYesSecondChoice();
        }
        return false;
    }

    /**
     * Parses the widget value as a JSON array of rows, each row an array of entries. A value that
     * is not a JSON array makes the constructor throw, which is caught here, so the result is
     * empty. An element that is not an array stops parsing but keeps the rows already added.
     */
    private List<List<ColumnChoice>> parseGridRows(ChoiceListWidget choicesDetails) {
        List<List<ColumnChoice>> selectedGridRows = new ArrayList<>();
        try {
            JSONArray selectedRows = new JSONArray(choicesDetails.getValue());
            if (!AppUtils2.isBlank(choicesDetails.getValue()) && AppUtils2.isJsonArray(choicesDetails.getValue())) {
                for(int i = 0;i<selectedRows.length();i++) {
                    selectedGridRows.add(parseRow(selectedRows.getJSONArray(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selectedGridRows;
    }

    /**
     * Each entry becomes a ColumnChoice built from optString, so non-string entries are turned
     * into text.
     */
    private List<ColumnChoice> parseRow(JSONArray row){
        List<ColumnChoice> rowColumns = new ArrayList<>();
        if(AppUtils2.isJsonArray(row.toString())){
            for(int i=0;i<row.length();i++){
                rowColumns.add(new ColumnChoice(row.optString(i)));
            }
        }
        return rowColumns;
    }


    /**
     * Walks the grid rows in order and stops at the first one equal to any selected row. The
     * answer is yes only when that row has at least two columns and the second column's name
     * equals "yes", ignoring case. A match with a single column gives false, and so does a grid
     * that does not parse.
     */
    private boolean isGridAnswerYes(ChoiceListWidget choicesDetails){
        List<ColumnChoice> selectedRow = new ArrayList<>();
        List<List<ColumnChoice>> selectedGridRows = parseGridRows(choicesDetails);
        if(AppUtils2.isJsonArray(choicesDetails.getChoicesGrid())) {
            try {
                JSONArray rows = new JSONArray(choicesDetails.getChoicesGrid());
                for(int i = 0;i<rows.length();i++){
                    List<ColumnChoice> gridRow = parseRow(rows.getJSONArray(i));
                    ColumnSelection row = new ColumnSelection(gridRow, false);
                    for (int j = 0; j < selectedGridRows.size(); j++) {
                        // Comparison goes through sameRow, so rows match only when their JSON
                        // forms are identical.
                        if (sameRow(gridRow, selectedGridRows.get(j))) {
                            row.setAllSelected(true);
                            selectedRow.addAll(gridRow);
                            break;
                        }
                    }
                    // Only the first matching grid row is considered.
                    if(!selectedRow.isEmpty()){
                        break;
                    }
                }
                return !selectedRow.isEmpty()
                        && selectedRow.size() > 1
                        && selectedRow.get(1).getName().equalsIgnoreCase("yes");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void updateRedBoxCheck(ChildFormWidget widget){
        try {
            // The box is hidden first so a recycled row never keeps a previous widget's box. An
            // exception leaves it hidden.
            redBoxView.setVisibility(View.GONE);
            if (isValidationPending() && isValidated(widget)) {
                redBoxView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    private void updateRedBoxGrid(ChoiceListWidget widget){
        try {
            redBoxView.setVisibility(View.GONE);
            // Only the grid_list sub-type is checked for a yes answer.
            if(isValidationPending() && "grid_list".equals(widget.getSubType()) && isGridAnswerYes(widget)){
                redBoxView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }
    private void updateRedBoxSimple(SubformElement widget){
        try {
            redBoxView.setVisibility(View.GONE);
            if (isValidationPending() && isValidated(widget)) {
                redBoxView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    private void updateRedBoxFail(TextFieldWidget widget){
        try {
            redBoxView.setVisibility(View.GONE);
            // A null failure flag throws inside equals; the exception is caught and the box stays
            // hidden.
            if(isMeasurementWidget(widget) && isValidationPending()&& widget.getFailureFlag().equals("fail"))
                redBoxView.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    private void updateCompoundIcon(TextFieldWidget widget)
    {
        Drawable drawable = null;

        // Numeric, number or decimal input, or the DMTorque sub-type, get an icon from the failure
        // flag. Pass gives a green tick. Fail with type above or below gives an up or down arrow
        // in the failure colour, and fail with any other type gives no icon. Any other flag makes
        // the text bold black with no icon. A blank flag or type gives no icon.
        if(widget.getInputType().equals("numeric") ||
                widget.getInputType().equals("number") ||
                widget.getInputType().equals("decimal") ||
                widget.getSubType().equals("DMTorque")) {
            if (!AppUtils2.isBlank(widget.getFailureFlag()) && !AppUtils2.isBlank(widget.getFailureType())) {

                if (widget.getFailureFlag().equals("pass"))
                    drawable = textValueView.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                else if (widget.getFailureFlag().equals("fail")) {
                    if (widget.getFailureType().equals("above"))
                    {
                        drawable = textValueView.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                        drawable.setColorFilter(ContextCompat.getColor(textValueView.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }
                    else if (widget.getFailureType().equals("below"))
                    {
                        drawable = textValueView.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                        drawable.setColorFilter(ContextCompat.getColor(textValueView.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }

                }
                else
                {
                    AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, textValueView, R.color.black);
                }
            }
        }

        // This is always applied, so a null drawable clears any icon left by a previous bind.
        textValueView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    public void applyGageIcon(Widget data, ElementInfo info, TextView valueField) {
        // onBindDetails passes a null field for non-measurement widgets, which lands here and
        // changes nothing.
        if( valueField == null ) return;
        if( info == null ) return;

        Drawable drawable = null;

        // With a non-blank value, kind 1 styles the text as passed, shows a tick and plays a beep.
        // Kind 2 styles it as failed, plays a busy tone and shows an error icon, which is swapped
        // for an up or down arrow when height is 1 or -1. A blank value or any other kind clears
        // the icon.
        if(!AppUtils2.isBlank(data.getValue())) {
            if (info.kind == 1) {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, valueField, R.color.color_gage_passed);
                drawable = valueField.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                InlineTextWidgetHolder.playTone(ToneGenerator.TONE_PROP_BEEP, 200);
            } else if (info.kind == 2) {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, valueField, R.color.color_gage_failed);
                drawable = valueField.getContext().getResources().getDrawable(R.drawable.ic_validation_error_24dp);
                InlineTextWidgetHolder.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);

                if (info.height == 1) {
                    drawable = valueField.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                    drawable.setColorFilter(ContextCompat.getColor(valueField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                } else if (info.height == -1) {
                    drawable = valueField.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                    drawable.setColorFilter(ContextCompat.getColor(valueField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);

                }
            }
        }

        valueField.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    public void onBindDetails( Widget data, ElementInfo info )
    {
        super.onBindDetails(data, info);

        TextView view = null;

        if( data instanceof TextFieldWidget) {
            TextFieldWidget textFieldWidget = (TextFieldWidget) data;

            // The prompt type is compared first, so it must be non-null. When it is
            // MeasurementPrompt, the input type is not read.
            if (textFieldWidget.getPromptType().equals("MeasurementPrompt") || textFieldWidget.getInputType().equals("numeric") || textFieldWidget.getInputType().equals("number") || textFieldWidget.getInputType().equals("decimal")) {
                view = textValueView;
            }
            applyGageIcon(data, info, view);
        }
    }

    @Override
    public void bind( Widget data )
    {
        super.bind( data );
        boolean valueEmpty = data.isValueEmpty();
        setStatusIcon( data.isRequired(), valueEmpty );
        setTextWithColor(data.getValueOrDefault( editable ), valueEmpty, ElementText.resolveLabel(Axonator.getContext(),data), ElementText.resolveHint(Axonator.getContext(),data), textValueView);
        // Each type check runs on its own. A widget matching several types gets each update in
        // turn, and the last one decides the red box.
        if(data instanceof TextFieldWidget) {
            TextFieldWidget textFieldWidget = (TextFieldWidget) data;
            updateCompoundIcon(textFieldWidget);
            updateRedBoxFail(textFieldWidget);
        }
        if(data instanceof ChildFormWidget){
            ChildFormWidget childFormWidget = (ChildFormWidget)data;
            updateRedBoxCheck(childFormWidget);
        }
        if(data instanceof SubformElement){
            SubformElement subformElement = (SubformElement)data;
            updateRedBoxSimple(subformElement);
        }
        if(data instanceof ChoiceListWidget){
            ChoiceListWidget choiceListWidget = (ChoiceListWidget)data;
            updateRedBoxGrid(choiceListWidget);
        }

    }

    @Override
    public void requestFocus()
    {
        if( actionListener != null )
        {
            // Only the view type and the adapter position are passed; the remaining arguments are
            // null.
            actionListener.onWidgetClicked( getItemViewType(), getAdapterPosition(), null, null );
        }
    }

    /**
     * Rows count as equal when ColumnChoice.toJsonString gives identical strings for both.
     */
    private boolean sameRow(List<ColumnChoice> selected, List<ColumnChoice> original) {
        return ColumnChoice.toJsonString(selected)
                .equals(ColumnChoice.toJsonString(original));
    }
}
