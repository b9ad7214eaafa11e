/*
 * Shows the user's product collection in a pull-to-refresh grid under a profile header, with a
 * sort menu, thumbnails and a digital-code dialog. Every product search goes through
 * requestHandler message 3, which retries every 200 ms until playeService is connected and then
 * sends the current queryParams. Results come back through msgCallback command 303 and are drawn
 * by showProducts from PlayeApp.instance.collection. The grid adapter asks itemCallback for
 * thumbnails, which are decoded from files on disk or requested from the service when missing. A
 * delayed message 2 stops the pull spinner if no result arrives.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.OneThirdWidthImage;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.customview.SortMenu;
import com.ralrevik.data.CollectionData;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.model.ProductRow;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.scan.ImageScanActivity;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.user.UserProfile2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectionPageActivity extends BaseFrameActivity implements OnClickListener
{
	private ImageView backButton, profileImage,qrCodeButton;
	private RelativeLayout profileMessage;
	private TextView profileContent,profileName;
	private PullToRefreshGridView collectionGrid;
	/**
	 * Its tags fill the digital-code list when command 1600 succeeds; with no item the list is
	 * shown empty.
	 */
	private ProductGridAdapter.Product2 currentItem;
	ProductGridAdapter productAdapter;
	/**
	 * Still null when initGrid builds the adapter, because showProducts assigns it only after the
	 * first search result.
	 */
	List<ProductGridAdapter.Product2> items;
	/**
	 * Message 3 reads this field when it runs, not when it is posted, so it sends whichever
	 * parameters were set last.
	 */
	private ProductParam queryParams;
	SortMenu sortDialog;
	
	private Boolean refreshing=false;
	int pageOffset = 0;
	
	/**
	 * Sent as sSortFilter; null means no sort key.
	 */
	private String sortFilter = null; //name, release_at, created_at, platform
	/**
	 * Only the release-date sort sets 1.
	 */
	private int sortOrder = 0;//0: default, 1: release_at
	private final int modeNone=0;
	private final int modeFirstPage=1;
	private final int modeNextPage=2;
	private final int modeSort=3;
	private final int modeRefresh=4;
	long lastRefreshTime=0;
	final long timeoutMillis=5000;
	
	private final int initialOffset=0;
	
	private PopupDialog digitalCodeDialog;
	private CalleLin.DigitalCodeAdapter optionAdapter;
	
	/**
	 * Set to 1 by any sort choice and back to 0 only by the pull handled in a; while 1,
	 * showProducts rebinds the adapter.
	 */
	private int sortMode=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_collection);
		
		// Hidden again in msgCallback when command 303 arrives.
		PlayeApp.instance.showLoading(this);
		setupSortMenu();
		// The request is only posted with a 200 ms delay, so the grid and header built below exist
		// before it runs.
		requestFirstPage();
		
		bindProfileHeader();
		initGrid();
		LinearLayout llScanNow=(LinearLayout) findViewById(R.id.llScanNow);
		llScanNow.setVisibility(View.GONE);
		AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Collection);
	}
	
	private void initGrid() {
		// Get GridView object from xml
		collectionGrid = (PullToRefreshGridView) findViewById(R.id.collection_gridview);
		
		// Assign adapter to GridView
		productAdapter = new ProductGridAdapter(this,items,itemCallback);
		collectionGrid.setAdapter(productAdapter);
		// BOTH enables pulls from both ends; both callbacks below load the next page from the
		// stored total.
		collectionGrid.setMode(PullToRefreshBase.Mode.BOTH);
		collectionGrid.setClickable(false);
		collectionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
			}

		});
		// Replaces the empty listener set just above, so item taps go to the adapter.
		collectionGrid.setOnItemClickListener(productAdapter);
		collectionGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){

			@Override
			public void a(PullToRefreshBase<GridView> refreshView) {
				lastRefreshTime=SystemClock.currentThreadTimeMillis();
				requestHandler.removeMessages(2);
				// Any pending message 2 is dropped and a new one is scheduled 10 s later. That way
				// finishRefresh still runs if no result arrives.
				requestHandler.sendEmptyMessageDelayed(2, 10000);
				// A pull through a clears the sort rebind flag; b keeps it, so rows after a sort
				// keep being rebound.
				sortMode=0;
				loadMoreProducts();
			}

			@Override
			public void b(PullToRefreshBase<GridView> refreshView) {
				lastRefreshTime=SystemClock.currentThreadTimeMillis();
				requestHandler.removeMessages(2);
				requestHandler.sendEmptyMessageDelayed(2, 10000);
				loadMoreProducts();
			}
			
		});
		
	}
	/**
	 * Also drops the pending timeout, and completes the refresh only if the grid is still showing
	 * a pull spinner.
	 */
	private void finishRefresh() {
		requestHandler.removeMessages(2);
		if(collectionGrid!=null && collectionGrid.isRefreshing() ){
			collectionGrid.onRefreshComplete();
		}
	}
	
	@Override
	protected void onResume() {
		setPageType(26);
		if (productAdapter != null) {
			productAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Drops pending search retries (3), media retries (4) and the refresh timeout so none runs
		// after the activity is gone.
		requestHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Runs in onCreate and again on command 108, so the header picks up a profile that arrives
	 * later.
	 */
	private void bindProfileHeader() {
		profileMessage=(RelativeLayout) findViewById(R.id.profile_message);
		profileMessage.setVisibility(View.VISIBLE);
		setTitleRes(R.string.STR_COLLECTION);
		
		backButton=(ImageView) findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);
		
		qrCodeButton=(ImageView) findViewById(R.id.QR_Code);
		qrCodeButton.setOnClickListener(this);
		
		profileImage =(ImageView) findViewById(R.id.profile_img);
		profileImage.setOnClickListener(this);
		
		profileContent=(TextView) findViewById(R.id.profile_content);
		profileName=(TextView) findViewById(R.id.profile_name);
		UserProfile2 profile=PlayeApp.instance.getProfile();
		if(profile!=null){
			profileName.setText(profile.getFullName());
			Bitmap avatar = profile.getAvatar(this);
			if (avatar != null) {
				profileImage.setImageBitmap(avatar);
			} else {
				// With no stored avatar, a default image is shown and the broadcast asks for the
				// avatar to be downloaded.
				profileImage.setImageResource(profile.getDefaultAvatarResId());
				Intent intent = new Intent("com.ralrevik.playe.download.avatar");
				sendBroadcast(intent);
			}
		}
	}
	
	Handler requestHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
			case 2:
				finishRefresh();
				break;
			case 3:
				if( CollectionPageActivity.this.playeService != null ) {
					// The full-screen indicator is skipped while the pull spinner already shows
					// progress.
					if(collectionGrid==null || !collectionGrid.isRefreshing() ){
						PlayeApp.instance.showLoading(CollectionPageActivity.this);
					}
					CollectionPageActivity.this.playeService.searchProducts(queryParams);
				}
				else{
					// Polls every 200 ms until the service connects; onDestroy removes the pending
					// retry.
					CollectionPageActivity.this.requestHandler.sendEmptyMessageDelayed(3, 200);
				}
				break;
			case 4:
				if( CollectionPageActivity.this.playeService != null ) {
					playeService.cacheProductMedia((MediaData)msg.obj);
				}else{
					// A copy is posted because the handler recycles the message it was given once
					// handleMessage returns.
					sendMessageDelayed(Message.obtain(msg), 200);
				}
				break;
			}
		}
		
	};
	
	/**
	 * The menu offers four options; the listener also handles ENUM_SORT_CLEAR, which resets to no
	 * filter. Each choice starts again from the first page.
	 */
	void setupSortMenu(){
		List<SortMenu.SortOption> list=new ArrayList<SortMenu.SortOption>();
		list.add(SortMenu.SortOption.ENUM_SORT_A_TO_Z);
		list.add(SortMenu.SortOption.ENUM_SORT_RELEASE_DATE);
		list.add(SortMenu.SortOption.ENUM_SORT_DATE_OF_PURCHASE);
		list.add(SortMenu.SortOption.ENUM_SORT_PLATFORM);
		sortDialog=new SortMenu(this,list);
		sortDialog.setSelectListener(new com.ralrevik.customview.SortMenu.OnSortSelectedListener() {
			@Override
			public void onSortSelected(SortMenu.SortOption item) {
				if(item!=null){
					sortMode=1;
					switch(item){
					case ENUM_SORT_CLEAR:
						sortFilter=null;
						sortOrder=0;
						requestFirstPage();
						break;
					case ENUM_SORT_A_TO_Z:
						sortFilter="name";
						sortOrder=0;
						requestFirstPage();
						break;
					case ENUM_SORT_RELEASE_DATE:
						sortFilter="release_at";
						sortOrder=1;
						requestFirstPage();
						break;
					case ENUM_SORT_DATE_OF_PURCHASE:
						sortFilter="created_at";
						sortOrder=0;
						requestFirstPage();
						break;
					case ENUM_SORT_PLATFORM:
						sortFilter="platform";
						sortOrder=0;
						requestFirstPage();
						break;
					}
				}				
			}
		});
	}
	
	/**
	 * First page: pullType 1, up to 100 products from offset 0, with the current sort.
	 */
	private void requestFirstPage(){
		queryParams=new ProductParam();
		queryParams.pullType=1;
		queryParams.limit=100;
		queryParams.offset=initialOffset;
		queryParams.sSortFilter=sortFilter;
		queryParams.sort=sortOrder;
		requestHandler.sendEmptyMessageDelayed(3, 200);
	}
	
	/**
	 * Next page: pullType 2, up to 100 products starting at the stored collection's iTotal, so an
	 * iTotal of 100 asks from offset 100. With no stored collection the offset keeps
	 * ProductParam's default.
	 */
	private void loadMoreProducts(){
		queryParams=new ProductParam();
		queryParams.pullType=2;
		queryParams.limit=100;
		if(PlayeApp.instance.collection!=null){
			queryParams.offset=PlayeApp.instance.collection.iTotal;
		}
		queryParams.sSortFilter=sortFilter;
		queryParams.sort=sortOrder;
		requestHandler.sendEmptyMessageDelayed(3, 200);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_bar_menu_btn:
			finish();
			break;
		case R.id.QR_Code:
			startActivity(new Intent(this,ImageScanActivity.class));
			break;
		}
	}
	
	@Override
	public boolean msgCallback(int cmd,int result, Object info){
		super.msgCallback(cmd, result, info);
		switch(cmd){
			case 108:
				PlayeApp.instance.hideLoading();
				bindProfileHeader();
				break;
			case 303:
				PlayeApp.instance.hideLoading();
				if(collectionGrid!=null){
					collectionGrid.onRefreshComplete();
				}
				if(result!=0){
					showProducts(PlayeApp.instance.collection);
				}
				break;
			case 501:
				PlayeApp.instance.hideLoading();
				// Command 501 answers the trackProductView call made by onImageClick; result 1
				// opens the product page.
				if(result==1){
					startActivity(new Intent(this, ProductPageActivity.class));
				}
				break;
			case 502:
				PlayeApp.instance.hideLoading();
				if(productAdapter!=null){
					productAdapter.notifyDataSetChanged();
				}
				break;
			case 1600:
				PlayeApp.instance.hideLoading();
				// Result code 2 makes showDigitalCodeDialog show the code list instead of the
				// password input.
				if(result==1){
					showDigitalCodeDialog(2, currentItem != null ? currentItem.getTags() : null);
				}
				else{
					if( info != null ) {
						String error = info.toString();
						PlayeApp.instance.showToast(error);
					}
				}
		}
		return false;
	}
	
	/**
	 * Builds one ProductRow per stored product, taking the platform from the first platform_old
	 * entry only. The header count uses the singular word only for exactly one item, so 1 gives
	 * item and 0 or 3 give items.
	 */
	private void showProducts(CollectionData data){
		items = new ArrayList<ProductGridAdapter.Product2>();
		if(data!=null && data.products!=null){
			for(int i=0; i < data.products.size(); i++) {
				ProductData product = data.products.get(i);
	    		ProductRow row = new ProductRow();
	    		row.name = product.name;
	    		if(product.platform_old!=null && product.platform_old.size()>0){
	    			row.platform = product.platform_old.get(0).name;
	    		}
	    		row.price = product.final_price;
	    		row.typeId = product.type_id;
	    		row.codes = product.lsCodes;
	    		items.add(row);
			}
		}

		if(items.size()==1){
			profileContent.setText(getResources().getString(R.string.STR_YOUR_LIBRARY)+ " "+items.size()+" "+getResources().getString(R.string.STR_ITEM_LITTLE));
		}else{
			profileContent.setText(getResources().getString(R.string.STR_YOUR_LIBRARY)+ " "+items.size()+" "+getResources().getString(R.string.STR_ITEMS_LITTLE));
		}
		if(collectionGrid==null){
			
		}else {
			productAdapter.setProducts(items);
			// Clearing and resetting the adapter after a sort makes the grid rebuild every cell
			// instead of reusing old ones.
			if(sortMode==1){
				collectionGrid.setAdapter(null);
				collectionGrid.invalidate();
				
				collectionGrid.setAdapter(productAdapter);
			}
			
		}
	}
	
	ProductGridAdapter.ItemImageListener itemCallback=new ProductGridAdapter.ItemImageListener(){

		@Override
		public Bitmap loadImage(View view, int position) {
			Bitmap bmp=null;
			if( PlayeApp.instance.collection != null ) {
				ArrayList<ProductData> products = PlayeApp.instance.collection.products;
				// The position must fall between 0 and size-1; out of range, or with no
				// collection, null is returned and no image is requested.
				if( position >= 0 && products != null && position <= products.size()-1 ) {
					ProductData product = products.get(position);
					bmp = loadProductThumbnail(view,product);
				}
			}
			return bmp;
		}
		
		@Override
		public void onImageClick(View view, int position) {
			// Without a service the tap is ignored; the loading indicator shows only when the
			// service accepts the request.
			if( CollectionPageActivity.this.playeService != null ) {
				queryParams = new ProductParam();
				queryParams.product_id = PlayeApp.instance.collection.products.get(position).entity_id;
				
				if( CollectionPageActivity.this.playeService.trackProductView(queryParams) ) {
					PlayeApp.instance.showLoading(CollectionPageActivity.this);
				}
			}
		}
	};
	
	/**
	 * Reads the MediaData tag of the view. An image file on disk is served from the bitmap cache
	 * by img_name, or else decoded at the OneThirdWidthImage sizes and cached. A missing file
	 * starts a download through the service, or posts message 4 to retry every 200 ms until the
	 * service connects. Returns null whenever no bitmap was decoded.
	 */
	private Bitmap loadThumbnail( ImageView view ) {
		MediaData media = (MediaData)view.getTag();
		Bitmap bmp = null;
		if( media != null ) {
			String image_url = media.img_url;
			String image_path = media.img_path;
			if( image_url != null && image_path != null ) {
				String image_name = media.img_name;
				ExternalStorageFile imgFile = new ExternalStorageFile(image_path,true);
				boolean needDownload = true;
				if( imgFile.exists() ) {
					bmp = null;
					bmp = this.getCachedBitmap(image_name);
					if( bmp == null ) {
						try {
							int initResources = OneThirdWidthImage.initResources(this);
							int calcHeight = OneThirdWidthImage.calcHeight(this);
							bmp = PlayeUtils.decodeScaledBitmap(imgFile, initResources, calcHeight);
							this.cacheBitmap(image_name, bmp);
							needDownload = false;
						} catch (IOException e) {
							e.printStackTrace();
							// A failed decode starts no download; on an EIO error the file is
							// deleted so the next call downloads it again.
							needDownload = false;
							String msg = e.getMessage();
							if( msg != null && msg.equals("EIO") ) {
								imgFile.delete();
							}
						}
					}
					else {
						needDownload = false;
					}
				}
				if( needDownload ) {
					// The loading state marks the cell until the downloaded image is drawn.
					if( view instanceof LoadingImage ) {
						((LoadingImage)view).setLoading(true);
					}
					if( playeService != null ) {
						// The tag is set again before cacheProductMedia, so the view stays linked to this
						// media.
						view.setTag(media);
						playeService.cacheProductMedia(media);
					}
					else{
						Message msg=new Message();
						msg.what=4;
						msg.obj=media;
						requestHandler.sendMessageDelayed(msg, 200);
					}
				}
			}
			else if( view instanceof LoadingImage ) {
				((LoadingImage)view).setLoading(true);
			}
		}
		else if( view instanceof LoadingImage ) {
			((LoadingImage)view).setLoading(true);
		}
		return bmp;
	}
	
	/**
	 * Uses the first non-null image of thumbnail, small_image and image. The cache key joins the
	 * entity id and that field name, so product 42 with a thumbnail gets "42thumbnail". The view
	 * must be an ImageView; with no image the tag is left unchanged and null is returned.
	 */
	private Bitmap loadProductThumbnail( View view, ProductData product ) {
		MediaData media = new MediaData();
		media.isVideo = false;
		media.product_id = product.entity_id;
		if( product.thumbnail != null ) {
			media.img_name = product.entity_id + "thumbnail";
			media.img_path = product.thumbnail_path;
			media.img_url = product.thumbnail;
		}
		else if( product.small_image != null ) {
			media.img_name = product.entity_id + "small_image";
			media.img_path = product.small_image_path;
			media.img_url = product.small_image;
		}
		else if( product.image != null ) {
			media.img_name = product.entity_id + "image";
			media.img_path = product.image_path;
			media.img_url = product.image;
		}
		else {
			return null;
		}
		view.setTag(media);
		return loadThumbnail((ImageView)view);
	}
	
	/**
	 * The dialog is built once and reused; its listener reads the result code at confirm time.
	 * Code 1 asks for a password, and any other code shows the code list.
	 */
	private void showDigitalCodeDialog(int resultCode,ArrayList<String> codes) {
		if( digitalCodeDialog == null ) {
			digitalCodeDialog = new PopupDialog(this);
			digitalCodeDialog.setIconRes(0);
			digitalCodeDialog.setTitleRes(R.string.STR_DIGITAL_CODE);
			digitalCodeDialog.setTitleVisible(true);
			digitalCodeDialog.setConfirmListener(new PopupDialog.ConfirmListener() {

				@Override
				public boolean onConfirm(boolean yes) {
					boolean result = true;
					if (yes) {
						int resultCode = digitalCodeDialog.getResultCode();
						if (resultCode == 1) {
							if (playeService != null) {
								String code = digitalCodeDialog.getInput()
										.toString();
								// An empty entry shows a toast and returns false; otherwise
								// changePassword is sent and the indicator shows if the service
								// accepts it.
								if (code.length() < 1) {
									PlayeApp.instance.showToast(R.string.STR_ENTER_PASSWORD);
									result = false;
								} else {
									if (playeService.changePassword(code)) {
										PlayeApp.instance.showLoading(CollectionPageActivity.this);
									}
								}
							}
						}
					}
					return result;
				}
			});
		}
		digitalCodeDialog.setResultCode(resultCode);
		if (resultCode == 1) {
			digitalCodeDialog.setButtonLabels(R.string.STR_OK, R.string.STR_CANCEL_CAP);
			digitalCodeDialog.setMessageRes(R.string.STR_ENTER_PASSWORD_PROCEED);
			digitalCodeDialog.setInputVisible(true);
		}
		else {
			digitalCodeDialog.setButtonLabels(R.string.STR_OK,-1);
			digitalCodeDialog.setMessageRes(-1);
			digitalCodeDialog.setInputVisible(false);
			
			ListView listView = digitalCodeDialog.getListView();
			listView.setVisibility(View.VISIBLE);
			// A null list is shown as an empty list. The adapter is created once, and later calls
			// only replace its codes.
			if( codes == null ) {
				codes = new ArrayList<String>();
			}
			if( optionAdapter == null ) {
				optionAdapter = new CalleLin.DigitalCodeAdapter(this,codes);
				listView.setAdapter(optionAdapter);
			}
			else {
				optionAdapter.setCodes(codes);
			}
		}
		digitalCodeDialog.show();
	}
}
