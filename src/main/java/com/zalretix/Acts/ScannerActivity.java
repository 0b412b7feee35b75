/*
 * Acts as a pass-through activity that starts a ZXing scan through IntentIntegrator and hands the
 * scanned text back to whoever launched it. onCreate picks the prompt and the allowed formats from
 * the "type" extra, sets CustomScannerActivity as the capture screen and starts the scan.
 * onActivityResult parses the scanner's result. The caller gets RESULT_OK with a "resultString"
 * extra or RESULT_CANCELED, and this activity finishes in both cases.
 */
package com.zalretix.Acts;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Launches {@link CustomScannerActivity}.
 * This one returns result to previous activity once the scanner finishes scanning.
 */
public class ScannerActivity extends Activity {

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // parseActivityResult returns null for a result that does not belong to the scan, and that
    // result goes to the superclass. Both that case and a scan with no contents fall through to
    // RESULT_CANCELED below.
    IntentResult scanResult2 = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    if (scanResult2 != null) {
      if (scanResult2.getContents() != null) {
        String text = scanResult2.getContents();
        Intent i = new Intent();
        i.putExtra("resultString", text);
        setResult(RESULT_OK, i);
        finish();
        return;
      }
    } else
      super.onActivityResult(requestCode, resultCode, intent);
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ArrayList<String> scanModes = new ArrayList<>();
    String scanTitle;
    // Each of the three known type values selects a prompt and a format list. Any other value,
    // including a missing one, keeps the default prompt with an empty format list.
    String type = getIntent().getExtras().getString("type");
    if (type != null && type.equals("barcodescanner-widget")) {
      scanTitle = "Scan a barcode";
      scanModes.add("UPC_A");
      scanModes.add("UPC_E");
      scanModes.add("EAN_13");
      scanModes.add("EAN_8");
      scanModes.add("RSS_14");
      scanModes.add("CODE_39");
      scanModes.add("CODE_93");
      scanModes.add("CODE_128");
      scanModes.add("ITF");
    } else if (type != null && type.equals("qrcodescanner-widget")) {
      scanTitle = "Scan QR Code";
      scanModes.add("QR_CODE");
      scanModes.add("DATA_MATRIX");
      scanModes.add("PDF_417");
    } else if (type != null && type.equals("barcodescanner-qrcode-scanner-widget")) {
      scanTitle = "Scan Barcode/QR Code";
      scanModes.add("UPC_A");
      scanModes.add("UPC_E");
      scanModes.add("EAN_13");
      scanModes.add("EAN_8");
      scanModes.add("RSS_14");
      scanModes.add("CODE_39");
      scanModes.add("CODE_93");
      scanModes.add("CODE_128");
      scanModes.add("ITF");
      scanModes.add("QR_CODE");
      scanModes.add("DATA_MATRIX");
      scanModes.add("PDF_417");
    } else {
      scanTitle = "Scan a barcode";
    }

    IntentIntegrator builder = new IntentIntegrator(this);
    builder.setDesiredBarcodeFormats(scanModes);
    builder.setPrompt(scanTitle);
    builder.setCameraId(0);
    builder.setBeepEnabled(false);
    builder.setBarcodeImageEnabled(true);
    builder.setOrientationLocked(false);
    // The caller's "bundle_config" bundle is passed on to the capture activity under the same key.
    builder.addExtra("bundle_config",
        getIntent().getExtras().getBundle("bundle_config"));
    builder.setCaptureActivity(CustomScannerActivity.class);
    builder.initiateScan();
  }
}
