/*
 * Turns stored form records into one CSV file and hands it to a share chooser. exportRecords
 * creates a single timestamped file. For each record it rebuilds the widgets from the form markup
 * merged with the saved answers, fills in child-record and sub-form widgets, flattens them to rows
 * with buildRows and writes those rows to that file. The widgets, output file, header flag and
 * file list are instance fields of the shared singleton, so one export call sets them up for the
 * helpers it calls and the next call overwrites them. Header cells are produced only for the first
 * record.
 */
package app.export;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FormField;
import app.model.FormRecord;

import app.db2.DataStore;

import app.form.ChildFormWidget;
import app.form.DataExchangeWidget;
import app.form.SubformElement;
import app.form.Widget;

import app.util.AnswerMerger;
import app.util.AppUtils2;
import app.util.WidgetFactory;

public class CsvExporter {

    /**
     * Singleton instance
     */
    private static CsvExporter instance;

    /**
     * Gets singleton instance of the Exporter
     *
     * @return Pointer to Exporter singleton instance. If instance has not been
     *         initialized its instantiated in this call.
     */
    public static CsvExporter getInstance() {
        if (null == CsvExporter.instance) {
            CsvExporter.instance = new CsvExporter();
        }
        return CsvExporter.instance;
    }

    /**
     * List of exported csv files
     */
    private ArrayList<File> exportedFiles;

    /**
     * Android Application Context
     */
    private Context context;

    /**
     * CSV output file
     */
    private File outputFile;

    /**
     * Whether CSV headers are written
     */
    private boolean writeHeaders = false;

    /**
     * List of {@link Widget}s
     */
    private List<Widget> widgets;

    /**
     * Exports data values of form records to a CSV file in the export directory and shares it
     *
     * @param ctx       Application Context
     * @param records   List of {@link FormRecord} values to be exported
     */
    public void exportRecords(Context ctx, List<FormRecord> records) {
        // Kept in the field because the media scan and the child-record lookups read it later,
        // outside this method's parameters.
        this.context = ctx;
        // A previous export's files must not be reported again for this call.
        this.exportedFiles = null;
        // A null list and an empty list both end in the same no-data toast. exportedFiles then
        // stays null, so nothing is shared and no count toast follows.
        if (records != null) {
            if (records.size() > 0) {
                this.exportedFiles = new ArrayList<>();

                int count = 0;
                // One file serves every record of this call, and each record's rows are written to
                // this same outputFile.
                this.outputFile = createExportFile(context);

                for(FormRecord r : records) {
                    // Only the first record emits header cells. buildRows reads this flag for the
                    // record itself and for all its child rows, so with records R1 and R2 the
                    // header cells come only from R1, followed by R1's data rows and then R2's.
                    this.writeHeaders = (count == 0);
                    this.widgets = loadWidgets(r);
                    writeExportFile();
                    count++;
                }
                // Sharing happens once, after every record has been written, with whatever
                // exportedFiles holds at that point.
                shareFiles(context, exportedFiles);
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.toast_message_no_data_to_export), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.toast_message_no_data_to_export), Toast.LENGTH_LONG).show();
        }

        if (exportedFiles != null) {
            // Reports how many files were shared. writeExportFile clears the list before adding,
            // so after any non-empty export this is 1.
            if (exportedFiles.size() > 0 ) {
                Toast.makeText(ctx, String.format(context.getString(R.string.toast_message_exported_n_files), String.valueOf(exportedFiles.size())), Toast.LENGTH_LONG).show();;
            }
        }
    }

    /**
     * Creates a File object for a new timestamped CSV file
     *
     * @param ctx Application Context
     * @return {@link File} object of a new file
     */
    public File createExportFile(Context ctx) {
        // The timestamp (date, underscore, time down to milliseconds) gives exports made seconds
        // apart different names. The pattern uses the device's default locale and time zone.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date().getTime());
        String fileName = "dcl_export_" + timestamp + ".csv";
        String path = getExportDirectory(ctx) + File.separator + fileName;


        // Only builds the File object; nothing is created on disk here.
        return new File(path);
    }

    /**
     * Loads {@link Widget}s of the given record
     *
     * @param record    {@link FormRecord} Answers
     *
     * @return ArrayList of {@link Widget}
     */
    public List<Widget> loadWidgets(FormRecord record) {

        // load form markup
        String formFormat = getRecordTitle(record.getFormId());

        // merge markup with answers
        JSONArray widgetsAsJson = AnswerMerger.mergeAnswerValues(formFormat, record.getFieldsJson());

        // load widgets from the merged json
        List<Widget> widgets;
        // A build failure does not abort the export. The widget list carried by the exception is
        // used instead, so the record is still written with the widgets it holds.
        try {
            widgets = WidgetFactory.loadWidgets(widgetsAsJson, record.getFormId(), record.getUniqueId(), false);
        }catch(WidgetFactory.WidgetBuildException e){
            e.printStackTrace();
            widgets =  e.getWidgetArrayList();
        }
        return widgets;
    }

    /**
     * Gets the path of the CSV export directory
     *
     * @param context Application Context
     * @return string path of CSV directory
     */
    public static String getExportDirectory(Context context) {
        // The path comes from a static storage helper, and createExportFile appends the separator
        // and the file name to it.
        return Axonator.getCSVStorageDirectory();
    }

    /**
     * Writes the rows of the current record to the CSV output file.
     */
    private void writeExportFile() {
        // Child and sub-form widgets must be filled in before buildRows runs, because
        // collectChildRows reads the record list that loadChildRecords attaches to each child
        // widget.
        loadChildRecords();
        loadSubformRecords();

        ArrayList<String> headerRow = new ArrayList<>();

        // isParentRecord true with includeParentRow false means the record's own columns start the
        // row and no parent prefix is added, so the null header and data lists are never read.
        ArrayList<ArrayList<String>> rows = buildRows(this.widgets, true, false, null,null);

        AppUtils2.toCsv(rows, false, true, outputFile, false);

        try {
            // Asks the media scanner to index the file so that other apps and file browsers can
            // see it. The callback only logs the path and the content URI, and any exception from
            // the scan is printed and ignored.
            MediaScannerConnection.scanFile(context, new String[]{outputFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is reset before adding, so after any number of records it holds exactly one
        // entry, the shared output file.
        this.exportedFiles.clear();
        this.exportedFiles.add(outputFile);
    }

    /**
     * For each of the five child-record widget types, resolves the child unique ids stored as the
     * widget's value into FormRecords with built widgets and attaches them to the widget.
     */
    private void loadChildRecords() {
        for(Widget w : this.widgets) {
            switch(w.getType()) {
                case "batch-by-group-characteristic-widget":
                case "piece-attribute-characteristic-widget":
                case "variable-characteristic-widget":
                case "batch-by-piece-characteristic-widget":
                case "childrecords-widget": {
                    ChildFormWidget err = (ChildFormWidget) w;
                    // A fresh DataStore is used for each widget: it is opened with useHelper and
                    // released with reset after the lookups.
                    DataStore dataStore = new DataStore(this.context);
                    dataStore.useHelper();
                    List<FormRecord> childRecords = new ArrayList<>();
                    try {
                        // The value must be a JSON array of child unique ids, so ["id1","id2"]
                        // yields up to two child records. A parse error jumps to the catch,
                        // keeping whatever was collected, and the list is still attached.
                        JSONArray childUniqueIdsJson = new JSONArray(err.getValue());

                        for (int i = 0; i < childUniqueIdsJson.length(); i++) {

                            FormField childFormField = dataStore.findTaskByValue(err.getChildForm());
                            // Ids whose child form has no markup format are skipped, so the child
                            // list can be shorter than the id array.
                            if (childFormField.getFieldFormat() != null) {
                                FormRecord cr = dataStore.findItemByName(childUniqueIdsJson.getString(i));
                                JSONArray childWidgetJsons = AnswerMerger.mergeAnswerValues(childFormField.getFieldFormat(), cr.getFieldsJson());
                                ArrayList<Widget> cri ;
                                try {
                                    // When building fails, the exception's widget list stands in,
                                    // so the child is kept rather than dropped.
                                    cri = WidgetFactory.loadWidgets(childWidgetJsons, childFormField.getFieldId(), cr.getUniqueId(), true);
                                }catch(WidgetFactory.WidgetBuildException e){
                                    e.printStackTrace();
                                    cri = e.getWidgetArrayList();
                                }
                                cr.setWidgets(cri);
                                childRecords.add(cr);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Set even when parsing failed, replacing any previous child list on this
                    // widget.
                    err.setChildRecords(childRecords);
                    dataStore.reset();
                }
                break;
            }
        }
    }

    /**
     * Loads and sets up the widgets of each sub-form element from its markup and answers.
     */
    private void loadSubformRecords() {
        for(Widget w : this.widgets) {
            if (w.getType().equals("subform-widget")) {
                SubformElement se = (SubformElement) w;
                DataStore dataStore = new DataStore(this.context);
                dataStore.useHelper();
                // Markup comes from the sub-form's markup holder and answers from its answer
                // holder. The built widgets, or the exception's list on failure, go back onto the
                // answer holder.
                JSONArray widgetsAsJson = AnswerMerger.mergeAnswerValues(se.getMarkupHolder().getFieldFormat(), se.getAnswerHolder().getFieldsJson());

                ArrayList<Widget> wdgtAra ;
                try {
                    wdgtAra = WidgetFactory.loadWidgets(widgetsAsJson, se.getWidgetId(), se.getForm(), true);
                }catch(WidgetFactory.WidgetBuildException e){
                    e.printStackTrace();
                    wdgtAra = e.getWidgetArrayList();
                }
                se.getAnswerHolder().setWidgets(wdgtAra);
                dataStore.reset();
            }
        }
    }

    /**
     * Shares the given CSV files to other supporting applications.
     * @param context   Application Context
     * @param files     List of {@link File} meant to be shared
     */
    public static void shareFiles(Context context, List<File> files) {
        // Each file becomes a content URI through the app's FileProvider authority. A file that
        // fails, for example one outside the provider's configured paths, is logged and left out,
        // so the share can carry fewer URIs than files.
        ArrayList<Uri> uris = new ArrayList<>();
        for(File file : files) {
            try {
                Uri uri = FileProvider.getUriForFile(context, "com.zalretix.digitalclipboard.fileprovider", file);
                context.grantUriPermission(context.getApplicationContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uris.add(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The read grant lets the receiving app open the content URIs. NEW_TASK is needed because
        // the context may not be an Activity.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is what gets started, so it carries NEW_TASK as well.
        context.startActivity(Intent.createChooser(intent, "Share Exported Data").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Gets the markup format of a form
     *
     * @param formId id of the form
     * @return the form format, or null if the form is not found
     */
    private String getRecordTitle(long formId) {
        // Reads the form through the static application context rather than the stored one. The
        // store is reset before the null check, so it is released on both paths and a missing form
        // yields null.
        String format = null;
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        FormField form = dataStore.findTaskByValue(formId);
        dataStore.reset();
        if (form != null) {
            format = form.getFieldFormat();
        }
        return format;
    }

    /**
     * Builds the CSV rows of the given widgets; child records are expanded into rows
     * that start with the parent's header and data values.
     */
    public ArrayList<ArrayList<String>> buildRows(List<Widget> widgets, boolean isParentRecord, boolean includeParentRow, ArrayList<String> headerRow, ArrayList<String> dataRow) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        ArrayList<String> dataRow1 = new ArrayList<String>();
        ArrayList<String> headerRow1 = new ArrayList<String>();

        // For child records the parent's columns come first: its header cells only while headers
        // are being written, its data cells always. Every child row therefore repeats the parent's
        // values.
        if (includeParentRow) {
            if (writeHeaders) {
                headerRow1.addAll(headerRow);
            }

            dataRow1.addAll(dataRow);
        }

        // Set when any child-record widget is present. Such widgets add no columns of their own;
        // their records become separate rows instead.
        boolean fromWidget = false;

        for (Widget widget : widgets) {
            try {
                switch (widget.getType()) {
                    // Gage widgets add two columns, the prompt and the in-spec flag. A JSON object
                    // value fills them from meas_value and inSpec_flag, where a missing key gives
                    // an empty string through optString. Any other value gives "-" in both cells.
                    case "gageapplication-widget":
                        DataExchangeWidget dEW = (DataExchangeWidget) widget;

                        if (writeHeaders) {
                            headerRow1.add(widget.getPrompt());
                            headerRow1.add("Inspec Flag");
                        }

                        if (AppUtils2.isJsonObject(dEW.getValue())) {
                            JSONObject value = new JSONObject(dEW.getValue());

                            dataRow1.add("" + value.optString("meas_value"));
                            dataRow1.add("" + value.optString("inSpec_flag"));
                        }else {
                            dataRow1.add("-");
                            dataRow1.add("-");
                        }
                        break;

                    case "language-widget":
                        if (writeHeaders) {
                            headerRow1.add(widget.getPrompt());
                        }
                        dataRow1.add(widget.getSavedIds());
                        break;

                    case "batch-by-piece-characteristic-widget":
                    case "batch-by-group-characteristic-widget":
                    case "piece-attribute-characteristic-widget":
                    case "variable-characteristic-widget":
                    case "childrecords-widget":
                        fromWidget = true;
                        break;
                    default:
                        if (writeHeaders) {
                            headerRow1.add(widget.getPrompt());
                        }
                        // A failing getSavedIds still fills the cell with "-", so the data row
                        // keeps the same length as its header row.
                        try {
                            dataRow1.add(widget.getSavedIds());
                        }catch (Exception ex){
                            ex.printStackTrace();
                            dataRow1.add("-");
                        }
                        break;
                }
            }catch (Exception ex){
                // Any other failure for a widget is printed, and the loop moves on to the next
                // widget.
                ex.printStackTrace();
            }
        }


        // Child rows are built from the columns collected so far. Example with headers on: parent
        // cells A=a and B=b, plus a child widget with two records holding C. The first child gives
        // [A,B,C] and [a,b,c1], the second only [a,b,c2], so three rows in all.
        ArrayList<ArrayList<String>> childRows = collectChildRows(widgets, headerRow1,dataRow1);

        // collectChildRows yields rows only for child-record widgets, which also set fromWidget,
        // so this branch is taken exactly when child records exist. The parent's own row is then
        // left out because each child row already starts with it.
        if (childRows.size() > 0 && fromWidget) {

            if (isParentRecord && writeHeaders) {
                String header = AppUtils2.joinWithComma(headerRow1, true);
            }

            rows.addAll(childRows);

        } else {
            // Without child rows the record gives a single data row. It is preceded by its header
            // row only for a top-level or first-child record, and only while headers are on.
            if (isParentRecord && writeHeaders) {
                rows.add(headerRow1);
            }
            rows.add(dataRow1);
        }

        return rows;
    }

    /**
     * Expands every child-record widget into rows by calling buildRows on each child record's
     * widgets, with the parent's header and data as prefix.
     */
    private ArrayList<ArrayList<String>> collectChildRows(List<Widget> widgets, ArrayList<String> headerRow, ArrayList<String> dataRow) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        for (Widget widget : widgets) {
            switch (widget.getType()) {

                case "batch-by-piece-characteristic-widget":
                case "batch-by-group-characteristic-widget":
                case "piece-attribute-characteristic-widget":
                case "variable-characteristic-widget":
                case "childrecords-widget":


                    ChildFormWidget errc = (ChildFormWidget) widget;
                    for (int i = 0; i < errc.getChildRecords().size(); i++) {
                        // Only index 0 of each widget's child list may emit a header row; later
                        // children add data rows only.
                        boolean isParentRecord = (i == 0);
                        rows.addAll(buildRows(errc.getChildRecords().get(i).getWidgetArrayList(), isParentRecord, true, headerRow, dataRow));
                    }
                    break;
            }

        }
        return rows;
    }

}
