/*
 * Shows the widget's languages as a single-choice list and reports the chosen one back to the
 * form. loadChoices maps the widget's languages to CodeNameOption items and marks the one whose
 * code matches the widget's current language code. setupList fills the list when the widget is
 * valid; otherwise it hides the list and shows the stored language name. A tap reaches
 * onItemChosen, which in modify mode runs onValueChanged. That method sends the checked option as
 * JSON to the value listener, refreshes the form's language and then raises the widget's
 * value-change event.
 */
package app.widget;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.form.LanguageWidget;
import app.form.TextSizeUtils;
import app.mapper.ReminderMapper;
import app.model.CodeNameOption;
import app.ui2.CheckableChoiceAdapter;
import app.ui2.SelectableViewHolder;
import app.widget3.WidgetServiceException;

import java.util.List;

public class ChoiceListFragment3 extends BaseWidgetFragment<LanguageWidget> implements SelectableViewHolder.OnItemChosenListener {
    private AxListWithEmptyView choiceList;
    private CheckableChoiceAdapter choiceAdapter;
    private TextView mainText;
    private SearchView searchView;
    private AxListWithEmptyView selectedChoices;

    /**
     * Only an option whose code is non-null and equals the widget's language code is enabled, so
     * options with a null code stay unmarked. If no code matches, no option is marked.
     */
    private List<CodeNameOption> loadChoices() {
        ReminderMapper mapper = new ReminderMapper();
        List<CodeNameOption> choices = mapper.mapAll(widget.getLanguages());
        for (CodeNameOption choice : choices) {
            if (choice.getCode() != null && choice.getCode().equals(widget.getLanguageCode())) {
                choice.setEnabled(true);
            }

        }
        return choices;
    }


    public ChoiceListFragment3() {
        // Required empty public constructor
    }


    /**
     * Returns an empty string when the adapter has no checked option; otherwise it returns the
     * checked option serialised as JSON text.
     */
    private String getSelectedValue() {
        CodeNameOption selectedReminder = choiceAdapter.findCheckedItem();
        if (selectedReminder == null) {
            return "";
        }
        return selectedReminder.toJson().toString();
    }


    /**
     * bindViews must have run first, because this method uses mainText and choiceList. The choices
     * are loaded even when the widget is not valid, but they are only used when it is valid.
     */
    private void setupList() {
        TextSizeUtils.applyHintSize(mainText, widget);
        List<CodeNameOption> choices = loadChoices();
        if (isValid()) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            choiceList.setLayoutManager(layoutManager);
            choiceAdapter = new CheckableChoiceAdapter(this, choices);
            choiceList.setAdapter(choiceAdapter);
            choiceList.showEmptyView(R.string.empty_screen_no_choice,
                    R.drawable.form_empty_page);

            // The text above the list shows the name of the option the adapter reports as checked,
            // or is empty if none is checked.
            if (choiceAdapter.findCheckedItem() != null) {
                String textToDisplay = choiceAdapter.findCheckedItem().getName();
                mainText.setText(textToDisplay);
            } else {
                mainText.setText("");
            }
        } else {
            choiceList.setVisibility(View.GONE);
            if (widget.getLanguageName() != null) {
                String textToDisplay = widget.getLanguageName();
                mainText.setText(textToDisplay);
            } else {
                mainText.setText("");
            }
        }
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        setupList();
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // The widget is marked not saveable while the new value is sent and the language is
        // refreshed, and it is marked saveable again before the event is raised.
        widget.setSaveable(false);
        String selectedValue = getSelectedValue();
        valueListener.onValueChanged(selectedValue, currentWidgetIndex);
        this.formProvider.getWidgetService().refreshWidgetLanguage();
        widget.setSaveable(true);
        // A WidgetServiceException raised by the event is printed and passed to the widget
        // service's handler, so it does not leave this method.
        try {
            this.formProvider.getWidgetService().raiseEvent(widget.getOnValueChange());
        } catch (WidgetServiceException e) {
            e.printStackTrace();
            this.formProvider.getWidgetService().handleWidgetServiceException(e);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_choice_list_with_search;
    }

    @Override
    protected void bindViews() {
        View root =  getView();
        if (root == null) {
            return;
        }
        mainText = root.findViewById(R.id.tvMainTextWidgetChoiceListFrag);
        choiceList = (AxListWithEmptyView)root.findViewById(R.id.choice_list);
        searchView = root.findViewById(R.id.action_search);
        selectedChoices = root.findViewById(R.id.recycler_view_selected_choices);
        // The search box and the selected-choices list are always hidden in this fragment; only
        // the main text and the choice list are used.
        searchView.setVisibility(View.GONE);
        mainText.setVisibility(View.VISIBLE);
        selectedChoices.setVisibility(View.GONE);
    }

    @Override
    protected void bindListeners() {
    }

    @Override
    protected void registerCallbacks() {
    }


    @Override
    public void onItemChosen(CodeNameOption option) {
        // Choices are ignored unless the action is "ACTION_MODIFY". In that mode the name is
        // shown, the value is reported, and then the input validator runs with the navigation
        // listener.
        if (this.action.equals("ACTION_MODIFY")) {
            mainText.setText(option.getName());
            onValueChanged();
            this.inputValidator.apply(navigationListener);
        }
    }
}
