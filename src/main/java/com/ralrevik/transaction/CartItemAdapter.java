/*
 * Binds cart products to list rows. Each row shows a thumbnail, the name, a price or points count,
 * platform text, a quantity button and delete controls. getView fills a recycled or new row.
 * loadThumbnail picks an image URL, and loadImage serves the image from the listener's bitmap
 * cache, from a file on external storage, or by asking the listener to download it. onClick
 * handles the row buttons: the close icon slides the row sideways to reveal delete, and delete
 * removes the product from the app-wide cart and rebuilds this adapter's list from that cart. The
 * items list is shared with the caller and is cleared and refilled in place on delete.
 */
package com.ralrevik.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.customview.DeleteLineTextView;
import com.ralrevik.customview.HalfWidthImage;
import com.ralrevik.customview.PriceBarView;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CartItemAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Callbacks supplied by the host: a bitmap cache get and put keyed by image name, a download
	 * request for images not found on disk, and notices for quantity taps and cart edits.
	 */
	public interface CartListener
	{
		public void			   requestImageDownload(MediaData info);
		public Bitmap 		   getCachedBitmap(String key);
		public void			   cacheBitmap(String key, Bitmap img);
		public void 		   onQuantityClicked(Button quantity);
		public void			   onCartChanged();
	}
	
	/**
	 * Only the reference is stored, so a delete clears and refills this same list object the
	 * caller passed in.
	 */
	private ArrayList<ProductDetailData> items = null;	
	private LayoutInflater 				inflater = null;	
	private CartListener				listener = null;
	/**
	 * When false, the close icon is hidden, the quantity button loses its drawables and close
	 * clicks are ignored.
	 */
	private boolean						deletable;
	private int 			 			selectedPosition = -1;	
	/**
	 * Target size for decoding thumbnails, read once from HalfWidthImage for this context.
	 */
	private int 			 			imageWidth;
	private int 			 			imageHeight;		
	private Resources					resources = null;	
	private DecimalFormat 				priceFormat = null;
	/**
	 * Read on each getView call; setCompactMode does not notify the list, so a change shows only
	 * as rows are rebound.
	 */
	private boolean	    				compactMode = false;

	
    public CartItemAdapter(Context context, ArrayList<ProductDetailData> items, CartListener listener, boolean deletable) 
    {
        this.items = items;    	
        this.inflater = LayoutInflater.from(context);    
        this.listener = listener;
        this.deletable = deletable;
        this.imageWidth = HalfWidthImage.getImageWidth(context);
        this.imageHeight = HalfWidthImage.getImageHeight(context);
        this.resources = context.getResources();        
        // Two fixed decimals, e.g. 12.5 becomes "12.50"; both prices pass through this format
        // before they are compared.
        this.priceFormat = new DecimalFormat("0.00");
    }  
    
	public void setCompactMode(boolean enable)
	{
		compactMode = enable;
	}
	
	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return getItemData(position);
	}
	
	public ProductDetailData getItemData(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Positions double as ids, so after a delete or setItems the same id names a different
		// product.
		return position;
	}

	public void setItems(ArrayList<ProductDetailData> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		View 		  view = convertView;
		ProductDetailData item = null;		
		
		// A row whose item has no productDetail gets a freshly inflated layout and is returned
		// unfilled, rather than a recycled row that still shows another product.
		if (view == null || items.get(position).productDetail == null)
		{			
			view = inflater.inflate(R.layout.playe_cart_item, parent, false);		
		}
		
		item = items.get(position);
		// Undoes the sideways scroll the close icon applies in onClick, so a recycled row does not
		// open already slid to its delete button.
		view.scrollTo(0, 0);
		if(item.productDetail != null)
		{
			loadThumbnail((HalfWidthImage)(view.findViewById(R.id.imgvGoods)), item);			
			((TextView)view.findViewById(R.id.tvName)).setText(item.productDetail.name);		
			
			String cPrice = priceFormat.format(PlayeUtils.parseFloatSafe(item.productDetail.getBeforeDiscountPrice()));
			String sPrice = priceFormat.format(PlayeUtils.parseFloatSafe(item.productDetail.final_price));
			LinearLayout priceBar = (LinearLayout) view.findViewById(R.id.llPriceBar);
			LinearLayout gcCount = (LinearLayout) view.findViewById(R.id.llGcCount);
			boolean isGCPrice = false;
			
			// Price or points
			if (PlayeUtils.parseFloatSafe(item.productDetail.price) == 0) {
				// A zero price with a points value other than "-1" shows the points count in place
				// of the price bar; null or "-1" points fall through to the price display even at
				// price 0.
				if (item.productDetail.points != null && !item.productDetail.points.equals("-1")) {				
					priceBar.setVisibility(View.GONE);
					gcCount.setVisibility(View.VISIBLE);
					TextView textView = (TextView)(view.findViewById(R.id.tvItemGcCount));				
					textView.setText(""+item.productDetail.points);
					isGCPrice = true;
				}
			}
			
			if(!isGCPrice)
			{
				priceBar.setVisibility(View.VISIBLE);
				gcCount.setVisibility(View.GONE);
				if (compactMode)
				{					
					// In compact mode, the row's own tag holds its PriceBarView, built once per
					// inflated row and reused when the row is recycled.
					Object obj = view.getTag();					
					if (obj != null && (obj instanceof PriceBarView))
					{
						PriceBarView bar = (PriceBarView)(obj);
						bar.showPrice(item);
					}
					else
					{
						PriceBarView bar = new PriceBarView(view);
						view.setTag(bar);
						bar.showPrice(item);
					}					
				}
				else
				{
					DeleteLineTextView tvPrice = (DeleteLineTextView)(view.findViewById(R.id.tvPrice));
					tvPrice.setDeleteLine(resources.getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL), 
(int)resources.getDimension(R.dimen.DELETE_LINE_WIDTH));
					TextView tvSPrice = (TextView)(view.findViewById(R.id.tvSpecialPrice));
					
					TextView tvEstimated = (TextView) view.findViewById(R.id.tvEstimated);
					
					tvPrice.setText(item.currency_symbol + cPrice);
					// Comparing the formatted strings treats prices that match to two decimals as
					// undiscounted: 10.004 and 10.00 both give "10.00", so no strike-through or
					// special price is shown.
					if (!cPrice.equals(sPrice))
					{
						tvPrice.showDeleteLine(true);
						tvSPrice.setVisibility(View.VISIBLE);
						tvSPrice.setText(item.currency_symbol + sPrice);
					}
					else
					{
						tvPrice.showDeleteLine(false);
						tvSPrice.setVisibility(View.GONE);
					}
										
							// The full price layout always hides the currency icons and the
							// estimated label.
							ImageView imgvCurrency = (ImageView) priceBar.findViewById(R.id.imgvCurrency);
							imgvCurrency.setVisibility(View.GONE);
							ImageView imgvCurrencyTips = (ImageView) priceBar.findViewById(R.id.imgvCurrencyTips);
							imgvCurrencyTips.setVisibility(View.GONE);
							tvEstimated.setVisibility(View.GONE);
				}				
			}
			// Other attributes
			TextView platform = (TextView)(view.findViewById(R.id.tvPlatform));
			String attributes = item.productDetail.getPlatformEx();
			// Only a null string hides the platform line; an empty string still leaves it visible.
			if(attributes == null)
			{
				platform.setText(attributes);
				platform.setVisibility(View.GONE);
			}
			else
			{
				platform.setText(attributes);
				platform.setVisibility(View.VISIBLE);
			}

			// Quantity and delete button
			Button numButton = (Button)view.findViewById(R.id.btnNum);
			numButton.setText(String.valueOf(item.iNum));
			numButton.setOnClickListener(this);
			// The tag carries the product, which stays reachable from the Button handed to
			// onQuantityClicked.
			numButton.setTag(item);
			
			if(!deletable)
			{
				numButton.setCompoundDrawables(null, null, null, null);
			}
			
			ImageView delete = (ImageView)view.findViewById(R.id.btnCratDelete);
			delete.setOnClickListener(this);
			delete.setTag(item);
            
			ImageView close = (ImageView)view.findViewById(R.id.imgvClose);
			close.setOnClickListener(this);
			// The close icon's tag is the whole row so onClick can scroll it; the delete icon's
			// tag is the product.
			close.setTag(view);
			if(deletable)
			{				
				close.setVisibility(View.VISIBLE);
			}
			else
			{				
				close.setVisibility(View.GONE);
			}
		}
		
		return view;
	}
	
	/**
	 * Looks up the bitmap under media.img_name in the listener's cache. On a miss, it decodes the
	 * file at img_path scaled to the row image size and caches the result. If there is still no
	 * bitmap, it marks the target as loading and asks the listener to download. With no listener
	 * the target is left unchanged.
	 */
	private void loadImage(HalfWidthImage target, MediaData media)
	{
		Bitmap img = null;
		String name = null;
		
		if (listener == null)
		{
			return;
		}
		
		name = media.img_name;
		img = listener.getCachedBitmap(name);						
		
     	if((img == null))
		{
     		ExternalStorageFile file = new ExternalStorageFile(media.img_path, true);
     		
			if (file.exists())
			{
				try
				{
					img = PlayeUtils.decodeScaledBitmap(file, imageHeight, imageWidth);
					if(img != null)
					{
						listener.cacheBitmap(name, img);
					}
				}
				catch (IOException e)
				{
					// delete the broken one
					if (file.length() < 10)
					{
						// After a decode failure, only a file under 10 bytes is removed; a larger
						// file stays on disk and is decoded again the next time the row is bound.
						file.delete();
					}
					e.printStackTrace();
				}
			}
		}
     	
     	if(img != null)
     	{
     		target.setImageBitmap(img);
     	}     		
     	else
     	{
     		// Reached on a cache miss with no file, or when decoding failed or returned null.
     		target.setLoading(true);
     		listener.requestImageDownload(media);
     	}
	}
	
	/**
	 * Picks the first non-null of thumbnail, small_image and image. The cache key appends the kind
	 * to entity_id, so each size of one product is cached separately. With none set, the target's
	 * image is cleared.
	 */
	private void loadThumbnail(HalfWidthImage target, ProductDetailData data)
	{
		MediaData  media = new MediaData();	
		media.isVideo = false;
		if(data.productDetail.thumbnail != null)
		{
			media.img_name = data.productDetail.entity_id + "thumbnail";
			media.img_path = data.productDetail.thumbnail_path;
			media.img_url = data.productDetail.thumbnail;
		}
		else if(data.productDetail.small_image != null)
		{
			media.img_name = data.productDetail.entity_id + "small_image";
			media.img_path = data.productDetail.small_image_path;
			media.img_url = data.productDetail.small_image;
		}
		else if(data.productDetail.image != null)
		{
			media.img_name = data.productDetail.entity_id + "image";
			media.img_path = data.productDetail.image_path;
			media.img_url = data.productDetail.image;
		}
		else
		{
			target.setImageBitmap(null);
			return;
		}
		
		loadImage(target, media);		
	}

	@Override
	public void onClick(View view) 
	{		
		// Dispatches on the clicked view's id; each view's tag was set in getView.
		switch(view.getId())
		{						
			case R.id.imgvClose:
			{
				if(deletable) {
					View child = (View)view.getTag();		
					// Slides the row left by 57dp rounded to pixels: at density 1.5, 57 × 1.5 +
					// 0.5 = 86.0, giving 86 px. getView scrolls it back to 0 when the row is
					// rebound.
					child.scrollTo((int)(57 * resources.getDisplayMetrics().density + .5), 0);
					child.invalidate();
				}
			}
				break;
			case R.id.btnNum:
				if(null != listener) {
					listener.onQuantityClicked((Button)view);
				}
				break;
			case R.id.btnCratDelete:
			{
				int i,j;
				if(view.getTag() instanceof ProductDetailData)
				{					
					ProductDetailData delete = (ProductDetailData)view.getTag();
					// Removes only the first cart entry whose entity_id matches, saves it through
					// saveProductDetailNoKey, tells the listener, then stops searching.
					for (i = 0, j = PlayeApp.instance.getProductDetails().size(); i < j; i++) 
					{
						ProductDetailData product = PlayeApp.instance.getProductDetails().get(i);
						if(product.productDetail.entity_id == delete.productDetail.entity_id)
						{
							// Remove from cart
							PlayeApp.instance.getProductDetails().remove(i);
							PlayeApp.instance.saveProductDetailNoKey(product) ;
							
							// Notify 
							if(null != listener) {
								listener.onCartChanged();
							}
							
							break;
						}
					}
					
					// Rebuilds the list from the whole app cart, skipping products whose type_id
					// is "virtual", and runs even when nothing matched. Because j counts the added
					// items, each add appends to the end.
					items.clear();
					for (i = 0, j = 0; i < PlayeApp.instance.getProductDetails().size(); i++) 
					{
						if(!PlayeApp.instance.getProductDetails().get(i).productDetail.type_id.equals("virtual"))
						{
							items.add(j++, PlayeApp.instance.getProductDetails().get(i));
						}
					}
					
					notifyDataSetChanged();
				}
			}
			break;
		}
	}
}
