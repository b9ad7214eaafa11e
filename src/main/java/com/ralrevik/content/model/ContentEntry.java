/*
 * Gson maps each JSON key named in the annotations onto one content item: an image URL, start and
 * expiry times, spinning-icon offset ratios and a random-selection weight.
 */
package com.ralrevik.content.model;

import com.google.gson.annotations.SerializedName;

public class ContentEntry {
  @SerializedName("url")
  public String imageUrl;

  @SerializedName("startDate")
  public long startTimeInSeconds;

  @SerializedName("expiryDate")
  public long expiryTimeInSeconds;

  @SerializedName("spinningIconTopOffsetPercent")
  public float yRatio;

  @SerializedName("spinningIconLeftOffsetPercent")
  public float xRatio;

  @SerializedName("randomWeight")
  public int weight;
}
