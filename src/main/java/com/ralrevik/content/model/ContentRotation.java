package com.ralrevik.content.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents the active content entries, rotation algorithm to use, when the
 * last update was done, and the index of the most recently displayed content
 * one.
 */
public class ContentRotation {

  /**
   * currentIndex below is a String, so callers must parse it before indexing entries.
   * entries is null when absent.
   */
  @SerializedName("rotation")
  public String               rotation;

  @SerializedName("lastUpdateDate")
  public long                 version;

  /**
   * Most recently shown index.
   */
  @SerializedName("currentContentIndex")
  public String               currentIndex;

  @SerializedName("contents")
  public List<ContentEntry>   entries;

}
