/*
 * Stands in for LightCompressor (com.github.AbedElazizShe:LightCompressor), which is served only
 * from JitPack and transcodes through the device's MediaCodec, so it cannot be had or run here.
 * SharedStorageConfiguration: write the output into shared storage; the app passes none (null),
 * so this stand-in carries no settings.
 */
package com.abedelazizshe.lightcompressorlibrary.config;

public class SharedStorageConfiguration {
}
