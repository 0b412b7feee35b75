/*
 * Stands in for LightCompressor (com.github.AbedElazizShe:LightCompressor), which is served only
 * from JitPack and transcodes through the device's MediaCodec, so it cannot be had or run here.
 * CompressionListener: the progress of each video VideoCompressor.start was given, by index.
 */
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {

    /** On the main thread, before the video at index is processed. */
    void onStart(int index);

    /** On the main thread, with the output's size in bytes and its path. */
    void onSuccess(int index, long size, String path);

    /** On the main thread, when the video at index could not be processed. */
    void onFailure(int index, String failureMessage);

    /** On the worker thread, percent from 0 to 100. */
    void onProgress(int index, float percent);

    /** On the worker thread, when the work was cancelled. */
    void onCancelled(int index);
}
