/*
 * A value object for video conversion settings: a quality priority, an optional bitrate in Mbps,
 * flags for audio and resolution, and an optional height and width. The fields are set only
 * through the constructors and read through getters. Equality, hashing and text cover all seven
 * fields, so two configurations with the same settings match as map keys or set members.
 */
package app.config;

import java.util.Objects;

import app.events.Priority;

public final class VideoConversionConfiguration
{
  /**
   * equals compares this field by reference, which equals value equality only when each Priority
   * value has a single instance, as enum constants do.
   */
  private Priority quality;
  private boolean  isMinBitrateCheckEnabled;
  /**
   * Null means no bitrate is given; equals and hashCode both handle null explicitly.
   */
  private Integer  videoBitrateInMbps;
  private boolean disableAudio;
  /**
   * The only final field, although none of the others has a setter either.
   */
  private final boolean keepOriginalResolution;
  /**
   * Height and width may be null; a null value hashes as 0 and equals another null.
   */
  private Double              videoHeight;
  private Double              videoWidth;

  public final boolean isDisableAudio()
  {
    return disableAudio;
  }

  public final boolean isKeepOriginalResolution()
  {
    return keepOriginalResolution;
  }

  public final Priority getQuality()
  {
    return quality;
  }

  public final Integer getVideoBitrateInMbps()
  {
    return videoBitrateInMbps;
  }

  public final Double getVideoHeight()
  {
    return videoHeight;
  }

  public final Double getVideoWidth()
  {
    return videoWidth;
  }

  public final boolean isMinBitrateCheckEnabled()
  {
    return isMinBitrateCheckEnabled;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;

    if (!(other instanceof VideoConversionConfiguration))
      return false;

    var another = (VideoConversionConfiguration) other;

    if (quality != another.quality)
      return false;

    if (this.isMinBitrateCheckEnabled != another.isMinBitrateCheckEnabled)
      return false;

    if (!Objects.equals(videoBitrateInMbps, another.videoBitrateInMbps))
      return false;

    if (this.disableAudio != another.disableAudio)
      return false;

    if (this.keepOriginalResolution != another.keepOriginalResolution)
      return false;

    if (!Objects.equals(this.videoHeight, another.videoHeight))
      return false;

    if (!Objects.equals(this.videoWidth, another.videoWidth))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // quality is hashed without a null guard, so hashing requires a non-null quality.
    var result = quality.hashCode();
    // Each boolean contributes 1 or 0 after multiplying the running result by 31; for example,
    // from a running value r an enabled check gives 31r + 1.
    result = 31 * result + (isMinBitrateCheckEnabled ? 1 : 0);

    result = 31 * result + (videoBitrateInMbps == null ? 0 : videoBitrateInMbps.hashCode());

    result = 31 * result + (disableAudio ? 1 : 0);
    result = 31 * result + (keepOriginalResolution ? 1 : 0);

    result = 31 * result + (videoHeight != null ? videoHeight.hashCode() : 0);
    result = 31 * result + (videoWidth != null ? videoWidth.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    // The label reads "Configuration" rather than the full class name.
    return "Configuration(quality=" + quality + ", isMinBitrateCheckEnabled=" + isMinBitrateCheckEnabled + ", videoBitrateInMbps=" + videoBitrateInMbps + ", disableAudio=" + disableAudio + ", keepOriginalResolution=" + keepOriginalResolution + ", videoHeight=" + videoHeight +
        ", videoWidth=" + videoWidth + ")";
  }

  public VideoConversionConfiguration(Priority quality, boolean isMinBitrateCheckEnabled, Integer videoBitrateInMbps, boolean disableAudio, boolean keepOriginalResolution, Double videoHeight, Double videoWidth)
  {
    super();
    this.quality = quality;
    this.isMinBitrateCheckEnabled = isMinBitrateCheckEnabled;
    this.videoBitrateInMbps = videoBitrateInMbps;
    this.disableAudio = disableAudio;
    this.keepOriginalResolution = keepOriginalResolution;
    this.videoHeight = videoHeight;
    this.videoWidth = videoWidth;
  }

  // Defaults: medium quality with the minimum bitrate check enabled
  public VideoConversionConfiguration()
  {
    // The casts type the null literals for the seven-argument constructor. The result has no
    // bitrate, keeps audio, does not keep the original resolution and has no height or width.
    this(Priority.MEDIUM, true, (Integer)null, false, false, (Double)null, (Double)null);
  }
}
