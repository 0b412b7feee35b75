/*
 * Stands in for LightCompressor (com.github.AbedElazizShe:LightCompressor), which is served only
 * from JitPack and transcodes through the device's MediaCodec, so it cannot be had or run here.
 * VideoQuality: the output quality asked of VideoCompressor.
 */
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
