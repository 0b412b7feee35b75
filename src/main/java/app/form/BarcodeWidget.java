/*
 * Form widget for barcode scanning, configured from its definition JSON: optional scan_qrcodes and
 * qrcode_type strings, and an auto_scan flag that defaults to 1 when absent.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeWidget extends Widget {

    private int autoScan = 1;
    private String scanQrcodes;
    private String qrcodeType;

    public BarcodeWidget(JSONObject attViewDefine) {
        super(attViewDefine);
        try {
            if (attViewDefine.has("scan_qrcodes")) {
                setScanQrcodes(attViewDefine.getString("scan_qrcodes"));
            }

            if (attViewDefine.has("qrcode_type")) {
                setQrcodeType(attViewDefine.getString("qrcode_type"));
            }

            // optInt also yields 1 when the key holds something that cannot be read as an int,
            // which matches the field default.
            setAutoScan(attViewDefine.optInt("auto_scan", 1));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSavedIds() {
        String result = "-";

        // Reads the value with mvOnly false. Null or empty gives "-", and any other text is
        // returned as is, e.g. a scanned "ABC123" comes back as "ABC123".
        String strVal = getValueOrDefault(false);
        if (strVal == null || strVal.equals("")) {
            return result;
        }

        result = strVal;

        return result;

    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvActualTextWidgetBarcodeScanner;
    }

    @Override
    public int getTypeNameResourceId(boolean mvOnly) {
        return 10;
    }

    public int getAutoScan() {
        return autoScan;
    }

    public void setAutoScan(int autoScan) {
        this.autoScan = autoScan;
    }

    public void setQrcodeType(String qrcodeType) {
        this.qrcodeType = qrcodeType;
    }

    public void setScanQrcodes(String scanQrcodes) {
        this.scanQrcodes = scanQrcodes;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_qrcodescanner;
    }

}
