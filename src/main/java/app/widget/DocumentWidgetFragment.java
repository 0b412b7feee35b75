/*
 * Lets the user pick one document through the system chooser, checks its extension and size,
 * copies it into app storage under a generated name, and stores it as the widget value in the form
 * [{"name": ...}]. Control runs onClick → pickDocument → onActivityResult → handleRecentUri or
 * handleFileUri → copyDocument. copyDocument then deletes the previous file through
 * syncDocumentName, reports the new value through onValueChanged and redraws through
 * refreshDocumentView. The allowed extensions come from widget.getDocumentName(), read as a JSON
 * array of strings. documentArray is shared state that several methods overwrite. refreshWidget
 * must run before onValueChanged, because it creates permissionHelper.
 */
package app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.permission3.StoragePermissionRequester;
import app.prefs.AppPrefs;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DialogUtils;
import attachments.UriResolver;
import app.form.FileUploadWidget;
import app.form.TextSizeUtils;

public class DocumentWidgetFragment extends BaseWidgetFragment<FileUploadWidget> implements View.OnClickListener {

    private TextView promptText;
    private ImageButton galleryButton;
    private ImageButton removeButton;
    private Button showButton;
    private DownloadOverlay downloadOverlay;
    /**
     * Holds the parsed widget value. syncDocumentName, refreshDocumentView, previewDocument and
     * copyDocument all reassign it, and onValueChanged reports whatever it holds at that moment,
     * so it must be set before each onValueChanged call.
     */
    private JSONArray documentArray = new JSONArray();
    /**
     * Created in refreshWidget with request code 116; onValueChanged calls dismissPrompt on it, so
     * it is null until refreshWidget has run.
     */
    private StoragePermissionRequester permissionHelper;

    public DocumentWidgetFragment() {
    }

    /**
     * Returns true only when the allowed list parses and has exactly one entry equal to "pdf"
     * ignoring case, so ["PDF"] gives true and ["pdf","doc"] gives false. A blank or unparseable
     * list gives false.
     */
    private boolean isPdfOnly() {
        if(!AppUtils2.isBlank(widget.getDocumentName())) {
            try {

                JSONArray mJsonArray = new JSONArray(widget.getDocumentName());
                return mJsonArray.length() == 1 && mJsonArray.getString(0).equalsIgnoreCase("pdf");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reparses the current widget value into documentArray and keeps the name of the last element,
     * then passes that name to AppUtils.deleteFiles. For example, [{"name":"a.pdf"}] deletes
     * "a.pdf". On a parse error the name stays empty and nothing is deleted.
     */
    private void syncDocumentName() {
        String oldFileName = "";
            try {
                documentArray = new JSONArray(widget.getValue());
                for (int i = 0; i < documentArray.length(); i++) {
                    JSONObject itemObj = (JSONObject) documentArray.get(i);
                    oldFileName = itemObj.optString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!AppUtils2.isBlank(oldFileName)) {
                ArrayList<String> files = new ArrayList<>();
                files.add(oldFileName);
                AppUtils.deleteFiles(files);
            }

    }

    /**
     * Maps each allowed extension to a MIME type through MimeTypeMap; an unknown extension leaves
     * a null entry. A blank or unparseable list gives an empty array. pickDocument uses the result
     * as EXTRA_MIME_TYPES.
     */
    private String[] getMimeTypes() {
        if(!AppUtils2.isBlank(widget.getDocumentName())){
            try {

                JSONArray mJsonArray = new JSONArray(widget.getDocumentName());
                String[] mimes = new String[mJsonArray.length()];

                for (int index = 0; index < mJsonArray.length(); index++){
                    mimes[index] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mJsonArray.getString(index));

                }
                return mimes;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new String[]{};
    }

    /**
     * Handles URIs that come from the recent-files provider, using the size and extension reported
     * by UriResolver rather than a file on disk. The checks run in order: extension (only 0
     * rejects, and -1 means no list applies, so the file is accepted), then the widget limit, then
     * the global cap from AppPrefs. The copy happens only if all three pass.
     */
    private void handleRecentUri(Uri docUri) {
        if(docUri != null) {
            UriResolver.ResolvedUri resolved = UriResolver.resolve(getActivity(), docUri);

            int d = findExtensionIndex(resolved.getExtension());
            if (d == 0) {
                AppUtils.showAlertDialog(getContext(), getString(R.string.title_please_select_a_valid_file),
                        getString(R.string.msg_supported_file_types, getAllowedTypesText()), "Ok");
            } else {
                // The widget limit rejects sizes at or above the limit, while the AppPrefs cap
                // checked next rejects only sizes strictly above it.
                boolean d1 = isSizeAcceptable(resolved.getSize());
                if (!d1) {
                    Toast.makeText(getContext(),
                            getString(R.string.msg_please_select_file_size, "" + widget.getSizeLimit()),
                            Toast.LENGTH_LONG).show();
                } else {
                    int maxDocSize = new AppPrefs(context).getDocSize();
                    if (AppUtils2.bytesToMb(resolved.getSize()) > maxDocSize) {
                        DialogUtils.showMessage(context,
                                getString(R.string.title_exceed_size),
                                getString(R.string.msg_doc_file_size, maxDocSize),
                                getString(R.string.ok), false);
                    } else {
                        copyDocument(docUri, resolved.getExtension());
                    }
                }
            }
        }

    }

    /**
     * Applies the same three checks as handleRecentUri, but against a local path; the extension
     * comes from the encoded path. If the file at that path does not exist, both size checks pass,
     * so the copy is still attempted and copyDocument's error dialog covers a failure.
     */
    private void handleFileUri(Uri docUri, String path) {
        File file = new File(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path));
        int d = findExtensionIndex(extension);
        if (d == 0) {
            AppUtils.showAlertDialog(getContext(), getString(R.string.title_please_select_a_valid_file),
                    getString(R.string.msg_supported_file_types, getAllowedTypesText()), "Ok");
        } else {
            boolean d1 = isFileSizeOk(file);
            if (!d1) {
                Toast.makeText(getContext(),
                        getString(R.string.msg_please_select_file_size, "" + widget.getSizeLimit()),
                        Toast.LENGTH_LONG).show();
            } else {
                int maxDocSize = new AppPrefs(context).getDocSize();
                if (!isFileWithinLimit(file, maxDocSize)) {
                    DialogUtils.showMessage(context,
                            getString(R.string.title_exceed_size),
                            getString(R.string.msg_doc_file_size, maxDocSize),
                            getString(R.string.ok), false);
                } else {
                    copyDocument(docUri, extension);
                }
            }
        }
    }

    /**
     * Redraws from widget.getValue(). When the last stored element has a name, it shows that name
     * along with the show and remove buttons; otherwise it shows the hint. The remove listener is
     * re-set on every call.
     */
    private void refreshDocumentView() {
        removeButton.setOnClickListener(this);
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            String fileName = "";
            try {
                documentArray = new JSONArray(widget.getValue().toString());
                for (int i = 0; i < documentArray.length(); i++) {
                    JSONObject itempObj = (JSONObject) documentArray.get(i);
                    fileName = itempObj.optString("name");
                }
                if (fileName != null && !fileName.equals("")) {
                    promptText.setText(fileName);
                    showButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.VISIBLE);
                } else {
                    promptText.setHint(getResources().getString(R.string.WidgetDocumentFragPromptText));
                    showButton.setVisibility(View.GONE);
                    removeButton.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When the widget has remote values, the overlay queries a download and polls its
            // progress, and it dismisses itself once the download completes.
            if (!widget.hasNoValues()) {
                downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {
                    @Override
                    public void onDownloadComplete() {
                        downloadOverlay.dismiss();
                    }
                });
                // The URL is AppUtils.baseUrl joined directly with widget.getValues(); fileName is
                // whatever the loop above found, or empty if parsing failed.
                downloadOverlay.queryDownload(AppUtils.baseUrl + widget.getValues(), fileName);
                downloadOverlay.startProgressPolling();
                showDownload();
            } else {
                hideDownload();
            }

        } else {
            promptText.setText(getResources().getString(R.string.WidgetDocumentFragPromptText));
            removeButton.setVisibility(View.GONE);
            showButton.setVisibility(View.GONE);
            hideDownload();
        }
        // isValid decides editability: when false, picking and removing are both hidden, even if a
        // document is shown.
        if (isValid()) {
            galleryButton.setVisibility(View.VISIBLE);
            galleryButton.setOnClickListener(this);
        } else {
            removeButton.setVisibility(View.GONE);
            galleryButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindViews() {
        // Returns before the view exists, leaving every field null; later refreshes rely on these
        // fields.
        View root = getView();
        if (root == null) {
            return;
        }
        promptText = (TextView) root.findViewById(R.id.tvPromptMainWidgetCaptureImageFrag);
        galleryButton = (ImageButton) root.findViewById(R.id.btnSelectImageFromGallery);
        removeButton = (ImageButton) root.findViewById(R.id.btnRemoveWidgetCaptureImageFrag);
        showButton = (Button) root.findViewById(R.id.btnShow);
        downloadOverlay = (DownloadOverlay) root.findViewById(R.id.downloadOverlay);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_document_upload;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {

    }

    /**
     * Joins the allowed extensions with ",\n" for the invalid-file dialog, so ["pdf","docx"]
     * becomes "pdf,\ndocx". A parse error returns whatever was appended before it.
     */
    public String getAllowedTypesText() {
        StringBuilder builder = new StringBuilder();
        try {

            JSONArray mJsonArray = new JSONArray(widget.getDocumentName());
            for (int index = 0; index < mJsonArray.length(); index++) {
                if (index == 0) {
                    builder.append(mJsonArray.getString(index));
                } else {
                    builder.append(",\n").append(mJsonArray.getString(index));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    // Returns 1 if the extension is allowed, 0 if it is not in the allowed list, -1 if no list applies.
    private int findExtensionIndex(String extension) {
        // Starts at -1, so an empty list such as "[]" or a blank list returns -1 and the file is
        // accepted. With ["pdf","docx"], "txt" gives 0 and "docx" gives 1 at the second entry.
        int doAllow = -1;
        if (!AppUtils2.isBlank(widget.getDocumentName())) {
            try {

                JSONArray mJsonArray = new JSONArray(widget.getDocumentName());

                for (int index = 0; index < mJsonArray.length(); index++) {
                    // The match ignores case, so with ["pdf"] allowed a file ending in ".PDF"
                    // gets 1.
                    if (mJsonArray.getString(index).equalsIgnoreCase(extension)) {
                        return 1;
                    } else {
                        // A non-match only records 0; a later match still returns 1, so the order
                        // of the list does not matter.
                        doAllow = 0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return doAllow;
    }

    /**
     * A limit of 0 or less means no limit. Otherwise the size in MB must be strictly below the
     * limit, so a limit of 2.0 rejects a 2 MB file.
     */
    private boolean isSizeAcceptable(double param) {
        return !(widget.getSizeLimit() > 0.0) || !(AppUtils2.bytesToMb(param) >= widget.getSizeLimit());
    }

    /**
     * Applies the same rule to a file on disk; a null or missing file passes.
     */
    private boolean isFileSizeOk(File file) {
        return file == null || !file.exists() || !(widget.getSizeLimit() > 0.0) || !(AppUtils2.getFileSizeMb(file) >= widget.getSizeLimit());
    }

    /**
     * Checks the global cap from AppPrefs. A cap of 0 or less disables it, and only sizes strictly
     * greater than the cap fail, so a 10 MB file passes a cap of 10.
     */
    private boolean isFileWithinLimit(File file, int docSize) {
        return file == null || !file.exists() || docSize <= 0 || !(AppUtils2.getFileSizeMb(file) > docSize);
    }


    /**
     * Builds the name from AppUtils.buildFileName("DOCUMENT") plus "." and the extension, then
     * copies the content into that file in the Axonator storage directory. The copy reads from a
     * read-only descriptor opened through the content resolver. An IOException leaves the value
     * unchanged and shows the error dialog instead.
     */
    public void copyDocument(Uri mDocUri, String extension) {
        boolean isExceptionOccurred = false;
        String mDocName = AppUtils.buildFileName("DOCUMENT") + '.' + extension;
        File dest = new File(Axonator.getStorageDirectory(), mDocName);
        try {
            if (!dest.exists()) {
                dest.createNewFile();
            }
            ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(mDocUri, "r");
            try (FileInputStream src = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                 FileChannel inChannel = src.getChannel();
                 FileChannel outChannel = new FileOutputStream(dest).getChannel()) {
                // Copies from position 0 for the full input size in a single transferFrom call.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            } finally {
                // Closes the descriptor even when the copy throws; the streams and channels are
                // closed by the try-with-resources.
                parcelFileDescriptor.close();
            }
        } catch (IOException e) {
            isExceptionOccurred = true;
            e.printStackTrace();
        }

        if (!isExceptionOccurred) {
            JSONObject itempObj = new JSONObject();
            try {
                itempObj.put("name", mDocName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The previous file is passed for deletion only once the new one has been copied.
            syncDocumentName();
            // syncDocumentName reassigns documentArray from the old value, so the new one-element
            // array must be built after it, or the old entry would be reported.
            documentArray = new JSONArray();
            documentArray.put(itempObj);
            // The value is reported first; then refreshDocumentView redraws by reading
            // widget.getValue().
            onValueChanged();
            refreshDocumentView();

        } else {
            String appName = getString(R.string.app_name);
            AppUtils.showAlertDialog(getContext(), getString(R.string.title_error),
                    appName + " is not able to access the file you have selected." + "\n" +
                            "Please make sure that you have allowed the necessary Permissions to " +
                            appName + " or " + "\n" + "try moving the file to another folder and try again.", "Ok");
        }
    }


    /**
     * Takes the last stored name, locates that file in the storage directory, and opens it with
     * ACTION_VIEW. The intent carries a FileProvider URI with the authority packageName +
     * ".fileprovider", a MIME type derived from the extension, and a read grant.
     */
    private void previewDocument() {
        String issueDocumentsToDisplay = "";

        try {
            documentArray = new JSONArray(widget.getValue().toString());
            for (int i = 0; i < documentArray.length(); i++) {
                JSONObject itempObj = (JSONObject) documentArray.get(i);
                issueDocumentsToDisplay = itempObj.optString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (issueDocumentsToDisplay != null && !issueDocumentsToDisplay.equals("")) {
            File file = new File(Axonator.getStorageDirectory(), issueDocumentsToDisplay);
            // This file URI is used only to derive the extension; the intent carries the
            // FileProvider URI instead.
            Uri fileUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", file);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileUri.toString()));
            intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // When no app can view the file, the ActivityNotFoundException is caught and nothing
            // is shown.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            Toast.makeText(getContext(), "No document found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On "Yes", deletes the stored file, empties documentArray, and reloads, which reports "" and
     * redraws. "No" only closes the dialog.
     */
    private void confirmRemove() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                syncDocumentName();
                documentArray = new JSONArray();
                reloadDocuments();

            }
        });
        alertDialog.setNegativeButton("No", null);
        alertDialog.setTitle("Alert");
        alertDialog.setMessage("Are you sure you want to remove this document?");
        alertDialog.create().show();
    }

    /**
     * Limits the chooser to PDFs when the list is blank, is "[]" or holds only pdf. Otherwise it
     * allows all types and narrows them through EXTRA_MIME_TYPES. If no app can handle the
     * chooser, the app-management settings screen opens instead.
     */
    private void pickDocument() {
        Intent getDocumentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (AppUtils2.isBlank(widget.getDocumentName()) || widget.getDocumentName().equals("[]") || isPdfOnly()) {
            getDocumentIntent.setType("application/pdf");
        } else {
            getDocumentIntent.setType("*/*");
            getDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypes());
        }
        getDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(getDocumentIntent, "Select file"), 2);
        } catch (android.content.ActivityNotFoundException ex) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    private void requestStoragePermission() {
        // Asks only when the permission is not yet granted.
        if (!permissionHelper.isGranted()) {
            permissionHelper.requestPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 116 is the request code given to the helper in refreshWidget.
        if (requestCode == 116 && permissionHelper.isGranted()) {
            requestStoragePermission();
        }
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        refreshDocumentView();
        TextSizeUtils.applyHintSize(promptText, widget);
        // A new helper is created and asks for permission on every refresh.
        permissionHelper = new StoragePermissionRequester(getContext(), promptMessage, 116);
        permissionHelper.requestPermission();
        showButton.setOnClickListener(this);

    }

    /**
     * An empty documentArray is reported as "" rather than "[]"; a non-empty one is reported as
     * its JSON text and then forces validation.
     */
    @Override
    public void onValueChanged() {
        super.onValueChanged();
        permissionHelper.dismissPrompt();
        if (documentArray.length() == 0) {
            valueListener.onValueChanged("", currentWidgetIndex);
        } else {
            valueListener.onValueChanged(documentArray.toString(), currentWidgetIndex);

            forceValidation();
        }

    }

    /**
     * Handles only RESULT_OK and does not check the request code. resolveSource returns either the
     * marker "fromGoogleDrive", the marker "fromRecentProvider" or a file path. A Drive source
     * only shows a dialog asking the user to download the document first.
     */
    @Override
    public void onActivityResult(int requestCode,  int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri docUri = data.getData();

            String path = UriResolver.resolveSource(getContext(), docUri);
            if (path.equals("fromGoogleDrive")) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.title_document_selection_error);
                dialog.setMessage(R.string.msg_please_download_document_from_google_drive);
                dialog.setNegativeButton("Ok", null);
                dialog.create().show();
            } else
               if(path.equals("fromRecentProvider")) handleRecentUri(docUri);
                else handleFileUri(docUri, path);

        }

    }

    @Override
    public void onClick(View view) {
        // Dispatches by view ID to remove, pick or preview.
        int id = view.getId();
        if (id == R.id.btnRemoveWidgetCaptureImageFrag) {
            confirmRemove();
        } else if (id == R.id.btnSelectImageFromGallery) {
            pickDocument();
        } else if (id == R.id.btnShow) {
            previewDocument();
        }
    }

    /**
     * Reports the current documentArray first, then redraws from the widget value.
     */
    public void reloadDocuments() {
        onValueChanged();
        refreshDocumentView();
    }

    private void hideDownload() {
        downloadOverlay.setVisibility(View.GONE);

    }

    private void showDownload() {
        downloadOverlay.setVisibility(View.VISIBLE);
    }

}
