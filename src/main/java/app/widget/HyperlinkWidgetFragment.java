/*
 * Shows a URL field and opens its text in a viewer app when the button is pressed. refreshWidget
 * fills the field from widget.getUrl() and, when the widget is valid, reports the URL through
 * onValueChanged. The button listener is wired in registerCallbacks.
 */
package app.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalretix.digitalclipboard.R;

import app.util.ToastHelper;
import app.form.TextSizeUtils;
import app.form.UrlWidget;

public class HyperlinkWidgetFragment extends BaseWidgetFragment<UrlWidget> implements View.OnClickListener {

    private EditText urlField;
    private Button openButton;

    private void openUrl() {
        try {
            String urlText = urlField.getText().toString();
            Uri url = Uri.parse(urlText.contains("http") ? urlText : "http://" + urlText);
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new ToastHelper(getContext()).showLongToast("Invalid URL");
        }
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();

        TextSizeUtils.applyHintSize(urlField, widget);

        urlField.setText(widget.getUrl());

        if(isValid()){
            onValueChanged();
        }
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // An empty or null URL is not reported to the listener.
        if (!TextUtils.isEmpty(widget.getUrl())) {
            valueListener.onValueChanged(widget.getUrl(), currentWidgetIndex);
        }
    }

    @Override
    protected void bindViews() {
        View root = getView();
        if (root == null) {
            return;
        }

        urlField = (EditText) root.findViewById(R.id.edtURLPromptWidgetHyperLinkFrag);
        openButton = (Button) root.findViewById(R.id.open_link_button);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_hyperlink;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {
        // Wired here rather than in bindListeners; openButton must already be bound by bindViews.
        openButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.open_link_button) {
            openUrl();
        }

    }

}
