/*
 * Starts the scanner activity for a result from either an activity or a fragment. Each entry point
 * builds an Intent carrying the type string under "type" and a Bundle under "bundle_config", with
 * a ScannerConfig under "scanner_config". The config class comes from ScannerConfigFactory for
 * that type. Every launch uses request code 111, so the result returns to the caller's
 * onActivityResult with that code.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalretix.Acts.ScannerActivity;

/**
 * Static helpers for launching the scanner activity
 *
 *
 */
public class ScannerLauncher {
    private static Intent buildIntent(String type, Context context) {
        Intent intent = new Intent(context, ScannerActivity.class);
        intent.putExtra("type", type);

        ScannerConfig config = ScannerConfigFactory.forType(type).createConfig();
        Bundle bundle = new Bundle();
        bundle.putSerializable("scanner_config", config);
        intent.putExtra("bundle_config", bundle);

        return intent;
    }

    private static Intent buildIntentWithConfig(String type, Context context, ScannerConfig config) {
        Intent intent = new Intent(context, ScannerActivity.class);
        intent.putExtra("type", type);

        ScannerConfig defaultConfig = ScannerConfigFactory.forType(type).createConfig();

        // The caller's config supplies only scan and flash modes, and the size stays that of the
        // type's own class. Example: a SquareScannerConfig with scan mode 2 passed for
        // "barcodescanner-widget" yields a 300 by 100 ShortScannerConfig with scan mode 2. A null
        // config sends the defaults unchanged.
        if (config != null) {
            defaultConfig.setScanMode(config.getScanMode());
            defaultConfig.setFlashMode(config.getFlashMode());

        }



        Bundle bundle = new Bundle();
        bundle.putSerializable("scanner_config", defaultConfig);
        intent.putExtra("bundle_config", bundle);

        return intent;
    }

    public static void startBarcodeWidget(Fragment fragment) {
        startScannerFragment(fragment, "barcodescanner-widget");
    }

    public static void startBarcodeWidgetWithConfig(Fragment fragment, ScannerConfig config) {
        startScannerFragmentWithConfig(fragment, "barcodescanner-widget", config);
    }

    public static void startQrScanner(Activity activity) {
        startScanner(activity, "barcodescanner-qrcode-scanner-widget");
    }

    public static void startQrScannerWithConfig(Activity activity, ScannerConfig config) {
        startScannerWithConfig(activity, "barcodescanner-qrcode-scanner-widget", config);
    }

    public static void startQrScannerFragment(Fragment fragment) {
        startScannerFragment(fragment, "barcodescanner-qrcode-scanner-widget");
    }

    public static void startQrScannerFragmentWithConfig(Fragment fragment, ScannerConfig config) {
        startScannerFragmentWithConfig(fragment, "barcodescanner-qrcode-scanner-widget", config);
    }

    /**
     * "qrcodescanner-widget" is not "barcodescanner-widget", so the factory gives the 300 by 300
     * default size.
     */
    public static void startQrcodeWidgetWithConfig(Fragment fragment, ScannerConfig config) {
        startScannerFragmentWithConfig(fragment,"qrcodescanner-widget",config);
    }



    public static void startScanner(Activity activity, String type) {
        Intent intent = buildIntent(type, activity);
         activity.startActivityForResult(intent, 111);
    }

    public static void startScannerWithConfig(Activity activity, String type, ScannerConfig config) {
        Intent intent = buildIntentWithConfig(type, activity, config);
        activity.startActivityForResult(intent, 111);
    }

    public static void startScannerFragment(Fragment fragment, String type) {
        // The intent is built on the fragment's context, and the result is delivered to the
        // fragment's onActivityResult.
        Intent intent = buildIntent(type, fragment.getContext());
         fragment.startActivityForResult(intent, 111);
    }

    public static void startScannerFragmentWithConfig(Fragment fragment, String type, ScannerConfig config) {
        Intent intent = buildIntentWithConfig(type, fragment.getContext(), config);
         fragment.startActivityForResult(intent, 111);
    }
}
