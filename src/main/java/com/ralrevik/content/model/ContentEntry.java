package com.ralrevik.content.model;

import com.google.gson.annotations.SerializedName;

/**
 * Each field maps to the JSON key in its annotation. A key missing from the JSON leaves the Java
 * default: null, 0 or 0f.
 */
public class ContentEntry {
  @SerializedName("url")
  public String url;

  @SerializedName("startDate")
  public long startDate;

  @SerializedName("expiryDate")
  public long expiryDate;

  @SerializedName("spinningIconTopOffsetPercent")
  public float spinningIconTopOffsetPercent;

  @SerializedName("spinningIconLeftOffsetPercent")
  public float spinningIconLeftOffsetPercent;

  @SerializedName("randomWeight")
  public int randomWeight;
}
