/*
 * Stands in for LightCompressor (com.github.AbedElazizShe:LightCompressor), which is served only
 * from JitPack and transcodes through the device's MediaCodec, so it cannot be had or run here.
 * AppSpecificStorageConfiguration: write the output into the app's own external files folder
 * (optionally a sub-folder of it) under the given name.
 */
package com.abedelazizshe.lightcompressorlibrary.config;

public class AppSpecificStorageConfiguration {

    private final String videoName;
    private final String subFolderName;

    public AppSpecificStorageConfiguration(String videoName, String subFolderName) {
        this.videoName = videoName;
        this.subFolderName = subFolderName;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getSubFolderName() {
        return subFolderName;
    }
}
