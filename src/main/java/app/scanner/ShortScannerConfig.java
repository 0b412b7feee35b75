/*
 * Wide, short scan area of 300 by 100, chosen for "barcodescanner-widget".
 */
package app.scanner;

/**
 *
 * Scanner config for widget
 */
public class ShortScannerConfig extends ScannerConfig {
    @Override
    public int getHeight() {
        return 100;
    }

    @Override
    public int getWidth() {
        return 300;
    }
}
