/*
 * A value holder pairing a video name with a subfolder name. It has no setters and defines
 * equality, hashing and text over both fields.
 */
package app.config;

import java.util.Objects;

public final class AppSpecificStorageConfiguration
{
  private String videoName;
  private String subFolderName;

  public final String getSubFolderName()
  {
    return subFolderName;
  }

  public final String getVideoName()
  {
    return videoName;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;

    if (!(other instanceof AppSpecificStorageConfiguration))
      return false;

    var another = (AppSpecificStorageConfiguration) other;

    // Objects.equals counts two nulls as equal, so null fields still match each other.
    if (!Objects.equals(this.videoName, another.videoName))
      return false;

    if (!Objects.equals(subFolderName, another.subFolderName))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    var result = videoName.hashCode();
    // Folds in the subfolder hash with factor 31, using 0 for a null subfolder so that it matches
    // equals.
    result = 31 * result + (subFolderName != null ? subFolderName.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    return "AppSpecificStorageConfiguration(videoName=" + videoName + ", subFolderName=" + subFolderName + ")";
  }

  public AppSpecificStorageConfiguration(String videoName, String subFolderName)
  {
    super();
    this.videoName = videoName;
    this.subFolderName = subFolderName;
  }
}
