/*
 * Stands in for LightCompressor (com.github.AbedElazizShe:LightCompressor), which is served only
 * from JitPack and transcodes through the device's MediaCodec, so it cannot be had or run here.
 * Configuration: the compression settings handed to VideoCompressor.start.
 */
package com.abedelazizshe.lightcompressorlibrary.config;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

/**
 * Holds the seven compression settings exactly as passed to the constructor and hands each back
 * unchanged through its getter; the bitrate, height and width may be null.
 */
public class Configuration {

    private final VideoQuality quality;
    private final boolean isMinBitrateCheckEnabled;
    private final Integer videoBitrateInMbps;
    private final boolean disableAudio;
    private final boolean keepOriginalResolution;
    private final Double videoHeight;
    private final Double videoWidth;

    public Configuration(VideoQuality quality, boolean isMinBitrateCheckEnabled, Integer videoBitrateInMbps,
                         boolean disableAudio, boolean keepOriginalResolution, Double videoHeight,
                         Double videoWidth) {
        this.quality = quality;
        this.isMinBitrateCheckEnabled = isMinBitrateCheckEnabled;
        this.videoBitrateInMbps = videoBitrateInMbps;
        this.disableAudio = disableAudio;
        this.keepOriginalResolution = keepOriginalResolution;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    public boolean isMinBitrateCheckEnabled() {
        return isMinBitrateCheckEnabled;
    }

    public Integer getVideoBitrateInMbps() {
        return videoBitrateInMbps;
    }

    public boolean getDisableAudio() {
        return disableAudio;
    }

    public boolean getKeepOriginalResolution() {
        return keepOriginalResolution;
    }

    public Double getVideoHeight() {
        return videoHeight;
    }

    public Double getVideoWidth() {
        return videoWidth;
    }
}
