/*
 * Shows products as grid cells with an image, name, platform and optional price, and passes cell
 * clicks to an ItemImageListener. A product's own image is used first. When a product has none,
 * the listener's loadImage may supply one, and otherwise the image view is set to loading. The
 * adapter is itself the grid's item-click listener, so it has to be registered with
 * setOnItemClickListener for onImageClick to fire.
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
import android.widget.TextView;

import com.ralrevik.customview.OneThirdWidthImage;
import com.ralrevik.playe.R;

import java.util.ArrayList;
import java.util.List;

public class ProductGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context context;
	private List<Product2> products;
	Bitmap placeholder;
	private ItemImageListener listener;

	@Override
	public int getCount() {
		return products == null ? 0 : products.size();
	}
	
	@Override
	public Object getItem(int position) {
		return getProduct(position);
	}

	public ProductGridAdapter(Context context, List<Product2> products,
			ItemImageListener listener) {
		this.context = context;
		this.products = products;
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_140x170);
		this.listener = listener;
	}

	public Product2 getProduct(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list reference is kept as given, not copied, and the grid refreshes. A null list shows
	 * an empty grid, since getCount returns 0.
	 */
	public void setProducts(List<Product2> products) {
		this.products = products;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		Product2 product = getProduct(position);
		Bitmap bitmap = null;
		if (item == null) {

			item = LayoutInflater.from(context).inflate(
					R.layout.playe_one_third_width_item, parent, false);
		}
		OneThirdWidthImage itemImage = (OneThirdWidthImage)(item.findViewById(R.id.imgvIcon));
		bitmap = product.getImage();
		// loadImage receives the cell's image view and position, so it can fill the view later. A
		// null return falls through to the loading state.
		if (bitmap == null && listener != null) {
			 bitmap = listener.loadImage(itemImage, position);
		}

		if (bitmap != null) {
			itemImage.setImageBitmap(bitmap);
		}
		else {
			itemImage.setLoading(true);
		}
		TextView tv = (TextView) item.findViewById(R.id.tvName);
		tv.setWidth(OneThirdWidthImage.initResources(context));
		tv.setText(product.getName());

		tv = (TextView) item.findViewById(R.id.tvPlatform);
		tv.setText(product.getPlatform());

		tv = (TextView) item.findViewById(R.id.tvPrice);
		
		// Price visibility is set in both branches so a recycled cell doesn't keep the previous
		// product's price.
		if (product.hasPrice()) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(product.getPrice());
		}
		else {
			tv.setVisibility(View.GONE);
		}

		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// view is the cell built by getView, so its imgvIcon is the image handed to the listener.
		// With no listener the click does nothing.
		ImageView iv = (ImageView) view.findViewById(R.id.imgvIcon);
		if (listener != null) {
			listener.onImageClick(iv, position);
		}
	}
	
	/**
	 * Callers supply the click handling and the image source for products that have no bitmap of
	 * their own.
	 */
	public interface ItemImageListener {
		void onImageClick(View view, int position);
		Bitmap loadImage(View view, int position);
	}

	public interface Product2 {
		String getName();
		String getPlatform();
		Bitmap getImage();
		Boolean hasPrice();
		String getPrice();
		ArrayList<String> getTags();
	}
}
