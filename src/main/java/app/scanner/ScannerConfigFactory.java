/*
 * Chooses the configuration class from a type string: exactly "barcodescanner-widget" gives
 * ShortScannerConfig, and anything else, null included, gives DefaultScannerConfig.
 */
package app.scanner;

/**
 * Factory class responsible for creating Scanner configuration
 */
public class ScannerConfigFactory {
    private static ScannerConfigFactory instance;
    private String type;

    public ScannerConfigFactory(String type) {
        this.type = type;
    }

    public ScannerConfig createConfig() {
        if (type != null && type.equals("barcodescanner-widget")) {
            return new ShortScannerConfig();
        }
        return new DefaultScannerConfig();
    }

    public static ScannerConfigFactory forType(String type) {
        // Each call replaces the static instance with a new factory for the given type.
        instance = new ScannerConfigFactory(type);
        return instance;
    }
}
