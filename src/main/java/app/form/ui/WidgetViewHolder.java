/*
 * Base for form-row view holders: it binds the views that every widget row shares and decides
 * whether the row is shown. The adapter uses setters to supply listeners and flags such as
 * force-visible, conditional and validation-pending. bind then applies the indent strips,
 * editability, icon, text sizes, prompt, stored validation message, row visibility and help
 * button. Subclasses call super.bind first and then add their own views, and they may call
 * bindValidation after an edit, which can hide or show the row again. Row visibility combines the
 * widget's enabled and visible flags with those modes; in conditional mode only rows flagged as
 * failed are shown.
 */
package app.form.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.form.ChildFormWidget;
import app.form.ChoiceListWidget;
import app.form.DatePickerWidget2;
import app.form.StaticMediaWidget;
import app.form.SubformElement;
import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;
import app.listener.ActionListener;
import app.ui2.FormAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.ElementInfo;
import app.widget2.DialogProvider;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

//a base class for view holders, which take care of common view elements
public abstract class WidgetViewHolder extends RecyclerView.ViewHolder {

    /**
     * The whole item view forwards clicks to onRowClick. Views missing from a layout stay null,
     * which is why bind checks each one.
     */
    public WidgetViewHolder(View view, boolean isEditable) {
        super(view);
        editableAllowed = isEditable;
        widgetFormRow = view.findViewById(R.id.widgetFormRow);
        adapterIcon = view.findViewById(R.id.adapterWidgetIcon);
        promptView = view.findViewById(R.id.adapterWidgetPrompt);
        helpButton = view.findViewById(R.id.helpButton);
        validationView = view.findViewById(R.id.adapterWidgetValidation);
        indentContainer = view.findViewById(R.id.view_holder_indent);
        valueView =view.findViewById(R.id.textValueWidgetValue);
        view.setOnClickListener(v -> onRowClick(v));
    }
    /**
     * Effective editability for the current widget, recomputed in bind from editableAllowed and
     * the widget's conditions.
     */
    protected boolean editable;
    /**
     * Whether this holder allows editing at all; fixed at construction.
     */
    protected boolean editableAllowed;
    protected View widgetFormRow;
    protected ImageView adapterIcon;
    protected TextView promptView;
    protected ImageButton helpButton;
    protected TextView validationView;
    protected ImageView statusIcon;
    protected FocusRequestListener primaryListener;
    protected WidgetActionListener secondaryListener;
    protected ActionListener actionListener;
    /**
     * When true, a row is shown only if its validation result is valid, and the widget's own
     * visible flag is ignored.
     */
    private boolean forceVisible = false;
    private DialogProvider.DialogShower itemClickListener;
    private boolean showRow = true;
    /**
     * Switches updateRowVisibility to showing only rows that carry a failure.
     */
    private boolean conditionalVisibility = false;
    private LinearLayout indentContainer;
    private TextView valueView;
    /**
     * Read by subclasses through isValidationPending.
     */
    private boolean validationPending = false;

    protected FormAdapter.SelectionListener selectionListener;
    public abstract void requestFocus();

    public void bind(Widget w) {
        // bind common data here
        if (indentContainer != null) {
            // Holders are recycled, so the old strips are removed before one 15-pixel strip is
            // added per indent level. The last strip is gray and the rest are white, so indent 3
            // gives white, white, gray.
            if (w.getIndent() > 0) {
                indentContainer.setVisibility(View.VISIBLE);
                indentContainer.removeAllViews();
                for (int i = 0; i < w.getIndent(); i++) {
                    LinearLayout v = new LinearLayout(indentContainer.getContext());
                    v.setLayoutParams(new RecyclerView.LayoutParams(15, RecyclerView.LayoutParams.MATCH_PARENT));
                    if (i == w.getIndent() - 1) {
                        v.setBackgroundColor(indentContainer.getContext().getResources().getColor(R.color.gray));
                    }
                    else
                        v.setBackgroundColor(Color.WHITE);


                    indentContainer.addView(v);
                }
            }
            else {
                indentContainer.setVisibility(View.GONE);
            }
        }
        // A widget is editable only if the holder allows editing and its conditions string is
        // exactly "editable".
        editable = editableAllowed && w.getConditions().equals("editable");
        if ((w.getIconResourceId() != -1) && (adapterIcon != null))
            adapterIcon.setImageResource(w.getIconResourceId());

        if (promptView != null) TextSizeUtils.applyQuestionSize(promptView, w);
        if (valueView != null) TextSizeUtils.applyHintSize(valueView, w);


        if (promptView != null)
            promptView.setText(w.getPrompt());


        // Stays false when the layout has no validation view, which hides a force-visible row.
        boolean valid = false;

        if (validationView != null) {
            if(AppUtils.isEnabled()) validationView.setVisibility(View.VISIBLE);
            ElementInfo errorInfo = w.getValidationResult();
            valid = applyValidation(errorInfo);
        }

        updateRowVisibility(w,valid);

        // With no help text the button is hidden. Otherwise a click shows the help dialog through
        // itemClickListener, when one is set.
        if (helpButton != null) {
            if (w.getHelpText()==null || w.getHelpText().equals(""))
                helpButton.setVisibility(View.GONE);
            else {
                try {
                    helpButton.setVisibility(View.VISIBLE);
                }
                catch (NullPointerException e) {
                    e.printStackTrace();

                }
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.showDialog(w);
                        }
                    }
                });
            }
        }
    }


    /**
     * When a value is set (valueEmpty false) the tick is shown and required is not consulted. With
     * the value empty, required shows the mandatory mark; otherwise the icon goes INVISIBLE and
     * still keeps its space.
     */
    public void setStatusIcon(boolean required, boolean valueEmpty) {
        if (statusIcon != null) {
            if (!valueEmpty) {
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.ic_widget_green_tick);
                return;
            }
            if (required) {
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.ic_mandatory_field);
            } else {
                statusIcon.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Only a TextFieldWidget can qualify: it needs a measurement prompt type, a numeric, number or
     * decimal input type, or one of the two listed subtypes. Any other widget type gives false.
     */
    public boolean isMeasurementWidget(Widget w) {
        if (w instanceof TextFieldWidget) {
            TextFieldWidget r = (TextFieldWidget) w;
            if (r.getPromptType().equals("MeasurementPrompt") ||
                    r.getInputType().equals("numeric") ||
                    r.getInputType().equals("number") ||
                    r.getInputType().equals("decimal") ||
                    r.getSubType().equals("DMTorque")||
                     r.getSubType().equals("sylvac")) {

                return true;
            }
        }

        return false;
    }

    /**
     * When the info is non-null with kind 0, its name becomes the validation message and the
     * method returns true; in every other case the view is hidden and the result is false. A blank
     * name keeps whatever visibility the view already had.
     */
    private boolean applyValidation(ElementInfo errorInfo) {
        boolean valid = false;
        if ((errorInfo != null) && (errorInfo.kind == 0)) {
            validationView.setText(errorInfo.name);
            if (!AppUtils2.isBlank(errorInfo.name)) validationView.setVisibility(View.VISIBLE);
            valid = true;
        } else {
            validationView.setVisibility(View.GONE);
        }
        return valid;
    }

    /**
     * Hiding sets both GONE and a zero height; showRowLayout and setRowVisible restore
     * WRAP_CONTENT.
     */
    private void hideRow(ViewGroup.LayoutParams layoutParams) {
        widgetFormRow.setVisibility(View.GONE);
        layoutParams.height = 0;
        widgetFormRow.setLayoutParams(layoutParams);
    }

    /**
     * After the layout is restored, the widget's own visible flag can hide the row again unless
     * forceVisible is set.
     */
    private void showRowLayout(Widget w, ViewGroup.LayoutParams layoutParams) {
        widgetFormRow.setVisibility(View.VISIBLE);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        widgetFormRow.setLayoutParams(layoutParams);
        if (!forceVisible)
            setWidgetVisible(w.isVisible(), w);
        else {
            setWidgetVisible(true, w);
        }

    }

    /**
     * Rules, in order: an enabled widget outside conditional mode is shown unless forceVisible is
     * set and valid is false. In conditional mode an enabled row shows only when it is marked as
     * failed, which means a measurement text field whose failure flag is "fail", a "grid_list"
     * choice list with a yes second choice, or a subform or child form with a failed child.
     * Everything else, including disabled widgets, is hidden.
     */
    private void updateRowVisibility(Widget w, boolean valid) {
        if (widgetFormRow != null) {
            ViewGroup.LayoutParams layoutParams = widgetFormRow.getLayoutParams();
            // A row without params gets full-width, wrap-content params so that its height can be
            // set.
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (w.isEnabled() && ((forceVisible && valid) || (!forceVisible)) && !conditionalVisibility) {

                showRowLayout(w, layoutParams);
            } else if (conditionalVisibility) {
                //Handling subform/measurements/user profiles

                if (w.isEnabled() && isMeasurementWidget(w)) {

                    if(w instanceof TextFieldWidget) {
                        if (((TextFieldWidget) w).getFailureFlag().equals("fail")) {
                            showRowLayout(w, layoutParams);
                        } else {
                            hideRow(layoutParams);
                        }
                    }
                    else if(w instanceof SubformElement) {

                        if (((SubformElement) w).hasFailedChild()) {
                            showRowLayout(w, layoutParams);
                        } else {
                            hideRow(layoutParams);
                        }


                    }else if(w instanceof ChildFormWidget) {

                        if (((ChildFormWidget) w).hasFailedChild()) {
                            showRowLayout(w, layoutParams);
                        } else {
                            hideRow(layoutParams);
                        }


                    }
                } else if (w.isEnabled() && w instanceof ChoiceListWidget) {
                    if("grid_list".equals(w.getSubType()) && ((ChoiceListWidget) w).hasYesSecondChoice()) {
                        showRowLayout(w, layoutParams);
                    } else {
                        hideRow(layoutParams);
                    }

                }
                else if (w.isEnabled() && w instanceof SubformElement) {

                    if (((SubformElement) w).hasFailedChild()) {
                        showRowLayout(w, layoutParams);
                    } else {
                        hideRow(layoutParams);
                    }


                }
                else if (w.isEnabled() && w instanceof ChildFormWidget) {

                    if (((ChildFormWidget) w).hasFailedChild()) {
                        showRowLayout(w, layoutParams);
                    } else {
                        hideRow(layoutParams);
                    }


                }

                else {
                    hideRow(layoutParams);
                }
            } else {
                hideRow(layoutParams);
            }
        }
    }

    private void setRowVisible(boolean visible) {
        if (widgetFormRow != null) {
            ViewGroup.LayoutParams lp = widgetFormRow.getLayoutParams();
            if (visible) {

                widgetFormRow.setVisibility(View.VISIBLE);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                widgetFormRow.setLayoutParams(lp);
            } else {
                hideRow(lp);
            }
        }
    }

    // only touches the layout when the visibility actually changes
    private void setRowVisibleState(boolean visible) {
        if (widgetFormRow != null) {
            ViewGroup.LayoutParams lp = widgetFormRow.getLayoutParams();

            if (visible) {
                if (widgetFormRow.getVisibility() != View.VISIBLE) {
                    widgetFormRow.setVisibility(View.VISIBLE);
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    widgetFormRow.setLayoutParams(lp);
                }
            } else {
                if (widgetFormRow.getVisibility() != View.GONE) {
                    hideRow(lp);
                }
            }

        }
    }

    private void onRowClick(View v) {
        if (actionListener != null) {
            actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), null, null);
        }
    }

    /**
     * Empty text is replaced by the placeholder string resource for the current mode, editable or
     * read-only, and is coloured as a placeholder. With shouldUseHint the resolved string, even
     * real text, becomes the hint and the text is cleared. Otherwise it is set as text in the
     * value or placeholder colour.
     */
    protected final void setTextWithHint(String text, boolean shouldUseHint, int editablePlaceholderId, int readOnlyPlaceholderId, TextView valueView) {
        String resolvedText;
        int textColorId = R.color.value_text_color_as_widget_value_color;

        if (editable) {
            if (TextUtils.isEmpty(text)) {
                resolvedText = getPlaceholder(editablePlaceholderId);
                textColorId = R.color.value_text_color_as_placeholder_color;
            } else resolvedText = text;
        } else {
            if (TextUtils.isEmpty(text)) {
                resolvedText = getPlaceholder(readOnlyPlaceholderId);
                textColorId = R.color.value_text_color_as_placeholder_color;
            } else resolvedText = text;
        }

        //Different treatment for edit-text

        if (shouldUseHint) {
            valueView.setHintTextColor(Axonator.getContext().getResources().getColor(R.color.value_text_color_as_placeholder_color));
            valueView.setHint(resolvedText);
            valueView.setText("");
        } else {
            valueView.setText(resolvedText);
            valueView.setTextColor(Axonator.getContext().getResources().getColor(textColorId));
        }
    }

    /**
     * Resolves text the same way as setTextWithHint, but the placeholders are literal strings and
     * the result is always set as text. shouldUseHint only forces the placeholder colour.
     */
    protected final void setTextWithColor(String text, boolean shouldUseHint, String editablePlaceholderId, String readOnlyPlaceholderId, TextView valueView) {
        int textColorId = R.color.value_text_color_as_widget_value_color;
        int hintColorId = R.color.value_text_color_as_placeholder_color;
        String resHint;
        if (editable) {
            if (TextUtils.isEmpty(text)) {
                resHint = editablePlaceholderId;
                textColorId = R.color.value_text_color_as_placeholder_color;
            } else resHint = text;
        } else {
            if (TextUtils.isEmpty(text)) {
                resHint = readOnlyPlaceholderId;
                textColorId = R.color.value_text_color_as_placeholder_color;
            } else resHint = text;
        }

        int dynamicColor;
        if (shouldUseHint) {

            dynamicColor = hintColorId;
        } else {
            dynamicColor = textColorId;
        }
        valueView.setText(resHint);
        valueView.setTextColor(Axonator.getContext().getResources().getColor(dynamicColor));
    }

    private String getPlaceholder(int name) {
        final Context context = Axonator.getContext();
        return context.getResources().getString(name);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setSelectionListener(FormAdapter.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setForceVisible(boolean forceVisible) {
        this.forceVisible = forceVisible;
    }

    /**
     * A DatePickerWidget2 changes row visibility only for the "label" subtype; other date pickers
     * keep the state set by showRowLayout. Static media uses the change-only variant, and every
     * other widget sets visibility directly.
     */
    public void setWidgetVisible(boolean visible, Widget w) {

        if (w instanceof DatePickerWidget2) {

            if (w.getSubType().equals("label")) {
                setRowVisible(visible);
            }
        } else if (w instanceof StaticMediaWidget) {
            setRowVisibleState(visible);
        } else {
            setRowVisible(visible);
        }
    }

    public void setItemClickListener(DialogProvider.DialogShower listener) {
        itemClickListener = listener;
    }

    public void setConditional(boolean conditional) {
        this.conditionalVisibility = conditional;
    }


    public void setValidationPending(boolean validationPending) {
        this.validationPending = validationPending;
    }

    /**
     * Unlike bind, which reads the stored result, this calls widget.validate(), applies the
     * message, passes the result to onBindDetails and recomputes row visibility from it. Nothing
     * happens when the layout has no validation view.
     */
    protected void bindValidation(Widget widget) {
        boolean valid = false;
        if (validationView != null) {
            ElementInfo errorInfo = widget.validate();

            valid = (errorInfo != null) && (errorInfo.kind == 0);
            applyValidation(errorInfo);
            onBindDetails(widget, errorInfo);
            updateRowVisibility(widget, valid);
        }
    }

    /**
     * Hook for subclasses to react to a fresh validation result; it does nothing here.
     */
    public void onBindDetails(Widget w, ElementInfo errorInfo) {

    }

    public boolean isValidationPending() {
        return validationPending;
    }

    /**
     * Hook that does nothing here; subclasses may override it to receive a WidgetMarker.
     */
    public void onBindCallback(WidgetMarker marker) {

    }

    public void setActionListener(ActionListener l) {
        actionListener = l;
    }
}
