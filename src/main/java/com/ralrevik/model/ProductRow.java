package com.ralrevik.model;

import android.graphics.Bitmap;

import com.ralrevik.activity.ProductGridAdapter;

import java.util.ArrayList;

/**
 * One product of the collection grid. It holds no image; the grid loads it through its image
 * provider.
 */
public class ProductRow implements ProductGridAdapter.Product2 {
	public String name;
	public String platform;
	public String price;
	public String typeId;
	public ArrayList<String> codes;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPlatform() {
		return platform;
	}

	@Override
	public Bitmap getImage() {
		return null;
	}

	@Override
	public Boolean hasPrice() {
		return price != null;
	}

	@Override
	public String getPrice() {
		return price;
	}

	@Override
	public ArrayList<String> getTags() {
		return codes;
	}
}
