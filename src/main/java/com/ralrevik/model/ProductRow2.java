package com.ralrevik.model;

import android.graphics.Bitmap;

import com.ralrevik.activity.WishlistAdapter;

/**
 * One product of the wishlist, sales and rewards grids. A special price marks it discounted; a
 * sold-out product has no price. Rows that show points show them as the item's count.
 */
public class ProductRow2 implements WishlistAdapter.Item {
	public String name;
	public String platform;
	public String price;
	public String specialPrice;
	public String typeId;
	public int points;
	private int currency;
	private boolean showLeased;
	private boolean showPoints;

	public void setShowLeased(boolean showLeased) {
		this.showLeased = showLeased;
	}

	public void setShowPoints(boolean showPoints) {
		this.showPoints = showPoints;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bitmap getImage() {
		return null;
	}

	@Override
	public String getPrice() {
		return price;
	}

	@Override
	public String getSpecialPrice() {
		return specialPrice;
	}

	@Override
	public String getPlatform() {
		return platform;
	}

	@Override
	public void setCurrency(int c) {
		currency = c;
	}

	@Override
	public int getCurrency() {
		return currency;
	}

	@Override
	public Boolean isDiscounted() {
		return specialPrice != null;
	}

	@Override
	public int getGcCount() {
		return points;
	}

	@Override
	public Boolean hasGcCount() {
		return showPoints;
	}
}
