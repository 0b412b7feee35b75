package app.scanner;

/**
 * Fixed 300 by 300 size, given for every type except "barcodescanner-widget".
 */
public class DefaultScannerConfig extends ScannerConfig {

    @Override
    public int getHeight() {
        return 300;
    }

    @Override
    public int getWidth() {
        return 300;
    }
}
