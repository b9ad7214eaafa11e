/*
 * Binds a list of Item rows to grid cells that each show an image, a name, a platform, a price bar
 * and an optional count badge. Images come from the Item itself or, failing that, from
 * Callback2.loadImage, and a tap on a cell goes to Callback2.onProductClick with that cell's image
 * view. Recycled cells keep their PriceBarView as the view tag so it is reused. A currency change
 * reported by any price bar redraws the whole grid.
 */
package com.ralrevik.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.customview.HalfWidthImage;
import com.ralrevik.customview.HalfWidthImage2;
import com.ralrevik.customview.PriceBarView;
import com.ralrevik.playe.R;

import java.util.List;

public class WishlistAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, PriceBarView.CurrencyChangeListener {
	/**
	 * The owner supplies images and handles taps, both looked up by adapter position.
	 */
	public static interface Callback2 {
		Bitmap loadImage(View view, int position);

		void onProductClick(View view, int position);
	}

	public interface Item {
		String getName();

		Bitmap getImage();

		String getPrice();

		String getSpecialPrice();

		String getPlatform();
		
		void setCurrency(int c);
		
		int getCurrency();
		
		Boolean isDiscounted();
		
		int getGcCount();
		
		Boolean hasGcCount();
	}

	private Context context;
	private List<Item> items;
	private Callback2 callback;
	/**
	 * halfWidth chooses both the layout that is inflated and the image view class that getView
	 * casts to, so the two always go together.
	 */
	public boolean halfWidth = true;
	Bitmap placeholder;

	public WishlistAdapter(Context context, List<Item> pItems,
			Callback2 callback) {
		this.context = context;
		this.items = pItems;
		this.callback = callback;
		this.placeholder = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_140x170);
	}

	public void setItems(List<Item> pItems) {
		this.items = pItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Null items count as an empty list.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	public Item getItemAt(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they don't stay with an item after setItems replaces the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItemAt(position);
		Bitmap image = item.getImage();
		if (item == null) {
			return null;
		}
		if (convertView == null) {
			if (halfWidth)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.playe_half_width_item, parent, false);
			else if (!halfWidth)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.playe_half_width_item2, parent, false);
		}

		if (halfWidth) {
			HalfWidthImage imageView = (HalfWidthImage) convertView
					.findViewById(R.id.imgvIcon);
			// The callback is asked only when the item has no bitmap of its own; a null result
			// puts the image view into its loading state.
			if (image == null && callback != null) {
				image = callback.loadImage(imageView, position);
			}
			if (image != null) {
				imageView.setImageBitmap(image);
			} else {
				imageView.setLoading(true);
			}
		} else {
			HalfWidthImage2 imageView = (HalfWidthImage2) convertView
					.findViewById(R.id.imgvIcon);
			if (image == null && callback != null) {
				image = callback.loadImage(imageView, position);
			}
			if (image != null) {
				imageView.setImageBitmap(image);
			} else {
				imageView.setLoading(true);
			}
		}

		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		tvName.setWidth(HalfWidthImage.getImageWidth(context));
		tvName.setText(item.getName());

		TextView tvPlatform = (TextView) convertView.findViewById(R.id.tvPlatform);
		tvPlatform.setText(item.getPlatform());
		PriceBarView priceBar;
		// A recycled cell carries the PriceBarView from its previous bind; a new cell gets a fresh
		// one, which is stored as the tag below.
		Object tag = convertView.getTag();
		if (tag != null && tag instanceof PriceBarView) 
			priceBar = (PriceBarView) tag;
		else {
			priceBar = new PriceBarView(convertView);
		}
		
		// Passing this adapter as the CurrencyChangeListener lets onCurrencyChanged redraw every
		// cell after a currency switch.
		priceBar.setTarget(item, this);
		
		priceBar.showPriceStrings(item.getPrice(), item.getSpecialPrice());
		priceBar.selectCurrency(item.getCurrency());
		
		convertView.setTag(priceBar);

		
		// The bar shows only when the item has a price and reports a discount, e.g. a priced item
		// without a discount hides it.
		if(item.getPrice() == null){
			priceBar.setVisible(false);
		}
		else{
			if(item.isDiscounted()){

				priceBar.setVisible(true);

			}
			else{
				priceBar.setVisible(false);

			}
		}
		
		
		
		final LinearLayout llGcCount = (LinearLayout) convertView.findViewById(R.id.llGcCount);
		
		if(item.hasGcCount()){
			llGcCount.setVisibility(View.VISIBLE);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tvItemCGCount);
			// Concatenating with "" passes a String, because setText with a bare int would treat
			// it as a resource id.
			tvCount.setText("" + item.getGcCount());
		}
		else{
			// GONE, unlike INVISIBLE, removes the badge from the layout so it takes no space.
			llGcCount.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onCurrencyChanged() {
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Looks up the tapped cell's image view and hands it to the callback together with the
		// position.
		ImageView imgView = (ImageView) view.findViewById(R.id.imgvIcon);
		if (callback != null) {
			callback.onProductClick(imgView, position);
		}
	}
}
