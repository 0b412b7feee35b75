/*
 * Shows a QR scanner result as a form widget's value and starts the scanner, first getting camera
 * permission through a prompt. refreshWidget fills the text from the stored value and wires or
 * hides the scan button. It also builds the permission prompt with request code 121, and may
 * launch a scan at once. startScan asks for permission when it is missing, and
 * onRequestPermissionsResult retries once the grant arrives. onActivityResult writes the scanned
 * string into the text view and reports it through onValueChanged. The prompt is created only in
 * refreshWidget, so every other path needs a refresh to have run first.
 */
package app.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.digitalclipboard.R;

import app.form.BarcodeWidget;
import app.form.TextSizeUtils;
import app.permission2.ScannerPrompt;
import app.scanner.ScannerConfig;
import app.scanner.ScannerLauncher;
import app.util.AppUtils;

/**
 * QR code scanner widget.
 * Launches the scanner and shows the scanned text as the widget value.
 */
public class QrCodeScannerWidget extends BaseWidgetFragment<BarcodeWidget> {
    /**
     * Permission prompt for request code 121, rebuilt on every refresh; startScan,
     * onRequestPermissionsResult and onValueChanged all dereference it.
     */
    private ScannerPrompt scanHelper;
    private Button scanButton;
    private TextView scanResultView;
    /**
     * Read from the "ACTION_NOT_OPEN_AGAIN" argument on each refresh, defaulting to true; while
     * true, an inline modify refresh launches the scanner straight away.
     */
    private Boolean notOpenAgain = true;

    /**
     * Without permission it only requests it and returns; the scan is started later from
     * onRequestPermissionsResult. The widget's auto-scan setting becomes the scanner's scan mode.
     */
    private void startScan() {
        if (!scanHelper.isGranted()) {
            scanHelper.requestPermission();
            return;
        }
        ScannerConfig config = new ScannerConfig();
        config.setScanMode(widget.getAutoScan());
        ScannerLauncher.startQrcodeWidgetWithConfig(this, config);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 121, the code given to the prompt, retries the scan, and only if permission is
        // now granted; a denial leaves the widget idle.
        if (requestCode == 121) {
            if (scanHelper.isGranted()) {
                startScan();
            }
        }
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applyHintSize(scanResultView, widget);
        // An empty or null value leaves the view's current text or hint untouched.
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            scanResultView.setText(widget.getValue());
        }
        // Only modify mode wires the button. Any other action greys an existing value or shows the
        // no-data hint, and removes the button from the layout.
        if (action.equals("ACTION_MODIFY")) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScan();
                }
            });
        } else {
            if (!TextUtils.isEmpty(widget.getValue())) {
                scanResultView.setTextColor(getResources().getColor(R.color.TextGray));
            } else {
                scanResultView.setHint(R.string.widget_no_data_available_text);
                scanResultView.setHintTextColor(getResources().getColor(R.color.TextGray));
            }
            scanButton.setOnClickListener(null);
            scanButton.setVisibility(View.GONE);
        }
        TextSizeUtils.applyHintSize(scanResultView, widget);
        scanHelper = new ScannerPrompt(getActivity(), promptMessage, 121);
        notOpenAgain = getArguments().getBoolean("ACTION_NOT_OPEN_AGAIN", true);
        // The automatic launch needs all three of inline editing, modify mode and the flag.
        if (allowInlineEditing) {
            if (action.equals("ACTION_MODIFY")) {
                if (notOpenAgain) {
                    Log.e("QRScaning", "Multitime open the activity");
                    startScan();
                }
            }
        }
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        scanHelper.dismissPrompt();
        // Reports the text view's contents rather than the widget's stored value, so whatever
        // onActivityResult last wrote is what the listener receives.
        valueListener.onValueChanged(scanResultView.getText().toString(), currentWidgetIndex);
        forceValidation();
    }

    @Override
    protected void bindViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        scanResultView = view.findViewById(R.id.tvPromptMainWidgetQRcodeScannerFrag);
        scanButton = view.findViewById(R.id.btnScanWidgetQRcodeScannerFrag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK the "resultString" extra becomes the text and is reported; when inline, the
        // hosting traversal activity is told it is done. Any other result shows a toast and, when
        // inline, closes the activity.
        if (resultCode == Activity.RESULT_OK) {
            String scanData = data.getStringExtra("resultString");
            scanResultView.setText(scanData);
            onValueChanged();
            if (allowInlineEditing) {
                if (getActivity() instanceof ActTraverseWidgets) {
                    ((ActTraverseWidgets) getActivity()).onDone();
                }
            }
        } else {
            AppUtils.showToastIfAttached(context, "No scan data received!");
            if (allowInlineEditing) {
                getActivity().finish();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_qr_code_scanner;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {

    }

}
