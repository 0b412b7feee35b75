/*
 * Base fragment shared by the form's field widgets: it shows the prompt, the mandatory and type
 * icons, collapsible HTML help and a validation message around a layout supplied by a subclass.
 * onAttach requires the host to implement four callback interfaces, onCreate reads the arguments
 * and takes its widget model from the host's list by index, and onViewCreated binds the shared
 * views and then calls the subclass hooks bindViews, bindListeners, registerCallbacks and
 * refreshWidget in that order. Validation runs through reloadWidget, which validates the model,
 * updates the message, sets the host's navigation flag and passes the result to onWidgetValidated.
 */
package app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalretix.digitalclipboard.R;

import java.util.List;

import app.form.TextSizeUtils;
import app.form.Widget;
import app.listener.FormCellListHandler;
import app.listener.ReferenceHost;
import app.host.WidgetValueListener;
import app.state.Action;
import app.state.ActionFactory;
import app.state.PanelView;
import app.util.AppUtils;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation2.RequiredValidator;

public abstract class BaseWidgetFragment<WIDGET_MODEL extends Widget> extends Fragment {
    protected ImageView mandatoryIcon, widgetIcon;
    protected TextView promptMessage;
    protected ImageButton helpButton;
    private LinearLayout helpContainer;
    protected WebView helpView;
    protected Context context;
    protected WIDGET_MODEL widget;
    protected TextView validationMessage;
    protected Converter stringFormatter = new RequiredValidator();
    /**
     * Taken from the "ACTION" argument; isValid treats "ACTION_MODIFY" as the editable mode.
     */
    protected String action;
    protected int currentWidgetIndex;
    protected ReferenceHost formListener;
    protected WidgetValueListener valueListener;
    protected FormCellListHandler formProvider;
    protected PanelView navigationListener;
    protected boolean showValidations;
    protected boolean allowInlineEditing;
    protected Action inputValidator;
    /**
     * Tracks whether the help panel is open so the help button can toggle it.
     */
    private boolean helpVisible = false;

    private void hideHelp() {
        helpContainer.setVisibility(View.GONE);
        helpButton.setImageResource(R.drawable.ic_help_normal);
    }

    /**
     * Keeps helpVisible in step with the panel and the button icon.
     */
    private void setHelpVisible(boolean visible) {
        if (visible) {
            showHelp();
            helpVisible = true;
        } else {
            hideHelp();
            helpVisible = false;
        }
    }

    private void showHelp() {
        helpContainer.setVisibility(View.VISIBLE);
        helpButton.setImageResource(R.drawable.ic_help_filled);
    }

    /**
     * The widget's own size wins when positive; otherwise a non-zero style size is applied in
     * pixels with top and bottom margins of scaledDensity times size divided by 20, so size 40 at
     * density 2 gives 4 px; otherwise a default size and zero margins.
     */
    private void applyPromptStyle() {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        if (widget.getPromptTextSize() > 0) {
            TextSizeUtils.applyQuestionSize(promptMessage, widget);
        } else if (formProvider.getCurrentStyle().getPromptStyle().getTextSize() != 0) {
            promptMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, formProvider.getCurrentStyle().getPromptStyle().getTextSize());
            int margin = (int) (scale * formProvider.getCurrentStyle().getPromptStyle().getTextSize() / 20.0F);
            ((LinearLayout.LayoutParams) promptMessage.getLayoutParams()).setMargins(0, margin, 0, margin);
        } else {
            promptMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_16));
            ((LinearLayout.LayoutParams) promptMessage.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
        // The prompt is bold only when the style names no font family.
        if (formProvider.getCurrentStyle().getPromptStyle().getFontFamily().equals("")) {
            promptMessage.setTypeface(promptMessage.getTypeface(), Typeface.BOLD);
        } else {
            promptMessage.setTypeface(promptMessage.getTypeface(), Typeface.NORMAL);
        }
    }

    /**
     * A result of kind 0 shows its name and sets the navigation flag to true; any other result, or
     * none, hides the message and sets it to false, and subclasses then see the result.
     */
    private void updateValidation() {
        ElementInfo errorInfo = widget.getValidationResult();
        if (errorInfo != null && errorInfo.kind == 0) {
            validationMessage.setText(errorInfo.name);
            setValidationVisibility(View.VISIBLE);
            validationMessage.setText(errorInfo.name);
            navigationListener.setEnabledFlag(true);
        } else {
            setValidationVisibility(View.GONE);
            navigationListener.setEnabledFlag(false);
        }
        onWidgetValidated(widget, errorInfo);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        if (v != null) {
            mandatoryIcon = v.findViewById(R.id.promptLayoutMandatoryIcon);
            widgetIcon = v.findViewById(R.id.promptLayoutWidgetIcon);
            promptMessage = v.findViewById(R.id.promptLayoutWidgetPromptMessage);
            helpButton = v.findViewById(R.id.helpButton);
            validationMessage = v.findViewById(R.id.promptLayoutWidgetValidationMessage);
            helpContainer = v.findViewById(R.id.helpViewContainer);
            helpView = v.findViewById(R.id.helpView);
            helpView.setBackgroundColor(getResources().getColor(R.color.widget_help_background_color));
            setValidationVisibility(View.GONE);
        }
        bindViews();
        bindListeners();
        registerCallbacks();
        refreshWidget();
    }

    protected void refreshWidget() {
        if (widget.isRequired()) {
            mandatoryIcon.setVisibility(View.VISIBLE);
        } else {
            mandatoryIcon.setVisibility(View.GONE);
        }

        // An icon id of -1 keeps whatever icon the layout already shows.
        if (widget.getIconResourceId() != -1) {
            widgetIcon.setImageResource(widget.getIconResourceId());
        }

        promptMessage.setText(widget.getPrompt());

        // Help text loads as HTML with a toggle button, and isExpandHelp sets whether it starts
        // open; empty or null help hides the button and empties the view.
        if (widget.getHelpText() != null && !widget.getHelpText().equals("")) {
            helpView.loadData(widget.getHelpText(), "text/html", "utf-8");
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setHelpVisible(!helpVisible);
                }
            });
            setHelpVisible(widget.isExpandHelp());
        } else {
            helpButton.setVisibility(View.GONE);
            helpView.loadData("", "text/html", "utf-8");
            hideHelp();
        }

        applyPromptStyle();
        updateValidation();
    }

    /**
     * Always returns true after validating the model and updating the message.
     */
    public boolean reloadWidget() {
        widget.validate();
        updateValidation();
        return true;
    }

    /**
     * Sets showValidations before revalidating so errors show even if the field was not touched.
     */
    public void forceValidation() {
        showValidations = true;
        reloadWidget();
    }

    /**
     * When AppUtils.isEnabled() is true the message stays hidden whatever is asked.
     */
    public void setValidationVisibility(int visible) {
        validationMessage.setVisibility(visible);
        if (AppUtils.isEnabled()) {
            validationMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            formListener = (ReferenceHost) context;
            valueListener = (WidgetValueListener) context;
            formProvider = (FormCellListHandler) context;
            navigationListener = (PanelView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ReferenceHost, WidgetValueListener, FormCellListHandler and PanelView");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception below is caught and ignored, so fields not yet set keep their defaults and
        // widget can stay null.
        super.onCreate(savedInstanceState);
        try {
            action = getArguments().getString("ACTION");
            showValidations = getArguments().getBoolean("com.axonator.args.SHOW_VALIDATIONS", false);
            currentWidgetIndex = getArguments().getInt("com.axonator.args.CURRENT_WIDGET_INDEX");
            allowInlineEditing = getArguments().getBoolean("com.axonator.args.ALLOW_INLINE_EDITING");

            // formProvider is normally set in onAttach; the activity is used as a fallback, and an
            // index beyond the list leaves widget null.
            if (formProvider != null) {
                List<Widget> widgets = formProvider.getWidgets();
                if (widgets != null && currentWidgetIndex < widgets.size()) {
                    widget = (WIDGET_MODEL) widgets.get(currentWidgetIndex);
                }
            } else if (getActivity() != null) {
                formProvider = (FormCellListHandler) getActivity();
                List<Widget> widgets = formProvider.getWidgets();
                if (widgets != null && currentWidgetIndex < widgets.size()) {
                    widget = (WIDGET_MODEL) widgets.get(currentWidgetIndex);
                }
            }

            this.context = getActivity();
            // The input action is chosen from whether the field is editable and whether inline
            // editing is allowed.
            inputValidator = ActionFactory.create(isValid(), allowInlineEditing);
        } catch (Exception ignore) {
        }

    }

    public boolean isValid() {
        return "ACTION_MODIFY".equals(action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with no parent means the layout's root layout parameters are not taken from
        // the container.
        return inflater.inflate(getLayoutId(), null);
    }

    protected abstract int getLayoutId();

    protected abstract void bindViews();

    protected abstract void bindListeners();

    protected abstract void registerCallbacks();

    /**
     * Hook called after each validation update; the default does nothing.
     */
    public void onWidgetValidated(Widget widget, ElementInfo validationResult) {
    }

    public void onValueChanged() {
    }
}
