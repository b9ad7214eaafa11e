/*
 * Shows one transaction taken from app-wide state: header fields, a list of products, delivery
 * sections and totals, plus an optional pickup code and a gift-card bar. onCreate reads
 * PlayeApp.instance.transactionItem and transactions and splits the products into rows for
 * ProductAdapter and an excluded product whose price becomes the shipping line. It then sizes the
 * ListView to the full height of its rows. A barcode image goes through showBarcodeImage, which
 * tries a bitmap cache, then a file on external storage, and only then asks the bound service to
 * fetch it. requestMedia retries through mediaRetryHandler until the service is bound, and
 * onDestroy clears those retries.
 */
package com.ralrevik.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.customview.BarcodeImage;
import com.ralrevik.customview.GcBarView;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.data.TransactionItemData.TransactionItemProduct;
import com.ralrevik.data.TransactionsData;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.elvalia.mechat.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener: onClick handles the title bar and onItemClick the product
 * list.
 */
public class TransactionDetailsActivity extends BaseFrameActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The transaction being shown. It is set once in onCreate and read later by loadBarcode and
     * onItemClick.
     */
    TransactionItemData item;
    GcBarView gcBar;
    /**
     * Totals across all transactions, used only for the two lines in the gift-card bar tips.
     */
    TransactionsData transactions;
    /**
     * Passed to loadBarcode when msgCallback gets 603; loadBarcode does nothing while this is
     * null.
     */
    BarcodeImage barcodeImage;
    final int defaultCode = 0;

    @Override
    protected void onDestroy() {
        // Drops queued retry messages so requestMedia is not called again after the activity is
        // gone.
        mediaRetryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before initDrawers adds content, and its layout is
        // set with setFeatureInt only afterwards, as Android requires for this window feature.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initDrawers(R.layout.playe_transation_details);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
        setupTitleBar(R.string.STR_TRANSCTIONS);
        // Both values are shared app state that must be filled in before this screen starts; if
        // either is null the activity finishes without building any views.
        item = PlayeApp.instance.transactionItem;
        transactions = PlayeApp.instance.transactions;
        if (item == null || transactions == null) {
            finish();
        } else {

            gcBar = new GcBarView(this, false);
            if (PlayeApp.instance.getProfile() != null) {
                gcBar.refresh(this);

                // With a symbol of "$", 120.5 and 7 this gives "<total label> $120.50" on the
                // first line and "<month label> $7.00" on the second, because %.02f always prints
                // two decimals.
                String sTips = String.format("%s %s%.02f\n%s %s%.02f",
                        getString(R.string.STR_TOTAL_SPENT_LABLE),
                        item.currency_symbol,
                        transactions.dTotalSpent,
                        getString(R.string.STR_THIS_MONTH_LABLE),
                        item.currency_symbol,
                        transactions.dThisMonth);
                gcBar.setTipsText(sTips);
            }
            ((TextView) findViewById(R.id.tvTransctionId)).setText(item.sTransationsId);
            ((TextView) findViewById(R.id.tvDate)).setText(item.sUpdateAt);
            ((TextView) findViewById(R.id.tvPayment)).setText(item.sPayment);
            TextView textView = ((TextView) findViewById(R.id.tvStatus));
            textView.setText(item.sStatus);
            // The colour comes from the same mapping the transactions list uses, so a status looks
            // the same on both screens.
            textView.setTextColor(TransactionsActivity.getStatusColor(this, item.sStatus));
            ((TextView) findViewById(R.id.tvStore)).setText(item.sStore);
            ((TextView) findViewById(R.id.tvAddress)).setText(item.sAddress);
            TextView tvDelivery = ((TextView) findViewById(R.id.tvDelivery));
            LinearLayout lyDigtal = ((LinearLayout) findViewById(R.id.lyDigital));
            LinearLayout lyLocal = ((LinearLayout) findViewById(R.id.lyAddress));
            TextView tvDeliveryDigital = ((TextView) findViewById(R.id.tvDeliveryDigital));
            TextView tvAddressLabel = ((TextView) findViewById(R.id.tvAddresslable));

            // Excluded products stay out of the list; the last one found is shown as shipping.
            TransactionItemProduct shippingProduct = null;
            // Carries only the listed products and the currency symbol ProductAdapter needs to
            // format prices; its other fields keep their defaults.
            TransactionItemData listedItem = new TransactionItemData();
            listedItem.currency_symbol = this.item.currency_symbol;
            listedItem.products = new ArrayList<TransactionItemData.TransactionItemProduct>();
            boolean hasSimple = false;
            if (this.item.products != null) {
                for (TransactionItemProduct transactionItemProduct : this.item.products) {
                    // The type check ignores case and also runs for excluded products, so any
                    // "simple" product makes the address block visible below.
                    if (transactionItemProduct.sType!=null && transactionItemProduct.sType.equalsIgnoreCase("simple")) {
                        hasSimple = true;
                    }
                    // Listed products keep their original order. Which ids are excluded is decided
                    // by PlayeUtils.isExcludedEntity.
                    if (!PlayeUtils.isExcludedEntity(transactionItemProduct.iProductId)) {
                        listedItem.products.add(transactionItemProduct);
                    } else {
                        shippingProduct = transactionItemProduct;
                    }
                }
            }

            // A value of 1 always shows the customer email, and shows the address block only if
            // some product is simple. Any other value shows the address block alone.
            if (this.item.hasDigitalCodeProduct == 1) {
                if (hasSimple) {
                    lyLocal.setVisibility(View.VISIBLE);
                    tvAddressLabel.setText(this.item.sDelivery);
                } else {
                    lyLocal.setVisibility(View.GONE);
                }
                lyDigtal.setVisibility(View.VISIBLE);
                tvDeliveryDigital.setText(this.item.sCustomerEmail);

            } else {
                lyDigtal.setVisibility(View.GONE);
                lyLocal.setVisibility(View.VISIBLE);
                tvAddressLabel.setText(this.item.sDelivery);
            }

            ListView listItems = ((ListView) findViewById(R.id.lvItems));
            listItems.setVisibility(View.VISIBLE);
            listItems.setAdapter(new ProductAdapter(this, listedItem));
            listItems.setOnItemClickListener(this);
            // Must follow setAdapter because it measures rows through lv.getAdapter(). The fixed
            // height lets every row show at once without the list scrolling by itself.
            fitListViewHeight(listItems);

            TextView tvSubTotal = ((TextView) findViewById(R.id.tvSubtotal));
            TextView tvShipping = ((TextView) findViewById(R.id.tvShipping));
            TextView tvTax = ((TextView) findViewById(R.id.tvTax));

            // Without an excluded product, the stored subtotal, shipping and tax are shown
            // unchanged.
            if (shippingProduct == null) {
                tvSubTotal.setText(String.format("%s%.02f", this.item.currency_symbol, this.item.dSubtotal));
                tvShipping.setText(String.format("%s%.02f", this.item.currency_symbol, this.item.dShipping));
                tvTax.setText(String.format("%s%.02f", this.item.currency_symbol, this.item.dTax));
            } else {
                // Example: a price of "5.50" with count 2 gives shippingAmount 11.0. A tax of
                // "1.00" gives taxAmount 1.0, used once regardless of count.
                double shippingAmount = PlayeUtils.parseDoubleSafe(shippingProduct.sPriceIncTax) * shippingProduct.iCount;
                double taxAmount = PlayeUtils.parseDoubleSafe(shippingProduct.sTax);
                // Removes the pre-tax part of shipping and rounds to cents: with dSubtotal 50.00
                // and the numbers above, round((50 - 10) * 100) / 100 = 40.00.
                float sub = Math.round((this.item.dSubtotal - (shippingAmount - taxAmount)) * 100) / 100.0F;
                tvSubTotal.setText(String.format("%s%.02f", this.item.currency_symbol, sub));
                tvShipping.setText(String.format("%s%.02f", this.item.currency_symbol, shippingAmount));

                // Shipping tax comes out of the total tax: 4.00 - 1.00 shows 3.00.
                float tax = Math.round((this.item.dTax - taxAmount) * 100) / 100.0F;
                tvTax.setText(String.format("%s%.02f", this.item.currency_symbol, tax));
            }

            ((TextView) findViewById(R.id.tvTotal)).setText(String.format("%s%.02f", this.item.currency_symbol, this.item.dTotal));
            LinearLayout lyDiscount = ((LinearLayout) findViewById(R.id.llDiscount));
            // Only a positive discount shows the row; zero or a negative amount hides it.
            if (this.item.dDiscountAmount > 0) {
                TextView tvDiscount = ((TextView) findViewById(R.id.tvDiscount));
                lyDiscount.setVisibility(View.VISIBLE);
                tvDiscount.setText(String.format("%s%.02f", this.item.currency_symbol, this.item.dDiscountAmount));
            } else {
                lyDiscount.setVisibility(View.GONE);
            }

            // There is no else branch, so without pickup the row keeps whatever visibility the
            // layout gives it.
            if (this.item.bPickup) {
                ((LinearLayout) findViewById(R.id.lyPickUp)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvPickUpCode)).setText(this.item.sBarcode);
            }

        }
    }

    /**
     * Builds a MediaData for the barcode URL, stored under ".other" in the app directory and named
     * after the URL's file name. A null view is ignored.
     */
    private void loadBarcode(View ivBarcode) {
        if (ivBarcode != null) {
            MediaData media = new MediaData();
            media.isVideo = false;
            media.img_name = CommonUtils.getFileName(item.sBarcodeImage);
            media.img_path = PlayeDirectory.ensurePlayeDir() + "/.other/" + media.img_name;
            media.img_url = item.sBarcodeImage;
            showBarcodeImage((ImageView)ivBarcode, media);
        }
    }
    /**
     * Tries the bitmap cache, then decoding the local file scaled to the barcode dimensions; if
     * neither yields a bitmap, it marks the view as loading and asks for a download.
     */
    private void showBarcodeImage(ImageView imageView, MediaData data) {
        if (data != null) {
            String fileName = data.img_name;
            ExternalStorageFile file = new ExternalStorageFile(data.img_path, true);
            if (file.exists()) {
                // The cache is keyed by file name alone, so two URLs ending in the same name share
                // one entry.
                Bitmap b = getCachedBitmap(fileName);

                if (b == null) {
                    try {
                        b = PlayeUtils.decodeScaledBitmap(file, getResources().getDimensionPixelOffset(R.dimen.DEFAULT_BARCODE_WIDHT), getResources()
                                .getDimensionPixelOffset(R.dimen.DEFAULT_BARCODE_HEIGHT));
                        cacheBitmap(fileName, b);
                    } catch (IOException e) {
                        e.printStackTrace();
                        final String message = e.getMessage();

                        // On an "EIO" failure the file is deleted. Because b stays null, the code
                        // falls through to requestMedia, which fetches it again.
                        if (message != null && message.equals("EIO")) {
                            file.delete();
                        }
                    }
                }
                if (b != null) {
                    imageView.setImageBitmap(b);
                    return;
                }
            }
            // The loading state is set only on a LoadingImage; a plain ImageView just keeps its
            // current content.
            if (imageView instanceof LoadingImage) {
                ((LoadingImage) imageView).setLoading(true);
            }
            requestMedia(data);
        }
    }
    
  /**
   * Hands the download to the bound service. Until the service is bound it posts itself to
   * mediaRetryHandler, so the same data is retried every 200 ms with no limit.
   */
  void requestMedia(MediaData data)
  {
	    if (playeService != null)
	    {
	    	playeService.cacheDetailImage(data);
	    }
	    else
	    {
	    	// Service not bound yet: retry shortly.
	    	Message msg = new Message();
	    	msg.what = 0;
	    	msg.obj = data;
	    	mediaRetryHandler.sendMessageDelayed(msg, 200);
	    }
  }
    
	/**
	 * Created on the main thread during construction, so retries run on the UI thread; what 0
	 * marks a requestMedia retry.
	 */
	Handler mediaRetryHandler = new Handler(){
		@Override	
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 0:
				requestMedia((MediaData)msg.obj);
				break;
			}
		}
	};
    

    /**
     * Sums the natural height of each row and adds dividers between rows. For example, three 60 px
     * rows with a 1 px divider give 180 + 2 = 182 px.
     */
    public void fitListViewHeight(ListView lv) {
        ListAdapter listadp = lv.getAdapter();
        if (listadp != null) {
            int totalHeight = 0;
            for (int i = 0, len = listadp.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
                View listItem = listadp.getView(i, null, lv);
                // A spec of 0 is MeasureSpec.UNSPECIFIED in both directions, so each row reports
                // its unconstrained size.
                listItem.measure(0, 0); // 计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }
            ViewGroup.LayoutParams params = lv.getLayoutParams();
            params.height = totalHeight + (lv.getDividerHeight() * (listadp.getCount() - 1));
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            lv.setLayoutParams(params);
        }
    }

    @Override
    protected void onResume() {
        setPageType(20);
        super.onResume();
    }

    /**
     * Binds a transaction's products to rows, showing name, price in the transaction's currency,
     * count, an optional CD key, an optional SKU and a shipped or ordered status.
     */
    public class ProductAdapter extends BaseAdapter {
        private Context context;
        private List<TransactionItemData.TransactionItemProduct> products;
        TransactionItemData item;

        @Override
        public Object getItem(int i) {
            return getProduct(i);
        }

        public ProductAdapter(Context context, TransactionItemData item) {
            this.context = context;
            this.item = item;
            if (this.item != null) {
                this.products = this.item.products;
            }
        }

        @Override
        public int getCount() {
            // A null product list shows as an empty list instead of failing.
            return products == null ? 0 : products.size();
        }

        public TransactionItemData.TransactionItemProduct getProduct(int position) {
            // Has no bounds check and relies on callers passing positions below getCount.
            return products.get(position);
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TransactionItemData.TransactionItemProduct product = getProduct(position);
            // Recycled rows keep their old views, so each optional row below is set both visible
            // and gone to clear stale content.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.playe_transation_details_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tvName)).setText(product.sName);
            ((TextView) convertView.findViewById(R.id.tvPrice)).setText(String.format("%s%.02f", item.currency_symbol, product.dPrice));
            ((TextView) convertView.findViewById(R.id.tvCount)).setText(product.iCount + "");
            LinearLayout llCDKey = (LinearLayout) convertView.findViewById(R.id.llCDKey);
            TextView tvCDKey = (TextView) convertView.findViewById(R.id.tvCDKey);
            if (product.sCDKey != null && product.sCDKey.length() > 0) {
                llCDKey.setVisibility(View.VISIBLE);
                tvCDKey.setText(product.sCDKey);
            } else {
                llCDKey.setVisibility(View.GONE);
            }
            LinearLayout llSKU = (LinearLayout) convertView.findViewById(R.id.llSKU);
            TextView tvSKU = (TextView) convertView.findViewById(R.id.tvSKUCode);
            if (product.SKU != null && product.SKU.length() > 0) {
                llSKU.setVisibility(View.VISIBLE);
                tvSKU.setText(product.SKU);
            } else {
                llSKU.setVisibility(View.GONE);
            }
            TextView tvItemStatus = (TextView) convertView.findViewById(R.id.tvItemStatus);

            // The item counts as shipped only when the shipped quantity equals the ordered count:
            // count 2 with 1 shipped still shows "Ordered".
            if(product.ShippingQuantity== product.iCount) {
                tvItemStatus.setText("Shipped");
                tvItemStatus.setTextColor(TransactionsActivity.getStatusColor(TransactionDetailsActivity.this, "SHIPPED"));
            }else{
                tvItemStatus.setText("Ordered");
                tvItemStatus.setTextColor(TransactionsActivity.getStatusColor(TransactionDetailsActivity.this, "ORDERED"));
            }
            return convertView;
        }
    }

    /**
     * Both the back-styled menu button and the title text route to onClick, where each closes the
     * screen.
     */
    private void setupTitleBar(int rid) {
        ImageView menuButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        menuButton.setBackgroundResource(R.drawable.hbtn_back);
        menuButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_bar_name);
        setTitleRes(rid);
        title.setOnClickListener(this);
    }

    @Override
    public boolean msgCallback(int fromProc, int arg, Object msg) {
        super.msgCallback(fromProc, arg, msg);
        switch (fromProc) {
            case 108:
                if (gcBar != null) {
                    gcBar.refresh(this);
                }
                break;
                
            case 603:
				loadBarcode(barcodeImage);
            	break;

            default:
                break;
        }
        // Returns false for every code, including those handled here.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Both title-bar ids close the screen.
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;
            case R.id.title_bar_name:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (item != null) {
            TransactionItemProduct newProduct = item.products.get(position);
        }
    }
}
