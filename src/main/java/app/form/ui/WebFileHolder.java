/*
 * Binds a form widget row that holds a web view with file access and JavaScript enabled, a
 * download overlay and an indent layout. Binding only hides the row for a disabled widget, and
 * focus requests are ignored.
 */
package app.form.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.form.Widget;

import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.custom.NewWebView;

public class WebFileHolder extends WidgetViewHolder {

    private DownloadOverlay downloadOverlay;
    private NewWebView webView;
    private TextView valueText;
    LinearLayout indentLayout;

    public WebFileHolder(View itemView, boolean isEditable) {
        super(itemView, isEditable);
        this.statusIcon = itemView.findViewById(com.zalretix.digitalclipboard.R.id.mandatoryIcon);
        this.valueText = itemView.findViewById(com.zalretix.digitalclipboard.R.id.textValueWidgetValue);
        this.webView = itemView.findViewById(com.zalretix.digitalclipboard.R.id.webview);
        // The lookup can return null when the layout has no web view, so its settings are changed
        // only when one is found.
        if (webView != null) {
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setJavaScriptEnabled(true);
        }
        indentLayout = itemView.findViewById(com.zalretix.digitalclipboard.R.id.view_holder_indent);
        downloadOverlay = itemView.findViewById(com.zalretix.digitalclipboard.R.id.downloadOverlay);
    }

    /**
     * Only hides the row when isEnabled is false. This bind never makes the row visible again.
     * The visibility check skips setting GONE twice.
     */
    @Override
    public void bind(Widget widget) {
        if (widgetFormRow != null) {
            if (!widget.isEnabled() && widgetFormRow.getVisibility() != View.GONE) {
                widgetFormRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Left empty, so focus requests have no effect on this row.
     */
    @Override
    public void requestFocus() {

    }

}
