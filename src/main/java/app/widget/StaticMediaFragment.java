/*
 * Shows a media file named by the widget's content URL in a WebView, downloading it first when no
 * local copy exists. bindViews looks up the WebView and the download overlay, and bindListeners
 * enables file access, JavaScript and gesture zoom. refreshWidget then either loads the local file
 * or starts a download whose completion listener loads the file and dismisses the overlay. If
 * bindViews finds no view it returns early and leaves the fields unset.
 */
package app.widget;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;

import java.io.File;

import app.form.StaticMediaWidget;
import app.util.AppUtils;
import app.util.AppUtils2;

public class StaticMediaFragment  extends BaseWidgetFragment<StaticMediaWidget>{

    private TextView promptText;
    private WebView mediaView;
    private DownloadOverlay downloadOverlay;

    /**
     * Loads the media for the current content URL. A blank URL only logs, and any exception is
     * printed and logged, leaving the WebView as it was.
     */
    @Override
    protected void refreshWidget() {
        super.refreshWidget();

        try {
            String fileName = widget.getContentUrl();
            if (AppUtils2.isBlank(fileName)) {
                System.out.println("No static media found");

                return;
            }

            // Makes each '/' a '_'. Example: "docs/a/c.pdf" gives "docs_a_c.pdf". With no '/',
            // the whole name is kept.
            final String fileName2 = fileName.replace('/', '_');


            // The local copy is keyed by the whole URL, so two URLs ending in the same name keep
            // their own files.
            final String localPath = Axonator.getStorageDirectory() + "/" + fileName2;
            File file = new File(localPath);

            if (!file.exists()) {
                // The completion listener is registered before the download is queried, and it
                // loads the same flattened local path checked above.
                downloadOverlay.setDownloadCompletionListener(
                        new DownloadOverlay.DownloadCompletionListener() {
                            @Override
                            public void onDownloadComplete() {
                                // The name is never blank here: a blank URL returned above.
                                if (!AppUtils2.isBlank(fileName2)) {
                                    // Load the local file
                                    mediaView.loadUrl("file:///" + localPath);

                                    // Dismiss the overlay
                                    downloadOverlay.dismiss();
                                }
                            }
                        });

                // Start download
                downloadOverlay.queryDownload(AppUtils.mediaUrl + fileName, fileName2);

                // Start progress polling
                downloadOverlay.startProgressPolling();
            } else {
                // Local file exists, load directly
                mediaView.loadUrl("file:///" + localPath);
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            System.out.println("Static media file issue");

        }
    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    protected void bindListeners() {
        mediaView.getSettings().setAllowFileAccess(true);

        mediaView.getSettings().setJavaScriptEnabled(true);

        mediaView.getSettings().setBuiltInZoomControls(true);

        mediaView.getSettings().setDisplayZoomControls(false);

    }

    @Override
    protected void bindViews() {
        View parentView = getView();

        if( parentView == null ) {
            return;
        }

        promptText = (TextView)parentView.findViewById(com.zalretix.digitalclipboard.R.id.tvPromptMain);
        mediaView = (WebView) parentView.findViewById(com.zalretix.digitalclipboard.R.id.webview_static_media);
        downloadOverlay = parentView.findViewById(com.zalretix.digitalclipboard.R.id.downloadOverlay);
    }

    @Override
    protected int getLayoutId() {
        return com.zalretix.digitalclipboard.R.layout.widget_frag_static_media;
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
    }

}
