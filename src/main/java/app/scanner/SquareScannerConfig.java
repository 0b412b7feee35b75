/*
 * Overrides the scanner size to a fixed 300 by 300.
 */
package app.scanner;

public class SquareScannerConfig extends ScannerConfig {
    @Override
    public int getHeight() {
        return 300;
    }

    @Override
    public int getWidth() {
        return 300;
    }
}
