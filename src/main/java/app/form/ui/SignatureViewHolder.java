/*
 * Binds a signature widget into a list row. With no value, it shows the tap-to-sign prompt with
 * the label or hint. With a value, it shows the signature area and asks the download overlay for
 * the file. When the overlay reports completion, it loads the stored image and dismisses the
 * overlay.
 */
package app.form.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.ImageUtils;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.digitalclipboard.R;

import java.io.File;

import app.form.ElementText;
import app.form.SignatureWidget;
import app.form.TextSizeUtils;
import app.form.Widget;

public class SignatureViewHolder extends WidgetViewHolder {

    private TextView tapToSignText;
    private ImageView signatureImage;
    private View signContainer;
    private DownloadOverlay downloadOverlay;
    private TextView signatureNoteText;

    public SignatureViewHolder(View v, boolean editable) {
        super(v, editable);
        this.statusIcon = (ImageView) v.findViewById(R.id.mandatoryIcon);
        this.downloadOverlay = (DownloadOverlay) v.findViewById(R.id.downloadOverlay);
        this.tapToSignText = (TextView) v.findViewById(R.id.tapToSign);
        this.signatureImage = (ImageView) v.findViewById(R.id.signatureImage);
        this.signContainer = v.findViewById(R.id.signContainer);
        this.signatureNoteText = v.findViewById(R.id.signatureNote);
    }

    /**
     * Builds the local path from the storage directory, a separator and the stored file name: a
     * value sig1.png becomes the storage directory followed by /sig1.png. The bitmap is decoded
     * into the image view before the overlay is dismissed.
     */
    private void showSignature(String filename) {
        String basePath = Axonator.getStorageDirectory() + File.separator;
        String path = basePath + filename;
        Bitmap bm = ImageUtils.loadBitmap(Axonator.getContext(), path);
        signatureImage.setImageBitmap(bm);
        downloadOverlay.dismiss();
    }

    @Override
    public void requestFocus() {
        // As in the other holders, focus is forwarded as a click on this row with its view type
        // and adapter position.
        if ( actionListener != null ) {
            actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), null, null);
        }
    }

    @Override
    public void bind(final Widget w) {
        super.bind(w);
        TextSizeUtils.applySecondarySize(w, signatureNoteText, tapToSignText);
        boolean valueEmpty = w.isValueEmpty();
        setStatusIcon(w.isRequired(), valueEmpty);
        final String value = w.getValue();
        // The cast is not guarded, so binding any widget that is not a SignatureWidget throws
        // ClassCastException.
        SignatureWidget signatureW = (SignatureWidget)w;
        signatureNoteText.setText(signatureW.getNote());
        if ( valueEmpty ) {
            signContainer.setVisibility(View.GONE);
            tapToSignText.setVisibility(View.VISIBLE);
            // The prompt text view reuses the shared value/label/hint colouring, so an empty
            // signature reads like an empty field.
            setTextWithColor(value, valueEmpty, ElementText.resolveLabel(Axonator.getContext(), w), ElementText.resolveHint(Axonator.getContext(), w), tapToSignText);
        }
        else {
            signContainer.setVisibility(View.VISIBLE);
            tapToSignText.setVisibility(View.GONE);
            final String pathValue = w.getValue();
            // The remote address is the base URL joined with the widget's values string. The value
            // is passed as the local file name, which showSignature later opens.
            downloadOverlay.setDownloadCompletionListener(() -> showSignature(pathValue));
            downloadOverlay.queryDownload(AppUtils.baseUrl + signatureW.getValues(), value);
            downloadOverlay.startProgressPolling();
        }
    }


}
