/*
 * Renders cart rows for a list of ProductDetailData and handles their buttons. getView reuses or
 * inflates a row and binds its image, either from the listener's bitmap cache or by scaling down a
 * stored file. It then shows either a price bar or a points count, plus the platform, quantity and
 * close controls. onClick slides a row sideways for its close button and passes quantity taps to
 * the listener. On delete it removes the product from the app-wide product list, saves it, and
 * rebuilds this adapter's items from the virtual products that remain.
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

public class CartAdapter extends BaseAdapter implements View.OnClickListener{
    private ArrayList<ProductDetailData> items;
    private LayoutInflater inflater;
    private int imageWidth;
    private int imageHeight;
    private CartAdapterListener listener;
    private Resources resources;
    private DecimalFormat priceFormat;
    private int selectedPosition = -1;
    /**
     * Read only in getView, so a change shows on rows as they are next drawn; setEditMode does not
     * redraw the list itself.
     */
    private boolean editMode = false;
    /**
     * Set once from isCloseShow; it decides the close button's visibility, whether the quantity
     * button keeps its compound drawables, and whether a close tap slides the row.
     */
    private boolean showDelete = false;
    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    /**
     * The items list is kept by reference, not copied: a delete tap clears and refills it, so the
     * caller's list changes too. The price format always gives two decimals, so 12.5 shows as
     * 12.50.
     */
    public CartAdapter(Context ctx, ArrayList<ProductDetailData> items, CartAdapterListener listener, boolean isCloseShow) {
        this.items = items;
        inflater = LayoutInflater.from(ctx);
        this.listener = listener;
        showDelete = isCloseShow;
        imageWidth = HalfWidthImage.getImageWidth(ctx);
        imageHeight = HalfWidthImage.getImageHeight(ctx);
        resources = ctx.getResources();
        priceFormat = new DecimalFormat("0.00");

    }
    public void setEditMode(boolean mode) {
        editMode = mode;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    public ProductDetailData itemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(null == convertView) {
            convertView = inflater.inflate(R.layout.playe_cart_item, parent, false);

        }
        // Undoes any sideways offset a close tap left on a recycled row, so the reused view starts
        // unshifted.
        convertView.scrollTo(0, 0);
        ProductDetailData item = items.get(position);
        // A row with no productDetail is returned unbound, before any of the binding below.
        if (item.productDetail==null) {
            return convertView;
        }
        bindImage((HalfWidthImage) convertView.findViewById(R.id.imgvGoods), item );
        TextView name = (TextView) convertView.findViewById(R.id.tvName);
        name.setText(item.productDetail.name);

        // Both prices pass through the same two-decimal format, so the check below compares what
        // the user sees: 10 and 10.004 both give 10.00 and count as equal.
        String baseprice = priceFormat.format(PlayeUtils.parseFloatSafe(item.productDetail.getBeforeDiscountPrice()));
        String finalPrice = priceFormat.format(PlayeUtils.parseFloatSafe(item.productDetail.final_price));

        boolean isGsxCount = false;

        LinearLayout llPriceBar = (LinearLayout) convertView.findViewById(R.id.llPriceBar);
        LinearLayout llGcCount = (LinearLayout) convertView.findViewById(R.id.llGcCount);

        // Only an exact zero price checks points. A non-null points value other than the string -1
        // hides the price bar and shows the points, so price 0 with points 150 shows 150. Every
        // other case falls through to the price bar.
        if (PlayeUtils.parseFloatSafe(item.productDetail.price) == 0) {
            //price is 0, so check gc count
            String gcStr = item.productDetail.points;

            if (gcStr != null && !gcStr.equals("-1")) {
                isGsxCount = true;
            }

            if (isGsxCount) {
                llPriceBar.setVisibility(View.GONE);
                llGcCount.setVisibility(View.VISIBLE);
                TextView tvGcCount = (TextView) convertView.findViewById(com.ralrevik.playe.R.id.tvItemGcCount);
                tvGcCount.setText(""+item.productDetail.points);
            }
        }

        if (!isGsxCount) {
            llPriceBar.setVisibility(View.VISIBLE);
            llGcCount.setVisibility(View.GONE);

        if (editMode) {
                // In edit mode a PriceBarView is built once per row view and kept in its tag, so a
                // recycled row reuses it rather than building another.
                Object tag = convertView.getTag();
            if (tag == null || !(tag instanceof PriceBarView)) {
                PriceBarView pricebar = new PriceBarView(convertView);
                convertView.setTag(pricebar);
                pricebar.showPrice(item);
            }
            else {
                ((PriceBarView)tag).showPrice(item);
            }
        }
        else {
            DeleteLineTextView price = (DeleteLineTextView) convertView.findViewById(R.id.tvPrice);
            price.setDeleteLineStyle(resources.getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL), (int)resources.getDimension(R.dimen.DELETE_LINE_WIDTH));
            TextView sprice = (TextView) convertView.findViewById(R.id.tvSpecialPrice);
            TextView estimate = (TextView) convertView.findViewById(R.id.tvEstimated);
            // The base price is struck through only when it differs from the final price. The
            // special price shows final_price as stored, unformatted, so base 20 and final 15.5
            // show 20.00 struck through with 15.5 beside it.
            price.setText(item.currency_symbol + baseprice);
            if (!baseprice.equals(finalPrice)) {
                price.showDeleteLine(true);
                sprice.setVisibility(View.VISIBLE);
                sprice.setText(item.currency_symbol + item.productDetail.final_price);
            }
            else {
                price.showDeleteLine(false);
                sprice.setVisibility(View.GONE);
            }
            // This mode never uses the currency icons or the estimate, so they are hidden on every
            // bind.
            ImageView img = (ImageView) llPriceBar.findViewById(R.id.imgvCurrency);
            img.setVisibility(View.GONE);
            img = (ImageView) llPriceBar.findViewById(R.id.imgvCurrencyTips);
            img.setVisibility(View.GONE);
            estimate.setVisibility(View.GONE);

            }
        }

        TextView platform = (TextView) convertView.findViewById(R.id.tvPlatform);
        String platform_str = item.productDetail.getPlatformEx();
        // A null platform hides the label; any other value, empty included, shows it.
        if (platform_str == null) {
            platform.setText(platform_str);
            platform.setVisibility(View.GONE);
        }
        else {
            platform.setText(platform_str);
            platform.setVisibility(View.VISIBLE);
        }

        Button btnQty = (Button) convertView.findViewById(R.id.btnNum);
        btnQty.setText(String.valueOf(item.iNum));
        btnQty.setOnClickListener(this);
        // The item rides on the button, so a listener handed the button in onNumClicked can read
        // which product it belongs to.
        btnQty.setTag(item);
        if (!showDelete) {
            btnQty.setCompoundDrawables(null, null, null, null);
        }

        ImageView btnCartDel = (ImageView) convertView.findViewById(R.id.btnCratDelete);
        btnCartDel.setOnClickListener(this);
        btnCartDel.setTag(item);

        ImageView btnclose = (ImageView) convertView.findViewById(R.id.imgvClose);
        btnclose.setOnClickListener(this);

        // The close button carries its row view, which onClick scrolls.
        btnclose.setTag(convertView);

        if (showDelete) {
            btnclose.setVisibility(View.VISIBLE);
        }
        else {
            btnclose.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Looks up the bitmap by img_name in the listener's cache. On a miss it decodes the file at
     * img_path, scaled to the row image size, and caches the result. If decoding throws and the
     * file is under 10 bytes, the file is deleted. If there is still no bitmap, the view is marked
     * loading and the listener is told the image is missing. Without a listener, nothing is bound
     * at all.
     */
    private void loadImage(HalfWidthImage iv, MediaData mdata) {
        if (listener != null) {
            String name = mdata.img_name;
            Bitmap mBitmap = listener.getCachedBitmap(name);
            if (mBitmap == null) {
                ExternalStorageFile f = new ExternalStorageFile(mdata.img_path, true);
                if (f.exists()) {
                    try {
                        mBitmap = PlayeUtils.decodeScaledBitmap(f, imageHeight, imageWidth);
                        if (mBitmap != null) {
                            listener.cacheBitmap(name, mBitmap);
                        }
                    } catch (IOException e) {
                        long fl = f.length();
                        if (fl < 10l) {
                            f.delete();
                        }


                        e.printStackTrace();
                    }
                }

            }

            if (mBitmap != null) {
                iv.setImageBitmap(mBitmap);

            } else {
                iv.setLoading(true);

                listener.onImageMissing(mdata);
            }
        }


    }
    /**
     * Prefers thumbnail, then small_image, then image. The cache key is entity_id plus the field
     * name, so entity_id 42 gives "42thumbnail". Clears the image when all three are null.
     */
    private void bindImage(HalfWidthImage iv,  ProductDetailData product) {
        MediaData mdata = new MediaData();
        mdata.isVideo = false;
        if (product.productDetail.thumbnail != null) {
            mdata.img_name = product.productDetail.entity_id + "thumbnail";
            mdata.img_path = product.productDetail.thumbnail_path;
            mdata.img_url = product.productDetail.thumbnail;
        } else if (product.productDetail.small_image != null) {
            mdata.img_name = product.productDetail.entity_id + "small_image";
            mdata.img_path = product.productDetail.small_image_path;
            mdata.img_url = product.productDetail.small_image;
        } else if (product.productDetail.image != null) {
            mdata.img_name = product.productDetail.entity_id + "image";
            mdata.img_path = product.productDetail.image_path;
            mdata.img_url = product.productDetail.image;
        }
        else {
            iv.setImageBitmap(null);
            return;
        }

        loadImage(iv, mdata);
    }

    /**
     * Supplies the bitmap cache and receives quantity taps, missing images, and a refresh request
     * after a delete.
     */
    public interface CartAdapterListener {
        public void  onNumClicked(Button btnNum);
        public void onImageMissing(MediaData msg);
        public void refresh();

        public Bitmap getCachedBitmap(String imgName);
        public void cacheBitmap(String key, Bitmap bitmap);
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgvClose:
                if (showDelete) {
                    // 57 density-independent pixels are converted to pixels and rounded: at
                    // density 2.0 this is 57 × 2 + 0.5 = 114.5, cast to 114.
                    int offset = 40 + 17;
                    float scale = resources.getDisplayMetrics().density;
                    int mOffset = (int)(offset * scale + 0.5);

                    View mv = (View)v.getTag();
                    mv.scrollTo(mOffset, 0);
                    mv.invalidate();

                }

            break;
            case R.id.btnNum:
                if (listener != null) {
                    listener.onNumClicked((Button) v);
                }

                break;
            case R.id.btnCratDelete:
                if( v.getTag() instanceof  ProductDetailData)
                {
                    ProductDetailData item = (ProductDetailData)v.getTag();

                    // Only the first entry with the same entity_id is removed. That removed entry
                    // is passed to saveProductDetailNoKey, and refresh runs before this adapter
                    // rebuilds its own list.
                    int count = PlayeApp.instance.getProductDetails().size();

                    for(int i = 0; i < count; i++)
                    {
                        ProductDetailData pro = PlayeApp.instance.getProductDetails().get(i);
                        if(pro.productDetail.entity_id == item.productDetail.entity_id)
                        {
                            PlayeApp.instance.getProductDetails().remove(i);

                            PlayeApp.instance.saveProductDetailNoKey(pro);

                            if (listener != null) {
                                listener.refresh();
                            }

                            break;
                        }
                    }
                    // rebuild the list from the remaining virtual products
                    items.clear();
                    // j always equals the current size, so each add appends. Entries whose type_id
                    // is not virtual are left out of this adapter, even if they stay in the app
                    // list.
                    int j = 0;
                    for(int i = 0; i <PlayeApp.instance.getProductDetails().size();i++)
                    {
                        if(PlayeApp.instance.getProductDetails().get(i).productDetail.type_id.equals("virtual")){

                            items.add(j, PlayeApp.instance.getProductDetails().get(i));
                            j = j+1;
                        }
                    }


                    // Tells the list to redraw from the rebuilt items.
                    notifyDataSetChanged();

                }



                break;

        }
    }
}
