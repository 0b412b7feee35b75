/*
 * Renders a form as a RecyclerView of Widget rows and connects the row holders to the screen
 * around them. getItemViewType asks each widget for a type number, onCreateViewHolder maps that
 * number to a layout and a holder class, and onBindViewHolder wires listeners by holder class,
 * applies the adapter-wide flags and binds the widget. Holders report back to this adapter, which
 * relays focus, selection, script and result events to the listeners given through the setters,
 * skipping those left null. onResult needs setWidgetListener and showDialog needs setActivity to
 * have been called first, and group showing and hiding through onValueChanged works only once the
 * adapter is attached to a RecyclerView.
 */
package app.ui2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import app.api3.ApiContext;
import app.api3.ScriptEventHandler;
import app.form.Widget;
import k1.ChoicesViewHolder;
import k1.ImageChoicesViewHolder;
import app.form.ui.BarcodeHolder;
import app.form.ui.BarcodeViewHolder;
import app.form.ui.ButtonHolder;
import app.form.ui.CaptureImageHolder;
import app.form.ui.ChildRecordHolder;
import app.form.ui.ChildRecordListHolder;
import app.form.ui.CollapsibleHeaderHolder;
import app.form.ui.ColoredTextHolder;
import app.form.ui.CounterWidgetHolder;
import app.form.ui.EditTextWidget;
import app.form.ui.EditTextWidget2;
import app.form.ui.FocusRequestListener;
import app.form.ui.ImagePickerHolder;
import app.form.ui.InlineEditTextHolder;
import app.form.ui.InlineTextWidgetHolder;
import app.form.ui.PlainTextHolder;
import app.form.ui.Recyclable;
import app.form.ui.RecordListViewHolder;
import app.form.ui.RedBoxValueHolder;
import app.form.ui.SignatureViewHolder;
import app.form.ui.SimpleWidgetHolder;
import app.form.ui.SpaceHolder;
import app.form.ui.SwitchFieldHolder;
import app.form.ui.TextFieldHolder;
import app.form.ui.TextFieldViewHolder;
import app.form.ui.TextValueHolder;
import app.form.ui.TextValueHolder2;
import app.form.ui.TextValueWidgetHolder;
import app.form.ui.ValueChangeListener;
import app.form.ui.VideoViewHolder;
import app.form.ui.WebFileHolder;
import app.form.ui.WebViewHolder;
import app.form.ui.WidgetActionListener;
import app.form.ui.WidgetViewHolder;
import app.imagepicker.ImagePickListener;
import app.input.Selection;
import app.listener.ActionListener;
import app.listener.ChoiceListListener;
import app.model.FormField;
import app.widget2.DialogProvider;
import app.widget3.WidgetContainer;
import ui.list.FormEventListener;
import ui.list.ResultCallback;

import java.util.ArrayList;

public class FormAdapter extends RecyclerView.Adapter<WidgetViewHolder> implements WidgetActionListener,
        DialogProvider.ActivityAware, DialogProvider.DialogShower, FormEventListener, ValueChangeListener,
        ScriptEventHandler, ResultCallback, ChoiceListListener {
    /**
     * Receives the script events relayed by handleScriptEvent.
     */
    ScriptEventHandler valueListener;
    /**
     * Rows in display order; position n shows widgets.get(n).
     */
    private ArrayList<Widget> widgets;
    /**
     * Last position passed to onFocusRequest; it stays NO_POSITION (-1) until the first call.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * Action listener given to most holders on bind, and called directly by onResult.
     */
    private ActionListener widgetListener;
    /**
     * Told to focus a position on selection changes, widget changes, results and gains of focus;
     * it may be null.
     */
    private FocusRequestListener gridListener;
    private FormEventListener headerListener;
    /**
     * Receives onAction calls and the same focus requests as gridListener; it may be null.
     */
    private WidgetActionListener itemSelectionListener;
    /**
     * True only when actionType is exactly "ACTION_MODIFY". Holders receive it when they are
     * created, so a later setModifyMode reaches existing rows only through the bind-time calls
     * that read it.
     */
    private boolean modifyMode;
    /**
     * Passed to every holder through setValidationPending on bind.
     */
    private boolean required = false;
    /**
     * Forwarded to getTypeNameResourceId, so it can change which holder a widget gets.
     */
    private boolean sortable;

    /**
     * Passed to every holder through setForceVisible on bind; setExpanded redraws all rows so the
     * change takes effect.
     */
    private boolean expanded = false;
    private DialogProvider.DialogHandler formController;
    private SelectionListener selectionListener;
    /**
     * Passed to every holder through setConditional on bind; setHighlighted redraws all rows.
     */
    private boolean highlighted = false;
    /**
     * Focus flag from the last onFocusRequest call.
     */
    private boolean hasSelection;

    private boolean liveUpdates;
    /**
     * Set when the adapter is attached; applyToGroup does nothing while it is null.
     */
    private RecyclerView recyclerView;

    /**
     * Handed only to ImagePickerHolder rows, in place of widgetListener.
     */
    private ImagePickListener valueStore;

    public FormAdapter(ArrayList<Widget> items, String actionType) {
        widgets = items;
        // Calling equals on the literal means a null actionType gives false instead of throwing.
        modifyMode = "ACTION_MODIFY".equals(actionType);
    }

    // Shows or hides the widget at position and every following widget up to the next header
    private void applyToGroup(int position, boolean visible) {
        if (recyclerView != null) {
            // Posting runs the change on a later pass of the UI thread, so this can be triggered
            // from inside a bind or layout, where RecyclerView does not accept change
            // notifications.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    widgets.get(position).setShown(visible);
                    // The group ends at the next widget whose subtype is "header", or at the end
                    // of the list. Example: with headers at 0 and 4, applyToGroup(0, false) hides
                    // widgets 0 to 3 and notifies rows 1 to 3.
                    for (int i = position + 1; i < widgets.size() && !widgets.get(i).getSubType().equals("header"); i++) {
                        widgets.get(i).setShown(visible);
                        notifyItemChanged(i);
                    }
                    // Scrolls so the group's first row stays in view after the rows below it
                    // change size.
                    recyclerView.scrollToPosition(position);
                }
            });
        }
    }

    @Override
    public void onAction(int newValue) {
        if (itemSelectionListener != null) {
            itemSelectionListener.onAction(newValue);
        }
    }

    @Override
    public void onWidgetChanged(Selection selectionType, FormField selectedItem, int position, int gridPosition) {
        // Header events are relayed first; then both focus listeners are asked to focus
        // gridPosition, not position.
        if (headerListener != null) {
            headerListener.onWidgetChanged(selectionType, selectedItem, position, gridPosition);
        }
        if (gridListener != null) {
            gridListener.onFocusRequest(gridPosition, true);
        }
        if (itemSelectionListener != null) {
            itemSelectionListener.onFocusRequest(gridPosition, true);
        }
    }

    @Override
    public void onSelectionChanged(int position) {
        // Writes to standard output on every call.
        System.out.println("Grid click in Recycler Adapter form.");
        if (gridListener != null) {
            gridListener.onFocusRequest(position, true);
        }
        if (itemSelectionListener != null) {
            itemSelectionListener.onFocusRequest(position, true);
        }
    }

    @Override
    public void onWidgetSelected(FormField selectedItem, int position, int gridPosition) {
        if (headerListener != null) {
            headerListener.onWidgetSelected(selectedItem, position, gridPosition);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        // A new handler is created on each call and replaces the old one; until this has run,
        // formController is null and showDialog throws NullPointerException.
        formController = new DialogProvider().createHandler();
        formController.setActivity(activity);
    }

    @Override
    public void handleScriptEvent(ApiContext context, String eventtype, String eventValue) {
        if (valueListener != null) {
            valueListener.handleScriptEvent(context, eventtype, eventValue);
        }
    }

    // Counts the widgets after position up to the next group header
    public int countItemsInGroup(int position) {
        int count = 0;
        // Example: with a group header at 0, widgets at 1 to 3 and a group header at 4, the loop
        // counts 1 through 4 and the header takes one back, giving 3. With no later group header
        // the count runs to the end of the list, giving size minus position minus 1, which is 0
        // for the last row. This test uses getType "groupheader-widget", while applyToGroup stops
        // on subtype "header".
        for (int i = (position + 1); i < widgets.size(); i++) {
            count++;
            if (widgets.get(i).getType().equals("groupheader-widget")) {
                count--;
                break;
            }
        }

        return count;
    }

    /**
     * Holders are reused for other widgets, so every bind sets each listener again instead of
     * relying on what the holder got earlier.
     */
    @Override
    public void onBindViewHolder(final WidgetViewHolder holder, int position) {

        // Recyclable holders, and TextValueHolder2 rows whose conditions are exactly "readonly",
        // get a null action listener; all other holders get widgetListener.
        if (holder instanceof Recyclable || (holder instanceof TextValueHolder2 && widgets.get(position).getConditions().equals("readonly"))) {
            holder.setActionListener(null);
        } else {
            holder.setActionListener(widgetListener);
        }

        // The first three checks are exclusive; each later check runs whenever the holder's class
        // matches, so one holder can receive several of them.
        if (holder instanceof TextFieldHolder) {
            TextFieldHolder listeningHolder = (TextFieldHolder) holder;
            listeningHolder.setListener(this);
        } else if (holder instanceof EditTextWidget) {
            EditTextWidget listeningHolder = (EditTextWidget) holder;
            listeningHolder.setActionListener(this);
            listeningHolder.setActionListener(widgetListener);
        } else if (holder instanceof TextValueWidgetHolder) {
            TextValueWidgetHolder listeningHolder = (TextValueWidgetHolder) holder;
            listeningHolder.setActionListener(this);
            listeningHolder.setActionListener(widgetListener);
        }

        if (holder instanceof InlineEditTextHolder) {
            InlineEditTextHolder listeningHolder = (InlineEditTextHolder) holder;
            listeningHolder.setActionListener(this);
            if (!modifyMode) {
                // The cast selects the ActionListener overload, which is cleared when the form is
                // not in modify mode, while the listener set just above stays in place.
                listeningHolder.setActionListener((ActionListener) null);
            }
        }

        if (holder instanceof InlineTextWidgetHolder) {
            InlineTextWidgetHolder listeningHolder = (InlineTextWidgetHolder) holder;
            listeningHolder.setChangeListener(this);
            listeningHolder.setActionListener(widgetListener);
        }

        if (holder instanceof TextFieldViewHolder) {
            TextFieldViewHolder listeningHolder = (TextFieldViewHolder) holder;
            listeningHolder.setNavigationListener(this);
            listeningHolder.setActionListener(widgetListener);
        }

        if (holder instanceof EditTextWidget2) {
            EditTextWidget2 listeningHolder = (EditTextWidget2) holder;
            listeningHolder.setCallback(this);
            listeningHolder.setActionListener(widgetListener);
        }
        if (holder instanceof ImagePickerHolder) {
            ImagePickerHolder imageHolder = (ImagePickerHolder) holder;
            // The image picker's action listener is the value store, not widgetListener.
            imageHolder.setActionListener(valueStore);
        }
        if (holder instanceof CollapsibleHeaderHolder) {
            CollapsibleHeaderHolder listeningHolder = (CollapsibleHeaderHolder) holder;
            listeningHolder.setCallback(this);
            // The header's count is recomputed by countItemsInGroup on every bind.
            listeningHolder.countText.setText(String.valueOf(countItemsInGroup(position)));
        }

        if (holder instanceof ChildRecordHolder) {
            // This runs after the general assignment above, so child record rows never keep
            // widgetListener.
            holder.setActionListener(null);
            ChildRecordHolder listener = (ChildRecordHolder) holder;
            listener.setListener(this);
        }

        if (holder instanceof ChildRecordListHolder) {
            ChildRecordListHolder listener = (ChildRecordListHolder) holder;
            listener.setCallback(this);
        }
        if (holder instanceof RecordListViewHolder) {
            RecordListViewHolder listener = (RecordListViewHolder) holder;
            // Editable state follows the current modifyMode on every bind, unlike the flag the
            // holder got at creation.
            listener.setEditable(modifyMode);
        }

        // These are set on every holder at each bind, so a change to expanded, highlighted or
        // required reaches a row at its next bind.
        holder.setItemClickListener(this);
        holder.setSelectionListener(selectionListener);
        holder.setForceVisible(expanded);
        holder.setConditional(highlighted);
        holder.setValidationPending(required);
        holder.onBindCallback(this);

        // Only EditTextWidget2 is also given its position.
        if (holder instanceof EditTextWidget2) {
            ((EditTextWidget2) holder).bindWithPosition(widgets.get(position), position);
        } else {
            holder.bind(widgets.get(position));
        }
    }

    @Override
    public void onValueChanged(int position, boolean visible) {
        // The reported position is treated as a group header, and the widgets after it are shown
        // or hidden along with it.
        applyToGroup(position, visible);
    }

    @Override
    public void onResult(int applicationCode, int requestCode, String message, ArrayList<Widget> data) {
        // widgetListener must be set before a result arrives. requestCode is also used as the
        // position to focus.
        widgetListener.onWidgetClicked(applicationCode, requestCode, null, null);
        if (gridListener != null) {
            gridListener.onFocusRequest(requestCode, true);
        }
        if (itemSelectionListener != null) {
            itemSelectionListener.onFocusRequest(requestCode, true);
        }

    }

    /**
     * Each number that getTypeNameResourceId returns needs a branch here, or the row gets the
     * fallback. Several numbers share a holder: 6 and 15 are built the same way, 14 reuses that
     * layout with RedBoxValueHolder, and 34 and 105 differ only in their layout and in the last
     * ChoicesViewHolder argument.
     */
    @Override
    public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WidgetViewHolder viewHolder = null;
        View layout;
        if (viewType == 2 || viewType == 10 || viewType == 31) {
            // Inflating with a null root drops the layout parameters set on the layout's root
            // element; only types 27, 28 and 29 inflate against parent and keep those parameters.
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_barcode_text_value_widget, null);
            viewHolder = new BarcodeViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 49) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_static_media_invisible, null);
            viewHolder = new WebFileHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 3) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_gps_capture, null);
            viewHolder = new PlainTextHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 4) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_image_widget, null);
            viewHolder = new ImagePickerHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 5) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_choice_list_widget, null);
            viewHolder = new ChildRecordListHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 6) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_text_value_widget, null);
            viewHolder = new TextValueHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 14) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_text_value_widget, null);
            viewHolder = new RedBoxValueHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 15) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_text_value_widget, null);
            viewHolder = new TextValueHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 32 || viewType == 37) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_start_date_widget_horizontal, null);
            viewHolder = new TextValueHolder2(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 33) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_text_value_widget_horizontal, null);
            viewHolder = new TextFieldHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 11) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_signature_widget, null);
            viewHolder = new SignatureViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 35) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_one_line_choice_list_wizard_widget_horizontal, null);
            viewHolder = new TextValueHolder2(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 36) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_editable_barcode_widget_horizontal, null);
            viewHolder = new TextValueWidgetHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 40) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_text_with_barcode_widget_horizontal, null);
            viewHolder = new BarcodeHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 34) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_one_line_fixed_choice_list_horizontal, null);
            viewHolder = new ChoicesViewHolder(layout, modifyMode, true);
            return viewHolder;
        } else if (viewType == 27) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_inline_fixed_image_choice_list, parent, false);
            viewHolder = new ImageChoicesViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 48) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_tegam_temp_widget, null);
            viewHolder = new TextFieldViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 39) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_text_value_widget_horizontal, null);
            viewHolder = new EditTextWidget(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 47) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_torque_widget, null);
            viewHolder = new EditTextWidget2(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 44) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_ocr_text_field_widget, null);
            viewHolder = new InlineEditTextHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 105) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_inline_fixed_choice_list, null);
            viewHolder = new ChoicesViewHolder(layout, modifyMode, false);
            return viewHolder;
        } else if (viewType == 102) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_inline_counter_widget, null);
            viewHolder = new CounterWidgetHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 103) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_inline_switch_widget, null);
            viewHolder = new SwitchFieldHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 104) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_inline_capture_image, null);
            viewHolder = new CaptureImageHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 45) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_choice_list_grid_one_line_widget, null);
            viewHolder = new RecordListViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 28) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_submit_button, parent, false);
            viewHolder = new ButtonHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 29) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_offset, parent, false);
            viewHolder = new SpaceHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 46) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_sylvac_widget, null);
            viewHolder = new InlineTextWidgetHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 43) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_choice_list_grid_widget, null);
            viewHolder = new RecordListViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 38) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_data_exchange_widget, null);
            viewHolder = new ColoredTextHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 106) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_child_value_widget, null);
            viewHolder = new ChildRecordHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 12) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_static_media, null);
            viewHolder = new WebViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 20) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_group_header_widget, null);
            viewHolder = new CollapsibleHeaderHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 19) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_video_widget, null);
            viewHolder = new VideoViewHolder(layout, modifyMode);
            return viewHolder;
        } else if (viewType == 101) {
            layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_inline_text_field_widget, null);
            viewHolder = new TextFieldHolder(layout, modifyMode);
            return viewHolder;
        }

        // Every other view type falls back to the plain text value layout
        layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_form_adapter_text_value_widget, null);
        viewHolder = new TextValueHolder2(layout, modifyMode);
        return viewHolder;
    }

    @Override
    public void onViewRecycled(WidgetViewHolder holder) {
    }

    @Override
    public void onFocusRequest(int position, boolean focused) {
        // The position and flag are stored on every call, whether focus is gained or lost.
        selectedPosition = position;
        hasSelection = focused;

        // Only a gain of focus is relayed, first to itemSelectionListener and then to
        // gridListener.
        if (focused) {
            if (itemSelectionListener != null) {
                itemSelectionListener.onFocusRequest(position, focused);
            }
        }

        if (focused) {
            if (gridListener != null) {
                gridListener.onFocusRequest(position, focused);
            }
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        // Redraws so every row rebinds with the new flag.
        notifyDataSetChanged();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isRequired() {
        return required;
    }

    public void setFormData(WidgetContainer container) {
        // Replaces the rows without notifying the RecyclerView, so the screen keeps showing the
        // old rows until something triggers a redraw.
        widgets = container.getWidgetArrayList();
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    public void setSortable(boolean m) {
        // Read by getItemViewType, so rows already on screen keep their holder until they are
        // rebound.
        sortable = m;
    }

    @Override
    public int getItemViewType(int position) {
        // The number returned here picks the layout and holder in onCreateViewHolder.
        return widgets.get(position).getTypeNameResourceId(sortable);
    }

    public void setValueListener(ScriptEventHandler valueListener) {
        this.valueListener = valueListener;
    }

    public void setModifyMode(boolean enabled) {
        // Holders already built keep the mode they were created with; only the bind-time uses see
        // the change.
        modifyMode = enabled;
    }

    public void setRequired(boolean m) {
        // No redraw happens here; each row picks up the change at its next bind.
        required = m;
    }

    public void setHeaderListener(FormEventListener headerListener) {
        this.headerListener = headerListener;
    }

    public void setWidgetListener(ActionListener listener) {
        this.widgetListener = listener;
    }

    public void setItemSelectionListener(WidgetActionListener listener) {
        this.itemSelectionListener = listener;
    }

    public void setGridListener(FocusRequestListener gridListener) {
        this.gridListener = gridListener;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setLiveUpdates(boolean liveUpdates) {
        this.liveUpdates = liveUpdates;
    }

    public void setValueStore(ImagePickListener dataTransient) {
        this.valueStore = dataTransient;
    }

    @Override
    public void showDialog(Widget formField) {
        // Needs setActivity to have been called first.
        formController.showDialog(formField);
    }

    /**
     * Passed to every holder on bind.
     */
    public interface SelectionListener {
        void onItemSelected(int position);
    }

}
