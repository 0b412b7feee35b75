/*
 * Shows a downloaded form record as a read-only list of widgets and lets the user open widgets or
 * child records from it. onCreate reads the record id and title from the arguments, and view setup
 * builds the adapter before loadAfo downloads the record. The download callback merges the stored
 * form template with the record's answers and hands the resulting widget list manager to the
 * adapter. Widget clicks pass that manager to ActTraverseWidgets through the ActionRegistry
 * singleton, and onActivityResult takes it back, refreshes the list and rewrites the record's
 * field JSON. The defect menu item flags the adapter as required, and that flag is forwarded to
 * every activity this fragment starts.
 */
package app.afo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.ActForm;
import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.custom.DefectView;
import com.zalretix.digitalclipboard.R;

import app.ui2.FormAdapter;

import java.util.ArrayList;
import java.util.UUID;

import app.listener.ActionListener;

import org.json.JSONArray;
import org.json.JSONException;

import app.model.FormRecord;
import app.model.FormField;
import app.form.Widget;
import app.input.Selection;
import app.db2.DataStore;
import app.request.CancelRequest;
import app.request.TaskCallback;
import app.request.ErrorHandler;
import app.api.ApiException;
import remote.RequestHandler;
import remote.DefaultRequestHandler;
import ui.list.FormEventListener;

import app.util.ActionRegistry;
import app.util.AnswerMerger;
import app.util.AppUtils;
import app.util.WidgetFactory;
import app.util.WidgetJsonBuilder;

/**
 * Fragment that implements both the adapter's header and widget callbacks, so list taps come back
 * to onWidgetClicked and onWidgetChanged.
 */
@Deprecated
public class AfoFormFragment extends Fragment implements ActionListener, FormEventListener {
    RecyclerView widgetRecyclerView;
    FormAdapter afoAdapter;
    LinearLayoutManager layoutManager;
    /**
     * Downloaded record, assigned inside the download callback's process step; later lookups and
     * the field JSON rewrite depend on it being set.
     */
    FormRecord afoRecord;
    /**
     * Form template looked up by the record's form id; its field format and field id drive widget
     * construction.
     */
    FormField formRecord;
    Context context;
    String afoId;
    private DefectView defectView;
    private String toolbarTitle;
    private RequestHandler requestHandler = new DefaultRequestHandler();
    /**
     * Handle for the running download, kept so onDestroyView can cancel it.
     */
    private CancelRequest pendingRequest;
    /**
     * Shared widget model; replaced after each load and after returning from widget traversal.
     */
    WidgetListManagerImp widgetListManager;
    JSONArray widgetArray;

    /**
     * Runs from both onCreateView and onViewCreated, and each run creates a fresh adapter. Before
     * the first load the manager is null, so the adapter starts with an empty list.
     */
    private void initViews(View rootView) {
        widgetRecyclerView = rootView.findViewById(R.id.RecyclerViewFragAFOForm);

        widgetRecyclerView.setHasFixedSize(false);
        ArrayList<Widget> allWidgets = new ArrayList<>();
        if (widgetListManager != null) {
            allWidgets = widgetListManager.getWidgetArrayList();
        }
        afoAdapter = new FormAdapter
                (allWidgets, "ACTION_DISPLAY");
        widgetRecyclerView.setAdapter(afoAdapter);
        afoAdapter.setHeaderListener(this);
        layoutManager = new LinearLayoutManager(context);
        widgetRecyclerView.setLayoutManager(layoutManager);
        afoAdapter.setActivity(getActivity());
        afoAdapter.setWidgetListener(this);
        toolbarTitle = getArguments().getString("com.axonator.args.TOOLBAR_TITLE");

        defectView = rootView.findViewById(R.id.defect_view);
        // Defect view visibility drives the adapter's highlight state, so highlighting follows
        // whether errors are shown.
        defectView.setDefectErrorViewListner(new DefectView.DefectErrorListener() {
            @Override
            public void onErrorHidden() {
                afoAdapter.setHighlighted(false);
            }

            @Override
            public void onErrorShown() {
                afoAdapter.setHighlighted(true);
            }
        });
    }

    /**
     * Shows the defect view and marks the adapter required; isRequired is later sent as
     * ACTION_SHOW_DEFECTS to the activities started from here.
     */
    private void showDefects() {
        defectView.setVisibility(View.VISIBLE);
        if (afoAdapter != null)
            afoAdapter.setRequired(true);
        defectView.resetError();
    }

    /**
     * A non-cancelable progress dialog blocks the screen until onResult or onError dismisses it. A
     * random UUID serves as the request tag for this download.
     */
    private void loadAfo(String afoId) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("Loading");
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.show();
        final String requestTag = UUID.randomUUID().toString();
        final TaskCallback<FormRecord, FormRecord, ApiException, ApiException> callback = new TaskCallback<FormRecord, FormRecord, ApiException, ApiException>() {
            @Override
            public void onError(ApiException error) {
                pd.dismiss();
                if (ErrorHandler.handleError(error, getActivity())) {
                    return;
                }
                if ("AX_NO_OBJECT".equals(error.getErrorCode())) {
                    showLoadError(error);
                }
            }

            @Override
            public FormRecord process(FormRecord input) {
                // Unparseable field JSON leaves jsonArray null, so it takes the same null return
                // as an empty array.
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(input.getFieldsJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A record without field data is treated as unavailable
                if (jsonArray == null || jsonArray.length() <= 0) {
                    return null;
                }
                // The record is stored and its fields parsed before being kept in afoRecord, which
                // onResult and the click handlers read.
                input.saveTree(Axonator.getContext());
                input.parseFields();
                afoRecord = input;
                return input;
            }

            @Override
            public void onResult(FormRecord result) {
                pd.dismiss();
                // A null result is turned into an AX_NO_OBJECT error and routed through onError,
                // so the user gets the retry or cancel dialog.
                if (result == null) {
                    ApiException error = new ApiException();
                    error.setErrorCode("AX_NO_OBJECT");
                    error.setTitle("Oops!");
                    error.setDetailMessage("Data isn't available to view right now. Connect to Internet and download it again.");
                    onError(error);
                    return;
                }
                DataStore dataStore = new DataStore(context);
                dataStore.useHelper();
                formRecord = dataStore.findTaskByValue(afoRecord.getFormId());
                dataStore.reset();
                // Answers from the record are merged into the template's field format, giving the
                // widget array the manager is built from.
                widgetArray = AnswerMerger.mergeAnswerValues(formRecord.getFieldFormat(), afoRecord.getFieldsJson());
                try {
                    widgetListManager = WidgetFactory.buildWidgetListManager(widgetArray, formRecord.getFieldId()
                            , afoRecord.getUniqueId(), false, null);
                } catch (WidgetFactory.WidgetBuildException e) {
                    e.printStackTrace();
                    widgetListManager = e.getManager();
                    AppUtils.showMessageDialog(
                            getActivity(),
                            R.string.unhandled_widget_found,
                            R.string.unhandled_widget_found_desc,
                            R.string.alert_dialog_ok
                    );
                }

                afoAdapter.setFormData(widgetListManager);
                afoAdapter.notifyDataSetChanged();
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }
        };

        pendingRequest = requestHandler.downloadRecord(afoId, requestTag, false, callback);
    }

    /**
     * Cancel finishes the host activity; retry calls loadAfo again with the same id. The dialog
     * cannot be dismissed without choosing.
     */
    private void showLoadError(ApiException error) {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(error.getTitle())
                .setMessage(error.getMessage())
                .setNegativeButton(R.string.dialog_asset_object_not_available_cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        getActivity().finish();
                    }
                })
                .setPositiveButton(R.string.dialog_asset_object_not_available_retry, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        loadAfo(afoId);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onWidgetClicked(int itemResId, final int position, String parentWidgetTitle, final ArrayList<Widget> items) {
        // The manager goes through the ActionRegistry singleton rather than the intent;
        // onActivityResult reads it back when request code 3 returns.
        ActionRegistry.getInstance().setWidgetListManager(widgetListManager);
        Intent intent = new Intent(context, ActTraverseWidgets.class);
        intent.putExtra("com.axonator.extras.ITEM_TYPE", itemResId);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("ACTION", "ACTION_DISPLAY");
        intent.putExtra("ACTION_SHOW_DEFECTS", afoAdapter.isRequired());
        intent.putExtra("com.axonator.extras.FORM_NAME", toolbarTitle);
        DataStore dataStore = new DataStore(getActivity());
        dataStore.useHelper();
        // The record is reloaded from the store by its saved id so the ids passed on come from the
        // stored copy.
        final FormRecord assetObjectRecord = dataStore.findItem(afoRecord.getSavedId());
        dataStore.reset();
        intent.putExtra("com.axonator.extras.CURRENT_AFO_ID", assetObjectRecord.getSavedId());
        intent.putExtra("com.axonator.extras.FORM_ID", assetObjectRecord.getFormId());
        startActivityForResult(intent, 3);
    }

    @Override
    public void onWidgetSelected(FormField f, int pos, int adapterPos) {

    }

    @Override
    public void onWidgetChanged(Selection source, FormField field, final int pos, final int adapterPos) {
        DataStore dataStore = new DataStore(getActivity());
        dataStore.useHelper();
        // The stored record supplies the parent unique id for the child form.
        FormRecord recordValue = dataStore.findItemByValue(afoRecord.getSavedId());
        dataStore.reset();
        String action = "com.axonator.ACTION_ADD_CHILD_RECORD";
        Intent intent = new Intent(getActivity(), ActForm.class);
        intent.setAction(action);
        intent.putExtra("IS_DRAFT", true);
        intent.putExtra("com.axonator.ARG_MODIFY", false);
        intent.putExtra("ACTION_SHOW_DEFECTS", afoAdapter.isRequired());
        // Nothing is launched unless both the field and the stored record exist. SHOW_VALIDATIONS
        // is the inverse of the selection's enabled state.
        if (field != null && recordValue != null) {
            intent.putExtra("com.axonator.extras.FORM_ID", field.getFieldId());
            intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", recordValue.getUniqueId());
            intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", !source.isEnabled());
            intent.putExtra("ASSET_FORM_OBJECT", source.getSource());
            intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", pos);
            intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", adapterPos);
            startActivityForResult(intent, 2101);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both branches fall through to the superclass call, so the returned value comes from the
        // superclass.
        if (id == R.id.menu_cancel) {
            getActivity().finish();
        }
        if (id == R.id.item_defect) {
            if (widgetRecyclerView != null) {
                final AfoFormFragment self = this;
                // Posting to the list's queue defers showDefects until the RecyclerView handles
                // its pending work.
                widgetRecyclerView.post(() -> {
                    self.showDefects();
                });
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The adapter exists before the download is started, so the callback can fill it when it
        // finishes.
        loadAfo(afoId);
    }

    /**
     * The load's callback uses the views and the activity, so it is cancelled with them; a view
     * made again loads again in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        if (pendingRequest != null)
            pendingRequest.cancel();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from widget traversal: take over the edited widgets
        if (requestCode == 3) {
            widgetListManager = ActionRegistry.getInstance().getWidgetListManager();
            refreshAdapter();
            String json = WidgetJsonBuilder.toWidgetJson(
                    widgetListManager.getWidgetArrayList(), "").toString();
            afoRecord.setFieldsJson(json);
        }
        // Any result carrying an item position scrolls there. The default of -1 means no position,
        // and the size check skips out-of-range values; with 5 widgets, position 7 is ignored.
        if (data != null) {
            int pos = data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", -1);
            if (pos != -1 && pos < widgetListManager.getWidgetArrayList().size()) {
                widgetRecyclerView.scrollToPosition(pos);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the cancel and defect items never
        // appear.
        setHasOptionsMenu(true);
        context = getActivity();
        // The record id must be read here because onViewCreated passes it to loadAfo.
        afoId = getArguments().getString("com.axonator.args.AFO_ID");
        toolbarTitle = getArguments().getString("com.axonator.args.TOOLBAR_TITLE");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_frg_afo, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.frag_afo_form, null);
        initViews(rootView);
        return rootView;
    }

    /**
     * Redraws the list from the adapter's current data; widgetListManager must already be handed
     * to the adapter for new content to show.
     */
    public void refreshAdapter() {
        afoAdapter.notifyDataSetChanged();
    }
}
