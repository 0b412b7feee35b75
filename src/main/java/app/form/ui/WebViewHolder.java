/*
 * Displays a static media widget's content in a web view, loading it from a local copy when one
 * exists. bind derives a local file name from the content URL: if that file exists it is loaded at
 * once, otherwise the download overlay is asked to fetch it and its completion listener loads it.
 * The view's height is a percentage of the display height taken from the widget. Touch handling
 * lets the web view scroll inside the form list and reports plain taps to the action listener.
 */
package app.form.ui;

import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.custom.NewWebView;
import com.zalretix.digitalclipboard.R;

import app.form.StaticMediaWidget;
import app.form.Widget;
import app.util.AppUtils;
import app.util.AppUtils2;

import java.io.File;

public class WebViewHolder extends WidgetViewHolder {
    private NewWebView webView;
    private TextView valueView;
    LinearLayout indentContainer2;
    private DownloadOverlay downloadOverlay;

    public WebViewHolder(View view, boolean isEditable) {
        super(view, isEditable);
        statusIcon = view.findViewById(R.id.mandatoryIcon);
        valueView = view.findViewById(R.id.textValueWidgetValue);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setJavaScriptEnabled(true);

        indentContainer2 = view.findViewById(R.id.view_holder_indent);

        downloadOverlay = view.findViewById(R.id.downloadOverlay);
    }


    @Override
    public void requestFocus() {

    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            int action = ev.getAction();
            if(action == MotionEvent.ACTION_MOVE) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }
    };


    @Override
    public void bind(Widget w) {
        super.bind(w);

        try {
            // The cast and everything that follows sit inside the try. An exception is printed and
            // skipped, and the sizing below still runs.
            final String content_url = ((StaticMediaWidget) w).getContentUrl();

            if(!AppUtils2.isBlank(content_url) && w.isEnabled()) {
                // The local file name is the whole URL with each '/' made '_'. For example,
                // "media/a/b.html" becomes "media_a_b.html" in the storage directory, so URLs
                // ending in the same name keep their own files.
                final String file_name = content_url.replace('/', '_');
                final String filePath = Axonator.getStorageDirectory() + "/";
                final String file_name_with_path = filePath + file_name;

                // When the file is already stored, the overlay's listener only dismisses it and no
                // download is queried.
                if (new File(file_name_with_path).exists()) {
                    downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {
                        @Override
                        public void onDownloadComplete() {
                            downloadOverlay.dismiss();
                        }
                    });
                    webView.loadUrl("file:///" + file_name_with_path);
                } else {
                    downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {
                        @Override
                        public void onDownloadComplete() {
                            if (!AppUtils2.isBlank(file_name)) {
                                webView.loadUrl("file:///" + file_name_with_path);
                                downloadOverlay.dismiss();
                            }
                        }
                    });
                        // Paths containing "static_media_files" are fetched from AppUtils.baseUrl
                        // and all others from AppUtils.mediaUrl. Both queries get file_name, the
                        // name the completion listener loads from the storage directory.
                        if (content_url.contains("static_media_files")) {
                            downloadOverlay.queryDownload(AppUtils.baseUrl + content_url, file_name);
                        }
                        else {
                            downloadOverlay.queryDownload(AppUtils.mediaUrl + content_url, file_name);
                        }

                    downloadOverlay.startProgressPolling();
                }
            }
            else{
                System.out.println("No static media found");
            }

        }
        catch(Exception e){
            e.printStackTrace();
            System.out.println("Static media file issue");
        }

        statusIcon.setVisibility(View.GONE);
        validationView.setVisibility(View.GONE);
        int webViewPercentage;

            try {
                // The widget's height is a percentage, and a value that does not parse gives 0.
                // For "50" on a 1920-pixel display the height is 50 * 1920 / 100 = 960;
                // multiplying before dividing keeps integer division from dropping the fraction
                // early.
                webViewPercentage = Integer.parseInt(((StaticMediaWidget) w).getHeight());
            }
            catch (Exception e) {
                e.printStackTrace();
                webViewPercentage = 0;
            }

            statusIcon.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);

            Display display = ((WindowManager) itemView.getContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();

            ViewGroup.LayoutParams webViewParams = webView.getLayoutParams();
            webViewParams.height = (webViewPercentage) * display.getHeight() / 100;
            webView.setLayoutParams(webViewParams);
            // The overlay gets the same params object and so the same height as the web view.
            downloadOverlay.setLayoutParams(webViewParams);

        // Away from a vertical edge the web view stops the parent from intercepting touches, so
        // vertical drags scroll the content rather than the form list.
        webView.setOnOverScrolledCallback(new NewWebView.OverScrollCallback() {
            @Override
            public void onOverScrolled(int x, int y, boolean clampedX, boolean clampedY) {
                // at a vertical edge the parent may intercept touches again
                if (clampedY) {
                    if (y == 0) {
                        webView.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    else {
                        webView.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                else {
                    webView.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        // Set on every bind, replacing the previous listener and its tracked last action.
        webView.setOnTouchListener(new TapListener());
    }

    /**
     * A tap is an ACTION_UP that directly follows ACTION_DOWN. Any move in between breaks the
     * pair, so drags are not reported. Returning false leaves each event for the web view to
     * handle as well.
     */
    private class TapListener implements View.OnTouchListener {
        private int lastAction = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP && lastAction == MotionEvent.ACTION_DOWN) {
                if(actionListener != null) {
                    actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), null, null);
                }
            }
            lastAction = event.getAction();
            return false;
        }
    }
}
