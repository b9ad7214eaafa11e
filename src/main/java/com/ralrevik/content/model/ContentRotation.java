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
   * currentContentIndex below is a String, so callers must parse it before indexing contents.
   * contents is null when absent.
   */
  @SerializedName("rotation")
  public String               rotation;

  @SerializedName("lastUpdateDate")
  public long                 lastUpdateDate;

  /**
   * Most recently shown index.
   */
  @SerializedName("currentContentIndex")
  public String               currentContentIndex;

  @SerializedName("contents")
  public List<ContentEntry>   contents;

}
