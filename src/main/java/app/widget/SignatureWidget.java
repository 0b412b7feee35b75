/*
 * Captures a drawn signature, saves it as a JPEG in the app storage directory and reports the file
 * name as the widget value. refreshWidget loads an existing signature. It reads the local file, or
 * clears the value and alerts when that file is missing, or queues a download whose completion
 * shows the image. In the editable branch a touch listener sets hasNewSignature. onValueChanged
 * writes a new file only when that flag is set, and only after storage permission (code 116,
 * requested on every refresh) is granted. The clear and change buttons drop the file name and
 * report an empty value. Download progress polling follows the pause and resume lifecycle.
 */
package app.widget;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.Widgets.Views.SignatureView;
import com.zalretix.digitalclipboard.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.AppUtils;
import app.util.ImageUtils;
import app.util.SnackbarUtils;
import app.util.ToastHelper;
import app.permission3.StoragePermissionRequester;

/**
 * Signature widget.
 * Captures a drawn signature, saves it as an image file and shows an existing one,
 * downloading it first when it is not stored locally.
 */
public class SignatureWidget extends BaseWidgetFragment<app.form.SignatureWidget> implements
        View.OnClickListener {
    private StoragePermissionRequester signaturePad;
    private DownloadOverlay downloadOverlay;
    private RelativeLayout signatureContainer;
    private SignatureView signatureView;
    private ImageView signatureImage;
    private String signatureFileName;
    private LinearLayout signatureLayout;
    private TextView noSignatureText;
    private TextView signatureNote;
    private TextView signatureNoteForSignature;
    private Button clearButton;
    private Button changeButton;
    /**
     * Set by any touch on the pad and reset on each editable refresh and by both buttons; decides
     * whether onValueChanged writes a file.
     */
    boolean hasNewSignature = false;

    /**
     * With a stored value the pad and clear button are hidden and the saved image shown, with the
     * change button only in modify mode; without one the pad and clear button return.
     */
    private void updateSignatureVisibility() {
        if (hasSignature()) {
            signatureLayout.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            signatureContainer.setVisibility(View.VISIBLE);
            if (action.equals("ACTION_MODIFY")) {
                changeButton.setVisibility(View.VISIBLE);
            }
        } else {
            signatureLayout.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            signatureContainer.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes the previous file before a new name is built, so one save leaves one file. The name
     * is replaced before writing and cleared again if the write fails. The pad is
     * cleared only after a successful compress.
     */
    private void saveSignatureFile() {
        // The old file is deleted before the write even starts, so a failed save leaves neither
        // the old nor a new file.
        if (signatureFileName != null) {
            File tempFile = new File(Axonator.getStorageDirectory() + File.separator + signatureFileName);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        // A fresh name is built from the "SIGN" prefix on every save rather than overwriting the
        // old name.
        signatureFileName = AppUtils.buildFileName("SIGN");
        File file = new File(Axonator.getStorageDirectory() + File.separator + signatureFileName);
        // A failure to create the file is only printed; opening the stream below then decides
        // whether the save fails.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            Bitmap bitmap = signatureView.getBitmap();
            // The bitmap is scaled to its own width and height, then written as JPEG at quality
            // 100.
            bitmap = ImageUtils.scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            signatureView.clear();
        } catch (NullPointerException e) {
            e.printStackTrace();
            signatureFileName = null;
            Toast.makeText(context, "File error", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            signatureFileName = null;
            Toast.makeText(context, "File error", Toast.LENGTH_SHORT).show();
        }
        // Runs after both success and failure; a close error shows a toast but keeps the new name.
        if (fos != null) {
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "IO error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showMissingFileAlert(){
        Snackbar snackbar = SnackbarUtils.make(promptMessage, R.string.alert_message_singature_widget_missing_signature_file);

        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling is stopped while paused and restarted in onResume, which also recomputes
        // visibility.
        downloadOverlay.stopProgressPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        signatureLayout.invalidate();
        updateSignatureVisibility();
        downloadOverlay.startProgressPolling();
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        signatureNote.setText(widget.getNote());
        signatureNoteForSignature.setText(widget.getNote());
        if (hasSignature()) {
            // The stored value is a file name relative to the storage directory.
            String curSignatureFilePath = Axonator.getStorageDirectory() + File.separator + widget.getValue();
            AppUtils.logMessage("signed and current != null");
            // Remembered so the next save deletes this file before writing its replacement.
            signatureFileName = widget.getValue();
            signatureImage.setImageBitmap(ImageUtils.loadBitmap(context, curSignatureFilePath));

                // When hasNoValues() holds the file must already be local; if it is missing the
                // value is blanked and a snackbar explains why.
                if(widget.hasNoValues()) {
                    hideDownloadOverlay();
                    File f = new File(curSignatureFilePath);
                    if (f.exists()) {
                        signatureImage.setImageBitmap(ImageUtils.loadBitmap(context, curSignatureFilePath));
                    }else{
                        widget.setValue("");
                        showMissingFileAlert();
                    }
                } else{
                    // The listener rebuilds the path from the widget's value at completion time,
                    // not from the path captured above.
                    downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {
                        @Override
                        public void onDownloadComplete() {
                            String curSignatureFilePath = Axonator.getStorageDirectory() + File.separator + widget.getValue();
                            signatureImage.setImageBitmap(ImageUtils.loadBitmap(context, curSignatureFilePath));
                            downloadOverlay.dismiss();
                        }
                    });
                    // The download URL is the base URL followed by widget.getValues(), stored
                    // under the current file name.
                    downloadOverlay.queryDownload(AppUtils.baseUrl + widget.getValues(), signatureFileName);
                    downloadOverlay.startProgressPolling();
                    showDownloadOverlay();
                }
        }
        // Resetting the flag means only a touch made after this refresh counts as a new signature.
        if (isValid()) {
            AppUtils.logMessage("ACTION_MODIFY");
            hasNewSignature=false;
            updateSignatureVisibility();
            // Any touch on the pad marks the signature as changed
            signatureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hasNewSignature = true;
                    // Returning false leaves the event to the pad so it still draws the stroke.
                    return false;
                }
            });
            signatureView.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(this);
            changeButton.setOnClickListener(this);
        } else {
            // In the non-editable branch the pad is hidden and the no-signature text shown, and
            // the flag is set to true.
            hasNewSignature = true;
            clearButton.setVisibility(View.GONE);
            signatureView.setVisibility(View.GONE);
            noSignatureText.setVisibility(View.VISIBLE);
            updateSignatureVisibility();
            AppUtils.logMessage("ACTION_DISPLAY");
        }
        // Request code 116; the permission is requested again on every refresh.
        signaturePad = new StoragePermissionRequester(getActivity(),promptMessage,116);
        startSignaturePad();
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // Without storage permission nothing is saved or reported, and validation is skipped as
        // well.
        if(!signaturePad.isGranted()){
            new ToastHelper(getActivity()).showLongToast("Signature not saved");
            signaturePad.dismissPrompt();
            return;
        }
        // A new drawing is saved and its name reported, or "" if the save failed. With no drawing
        // and no name, "" is reported. With no drawing but an existing name, nothing is reported.
        if (hasNewSignature) {
            saveSignatureFile();
            valueListener.onValueChanged(signatureFileName == null ? "" : signatureFileName, currentWidgetIndex);
        } else if(signatureFileName==null){
            valueListener.onValueChanged( "", currentWidgetIndex);
        }
        forceValidation();
    }

    @Override
    protected void bindViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        signatureLayout = view.findViewById(R.id.compoundViewWidgetSignatureFrag);
        signatureView = view.findViewById(R.id.signatureViewWidgetSignatureFrag);
        signatureImage = view.findViewById(R.id.ivSignWidgetSignatureFrag);
        clearButton = view.findViewById(R.id.btnClearWidgetSignatureFrag);
        changeButton = view.findViewById(R.id.btnChangeWidgetSignatureFrag);
        signatureContainer = view.findViewById(R.id.showSignatureContainer);
        noSignatureText = view.findViewById(R.id.no_signature_available);
        downloadOverlay = view.findViewById(R.id.downloadOverlay);
        signatureNote = view.findViewById(R.id.signatureNote);
        signatureNoteForSignature = view.findViewById(R.id.signatureNoteForSignatureView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_signature;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    public void onClick(View v) {
        // Both buttons clear the name and flag before onValueChanged, so it reports ""; then the
        // pad and image are emptied. Change also recomputes visibility.
        switch (v.getId()) {
            case R.id.btnClearWidgetSignatureFrag:
                hasNewSignature = false;
                signatureFileName = null;
                onValueChanged();
                signatureView.clear();
                signatureImage.setImageDrawable(null);
                break;
            case R.id.btnChangeWidgetSignatureFrag:
                hasNewSignature = false;
                signatureFileName = null;
                onValueChanged();
                signatureView.clear();
                signatureImage.setImageDrawable(null);
                updateSignatureVisibility();
                break;
            default:
                break;
        }
    }

    private void startSignaturePad() {
        signaturePad.requestPermission();
    }

    private void hideDownloadOverlay() {
        downloadOverlay.setVisibility(View.GONE);
    }

    /**
     * True for a non-null, non-empty stored value.
     */
    private boolean hasSignature() {
        return widget.getValue() != null && widget.getValue().length() > 0;
    }

    private void showDownloadOverlay() {
        downloadOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
