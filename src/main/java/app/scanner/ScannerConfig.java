/*
 * Scanner settings sent to the scanner activity inside an Intent bundle, hence Serializable for
 * Bundle.putSerializable. Size comes from getters that subclasses override, while scan and flash
 * modes are settable and copied by ScannerLauncher.
 */
package app.scanner;

import java.io.Serializable;

/**
 * Configuration passed to the scanner activity.
 */
public class ScannerConfig implements Serializable {
    int width = 300, height = 300;
    int scanMode = 1;
    int flashMode = 1;

    public int getScanMode() {
        return scanMode;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }
}
