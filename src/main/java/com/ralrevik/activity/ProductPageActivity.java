/*
 * Shows one product's page, built from the detail object that `PlayeApp.instance.productDetail`
 * holds when the activity is created. `bindProduct` fills the page: title, name, promo, stock
 * status and colour, main thumbnail, hot tag, price bar, platform selector and a media gallery of
 * videos followed by images. `checkDigitalStock` then asks the stock API for a unit count, which
 * can override the status and buy button for virtual products. Image caching, wishlist and
 * platform requests go through `playeService`; while that is null, each request re-posts itself on
 * `uiHandler` after a delay. Results come back through `msgCallback` by numeric code and either
 * rebind the page, refresh an image or update the wishlist state.
 */
package com.ralrevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.CustomScrollView;
import com.ralrevik.customview.HalfWidthImage;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.MediaGalleryView;
import com.ralrevik.customview.PickerDialog;
import com.ralrevik.customview.PickerView;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.customview.PriceBarView;
import com.ralrevik.customview.ProductDescriptionView;
import com.ralrevik.customview.recycleCbImageView;
import com.ralrevik.data.ImageData;
import com.ralrevik.data.MapData;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.VideoData;
import com.ralrevik.data.WishlistData;
import com.ralrevik.digital.GetDPStockRP;
import com.ralrevik.digital.GetDPStockRQ;
import com.ralrevik.playe.ApiClient;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.user.UserProfile2;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.elvalia.mechat.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the product in two fields, `detailData` and its `productDetail` as `productData`, and
 * keeps them in step. Views are looked up once in `onCreate`; `bindProduct` may run again to
 * refill them.
 */
public class ProductPageActivity extends BaseFrameActivity implements View.OnClickListener {
    public Context appContext;

    /**
     * Built in code with this activity as context, not found in the layout; `bindProduct` drives
     * its price display.
     */
    PriceBarView productDetailView;
    ProductDescriptionView productInfoView;
    /**
     * Starts with no items; `buildMediaList` supplies them through `setItems`, and
     * `mediaClickListener` receives taps and bind requests.
     */
    MediaGalleryView mediaAdapter;

    private ImageView mainImage;
    private ImageView hotImage;
    private ImageView currencyImage;
    private Button buyButton;
    private Button wishlistButton;

    private TextView statusText;
    private TextView nameText;
    private TextView promoText;

    /**
     * Replaced only by `msgCallback` codes 501 and 1704, and only when the new detail carries a
     * product, so `productData` always equals `detailData.productDetail`.
     */
    private ProductDetailData detailData;
    private ProductData productData;
    private ViewPager imagePager;
    private ImageView backButton;
    PopupDialog addToCartDialog;
    private PickerDialog platformPicker;
    private TextView platformSelector;
    private TextView platformText;
    /**
     * Set by the picker's item listener and kept between openings of the picker; read when the
     * picker is confirmed.
     */
    private MapData selectedPlatform;
    /**
     * Page index applied to `imagePager` when the handler receives message 0.
     */
    private int pendingPage = 0;
    /**
     * Null until `buildMediaList` runs, then rebuilt on every bind with all videos first and all
     * images after; the gallery click handler depends on that order to map a position to an image
     * index.
     */
    private ArrayList<Object> mediaList = null;


    /**
     * Message codes: 1 retries an image download, 2 and 3 retry wishlist requests, and 4 retries a
     * platform selection. These are posted by the matching methods when `playeService` is null, so
     * each forms a polling loop that runs until the service exists.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    imagePager.setCurrentItem(pendingPage);
                    break;
                case 1:
                    dispatchImageLoad((MediaData) msg.obj);
                    break;
                case 2:
                    Integer tid = (Integer) msg.obj;
                    requestAddToWishlist(tid);
                    break;
                case 3:
                    Integer pid = (Integer) msg.obj;
                    requestRemoveFromWishlist(pid);
                    break;
                case 4:
                    String platform = (String) msg.obj;
                    sendPlatformSelection(platform);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Dropping every pending message ends any retry loop, so no delayed request fires after
        // the activity is gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detailData = PlayeApp.instance.productDetail;
        // `productData` is still null on a fresh create, so the result turns on `detailData`.
        // Without a stored detail, the activity finishes, and the return keeps the rest of setup
        // from running against null data.
        if (detailData != null && productData == null) {
            productData = detailData.productDetail;
            AnalyticsTracker.trackProductView(detailData);
        } else {
            finish();
            return;
        }

        // The custom title feature has to be requested before initDrawers adds content.
        // setFeatureInt can only follow once the feature is active.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initDrawers(R.layout.playe_productpage_game);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);

        CustomScrollView scroll = (CustomScrollView) findViewById(R.id.customScroll);

        appContext = getApplicationContext();

        productDetailView = new PriceBarView(ProductPageActivity.this);
        productInfoView = new ProductDescriptionView(ProductPageActivity.this);

        // Items are passed in later because the media list can only be built after the views exist
        // and `bindProduct` runs.
        mediaAdapter = new MediaGalleryView(this, null, mediaClickListener);

        buyButton = (Button) findViewById(R.id.buy_it);
        buyButton.setOnClickListener(this);

        wishlistButton = (Button) findViewById(R.id.wishlist);
        wishlistButton.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        backButton.setBackgroundResource(R.drawable.btn_back);
        backButton.setOnClickListener(this);

        FrameLayout flTitle = (FrameLayout) findViewById(R.id.flTitle);
        flTitle.setOnClickListener(this);

        platformSelector = (TextView) findViewById(R.id.tvSelectPlatform);
        platformText = (TextView) findViewById(R.id.tvPlatform);
        platformSelector.setOnClickListener(this);

        hotImage = (ImageView) findViewById(R.id.imgvHot);
        currencyImage = (ImageView) findViewById(R.id.imgvCurrency);
        statusText = (TextView) findViewById(R.id.tvStatus);
        nameText = (TextView) findViewById(R.id.tvName);
        promoText = (TextView) findViewById(R.id.product_alailable);

        // Binding comes before the stock request, so the asynchronous stock reply can overwrite
        // the status text and buy button that `bindProduct` has set.
        bindProduct();
        checkDigitalStock();
    }
    /**
     * Posts the product SKU and a fixed merchant number to the stock API. On Android, Retrofit
     * runs the callback on the main thread, which is why the views are changed directly inside it.
     */
    public void checkDigitalStock() {
        Call<GetDPStockRP> rpcall = ApiClient.getInstance().digitalApi.postRawJson(new GetDPStockRQ(detailData.productDetail.sku, 36683));
        PlayeUtils.debugLog("---Request---");
        PlayeUtils.debugLog("Url : /api/Warehouses/GetStockCount");
        PlayeUtils.debugLog("SKU : " + detailData.productDetail.sku);
        PlayeUtils.debugLog("Merchant ID : " + 36683);

        rpcall.enqueue(new Callback<GetDPStockRP>() {
            @Override
            public void onResponse(Call<GetDPStockRP> call, Response<GetDPStockRP> response) {
                int statusCode = response.code();

                PlayeUtils.debugLog("---Respond---");
                PlayeUtils.debugLog("Url : /api/Warehouses/GetStockCount");
                PlayeUtils.debugLog("Code : " + statusCode);

                GetDPStockRP rp = response.body();

                // Only a 200 reply is acted on; other codes and failures leave the status that
                // `bindProduct` chose.
                if (statusCode == 200) {
                    PlayeUtils.debugLog("Stock Units : " + rp.getStocktUnits());
                    PlayeUtils.debugLog("Message : " + rp.getControlMessage());
                    PlayeUtils.debugLog("Status : " + rp.getControlStatus());

                   int stocktUnits = rp.getStocktUnits();

                    // The unit count is stored for every product type, while the view changes
                    // below apply only to virtual products.
                    detailData.iMaxNum = stocktUnits;
                    // Example: a virtual product with 3 units shows In Stock and the buy button,
                    // even if its stored status had hidden it. With 0 units, the status changes
                    // only when `stock_status` already equals the out-of-stock or upcoming string;
                    // any other status, such as pre-order, leaves the views unchanged.
                    if (detailData.productDetail.type_id.equals("virtual") && stocktUnits >= 1) {

                        statusText.setText(getResources().getString(R.string.STR_IN_STOCK));
                        statusText.setTextColor(getStatusColor(ProductPageActivity.this, getResources().getString(R.string.STR_IN_STOCK)));
                        buyButton.setVisibility(View.VISIBLE);
                    } else if (detailData.productDetail.type_id.equals("virtual") && stocktUnits < 1 && getResources().getString(R.string.STR_OUT_OF_STOCK).equals(detailData.productDetail.stock_status)) {

                        statusText.setText(getResources().getString(R.string.STR_OUT_OF_STOCK));
                        statusText.setTextColor(getStatusColor(ProductPageActivity.this, getResources().getString(R.string.STR_OUT_OF_STOCK)));
                        buyButton.setVisibility(View.GONE);
                    } else if (detailData.productDetail.type_id.equals("virtual") && stocktUnits < 1 && getResources().getString(R.string.STR_UPCOMING).equals(detailData.productDetail.stock_status)) {

                        statusText.setText(getResources().getString(R.string.STR_UPCOMING));
                        statusText.setTextColor(getStatusColor(ProductPageActivity.this, getResources().getString(R.string.STR_UPCOMING)));
                        buyButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetDPStockRP> call, Throwable throwable) {
            }
        });
    }

    /**
     * Each loop sits in its own try, so a missing videos array does not stop the images from being
     * added. An exception partway through a loop keeps the items added before it.
     */
    private void buildMediaList() {
        mediaList = new ArrayList<Object>();

        if (detailData != null) {
            try {
                int count = productData.videos.length;
                for (int i = 0; i < count; i++) {
                    VideoData video = productData.videos[i];
                    MediaData media = new MediaData();

                    media.product_id = productData.entity_id;
                    media.isVideo = true;
                    media.videoData = video;

                    // Becomes the bitmap cache key; for example, product 12 with video 5 gives
                    // "12video5". Images use their file name instead.
                    media.img_name = media.product_id + "video" + media.videoData.id;
                    media.img_path = media.videoData.img_path;
                    media.img_url = media.videoData.thumbnail_image;

                    mediaList.add(media);
                }
            } catch (Exception e) {

            }

            try {
                int count = productData.media_gallery.images.length;
                for (int i = 0; i < count; i++) {
                    ImageData img = productData.media_gallery.images[i];
                    MediaData media = new MediaData();

                    media.product_id = productData.entity_id;
                    media.isVideo = false;
                    media.imageData = img;

                    media.img_name = CommonUtils.getFileName(media.imageData.file);
                    media.img_path = media.imageData.img_path;
                    media.img_url = media.imageData.file;

                    mediaList.add(media);
                }
            } catch (Exception e) {

            }
            // Runs only when `detailData` is set; otherwise the list stays empty and the gallery
            // keeps its old items.
            mediaAdapter.setItems(mediaList);
        }
    }
    /**
     * Decides between video and image from the tapped view's tag, not from `pos`; `pos` is used
     * only to find the image index.
     */
    private MediaGalleryView.MediaGalleryListener mediaClickListener = new MediaGalleryView.MediaGalleryListener() {

        @Override
        public void onItemSelected(View v, int pos) {
            MediaData media = (MediaData) v.getTag();
            if (media != null) {
                if (media.isVideo && media.videoData != null
                        && media.videoData.youtube_key != null
                        && media.videoData.youtube_key.length() != 0) {
                    // Builds a YouTube player intent that starts at 0 ms with autoplay on and
                    // lightbox mode off. If no installed app can resolve it, the YouTube
                    // service-missing dialog is shown with request code 2.
                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(ProductPageActivity.this,
                            "YOUR_YOUTUBE_API_KEY", media.videoData.youtube_key, 0, true, false);
                    if (intent == null) {
                        return;
                    }
                    if (canHandleIntent(intent)) {
                        startActivityForResult(intent, 1);
                    } else {
                        YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(ProductPageActivity.this, 2).show();
                    }

                } else {
                    // Videos with no YouTube key also fall into this branch.
                    ArrayList<Object> imageList = new ArrayList<>();

                    // Position among the images only, skipping videos
                    int index = 0;
                    // Example: for [video, video, image, image] with `pos` 3, the loop counts only
                    // images and gives `realIndex` 1. When `pos` points at a video, no image
                    // matches and `realIndex` keeps the raw `pos`.
                    int realIndex = pos;
                    for (int i = 0; i < mediaList.size(); ++i) {
                        MediaData current = (MediaData) mediaList.get(i);
                        if (!current.isVideo) {
                            if (i == pos) {
                                realIndex = index;
                            }
                            imageList.add(current);
                            index++;
                        }
                    }

                    // The image list goes to the next activity through the app object, and the
                    // intent carries only the start index under "item".
                    PlayeApp.instance.pendingObjects = imageList;

                    Intent intent = new Intent(ProductPageActivity.this, ProductDetailPageActivity.class);
                    intent.putExtra("item", realIndex);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onImageBound(recycleCbImageView img) {
            // The gallery calls this for each view it binds, so gallery images load through the
            // same cache and download path as the main image.
            loadImage(img);
        }

    };
    /**
     * Loads the image described by the view's `MediaData` tag. If the file at `img_path` exists,
     * it first checks the memory cache under `img_name`, then decodes the file scaled to 320 by
     * 320 and caches the result. If no bitmap comes out of either, it asks for a download, whose
     * result returns through `msgCallback` 502 or 504.
     */
    private void loadImage(ImageView img) {

        if (img != null) {
            MediaData media = (MediaData) img.getTag();
            if (media != null && media.img_url != null && media.img_path != null) {

                Bitmap bitmap = null;
                String name = media.img_name;
                ExternalStorageFile file = new ExternalStorageFile(media.img_path, true);

                if (file.exists()) {
                    bitmap = getCachedBitmap(name);
                    if (bitmap == null) {
                        try {
                            bitmap = PlayeUtils.decodeScaledBitmap(file, 320, 320);
                            cacheBitmap(name, bitmap);

                        } catch (IOException e) {
                            e.printStackTrace();
                            String error = e.getMessage();
                            // An "EIO" read error deletes the file, so the next load downloads it
                            // again instead of failing on the same file.
                            if (error != null && error.equals("EIO")) {
                                file.delete();
                            }
                        }
                    }

                    if (bitmap != null) {
                        img.setImageBitmap(bitmap);
                        return;
                    }
                }


                // Keeps this exact `MediaData` object on the view; `updateMainImage` later matches
                // the download result to the view by object identity.
                img.setTag(media);
                dispatchImageLoad(media);

            } else if (img instanceof LoadingImage) {
                ((LoadingImage) img).setLoading(true);
            }
        }
    }

    /**
     * Hot tag media goes to `cacheOtherMedia`, which matches the ".other" folder used in
     * `setHotTagImage`; all other media goes to `cacheProductMedia`. Without the service, the
     * request is retried every 200 ms via message 1.
     */
    private void dispatchImageLoad(MediaData media) {
        if (playeService != null) {
            if (hotImage != null && hotImage.getTag() == media) {
                playeService.cacheOtherMedia(media);
            } else {
                playeService.cacheProductMedia(media);
            }
        } else {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = media;
            uiHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Uses the first non-null of thumbnail, small image and full image. When all three are null,
     * it returns before setting a tag, so the view keeps its previous image. Each call makes a new
     * `MediaData`, so identity matching only recognises the latest request.
     */
    private void setThumbnail(ImageView img) {

        MediaData media = new MediaData();
        media.isVideo = false;
        if (productData.thumbnail != null) {
            media.img_name = CommonUtils.getFileName(productData.thumbnail);
            media.img_path = productData.thumbnail_path;
            media.img_url = productData.thumbnail;
        } else if (productData.small_image != null) {
            media.img_name = CommonUtils.getFileName(productData.small_image);
            media.img_path = productData.small_image_path;
            media.img_url = productData.small_image;
        } else if (productData.image != null) {
            media.img_name = CommonUtils.getFileName(productData.image);
            media.img_path = productData.image_path;
            media.img_url = productData.image;
        } else {
            return;
        }

        img.setTag(media);
        loadImage(img);
    }

    private void setHotTagImage(ImageView img) {

        MediaData media = new MediaData();
        media.isVideo = false;
        if (productData.hot_tag != null) {
            media.img_name = CommonUtils.getFileName(productData.hot_tag);
            // The cache path is derived from the file name under the app directory's ".other"
            // folder, not taken from the product data.
            media.img_path = PlayeDirectory.ensurePlayeDir() + "/.other/" + media.img_name;
            media.img_url = productData.hot_tag;
        }

        img.setTag(media);
        loadImage(img);
    }

    /**
     * Handles a finished download. The result counts as the main image when it is the main image's
     * own tag or has the same `img_url`; otherwise it counts as the hot tag image when it is that
     * view's tag. On a match, the stale cached bitmap is dropped and the view reloads from disk.
     * It returns false when neither view matches, so the caller can refresh the gallery.
     */
    private boolean updateMainImage(Object data) {

        boolean bUpdated = false;

        if (this.mainImage.getTag() == data) {

            removeCached(((MediaData) data).img_name);
            setThumbnail(this.mainImage);
            bUpdated = true;

        } else if (data instanceof MediaData && mainImage.getTag() instanceof MediaData) {
            MediaData newMedia = (MediaData) data;
            MediaData oldData = (MediaData) mainImage.getTag();
            if (newMedia.img_url.equals(oldData.img_url)) {
                removeCached(((MediaData) data).img_name);
                setThumbnail(this.mainImage);
                bUpdated = true;
            }

        }

        if (!bUpdated && hotImage != null && hotImage.getTag() == data) {

            removeCached(((MediaData) data).img_name);
            setHotTagImage(this.hotImage);
            bUpdated = true;
        }

        return bUpdated;
    }
    /**
     * Called from `onCreate` and again after a product reload in `msgCallback`, so every step here
     * sets both states of each view rather than assuming fresh defaults.
     */
    private void bindProduct() {
        buildMediaList();

        this.setTitle(productData.name);
        setThumbnailIcon();

        if (productData.promo_text == null || productData.promo_text.length() == 0) {
            // INVISIBLE, not GONE, keeps the promo's space in the layout when there is no text.
            promoText.setVisibility(View.INVISIBLE);
        } else {
            promoText.setVisibility(View.VISIBLE);
        }
        promoText.setText(productData.promo_text);
        promoText.setWidth(HalfWidthImage.getHalfScreenWidth(this));
        nameText.setText(productData.name);

        String status = productData.stock_status;
        statusText.setText(status);
        statusText.setTextColor(getStatusColor(this, status));

        // `mainImage` is assigned only here; `onResume` checks it for null because it is unset
        // when the activity finishes early in `onCreate`.
        mainImage = (ImageView) findViewById(R.id.product_main_img);
        setThumbnail(mainImage);

        // This check compares against fixed English words, ignoring case, while the colour uses
        // string resources. The buy button's visibility and the status colour can therefore
        // disagree when the resources hold other text.
        if (isUnavailable(this, productData.stock_status)) {
            buyButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }

        platformText.setText(productData.getPlatformEx());

        if (productData.hasPlatForms()) {
            platformSelector.setVisibility(View.VISIBLE);
            platformSelector.setText(productData.getPlatform());
        } else {
            platformSelector.setVisibility(View.GONE);
        }

        if (productData.hot_tag == null) {
            hotImage.setVisibility(View.GONE);
        } else {
            hotImage.setVisibility(View.VISIBLE);
            setHotTagImage(hotImage);
        }

        productInfoView.bind(productData);
        productDetailView.showPrice(detailData);
        // A null, upcoming or event status clears the price strings just set by `showPrice` and
        // hides the currency icon. A null status still leaves the buy button visible, because
        // `isUnavailable` returns false for null.
        if (status == null
                || status.equals(getResources().getString(R.string.STR_UPCOMING))
                || status.equals(getResources().getString(R.string.STR_EVENT))) {
            productDetailView.showPriceStrings(null, null);
            currencyImage.setVisibility(View.GONE);
        }

    }
    @Override
    protected void onResume() {
        // Sets the page type to 11 before the base class resumes.
        this.setPageType(11);
        if (mainImage != null) {
            // Bitmaps cleared in `onStop` are reloaded here from the memory cache, from disk, or
            // by a new download.
            setThumbnail(mainImage);
        }
        if (mediaAdapter != null) {
            mediaAdapter.refresh();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Frees cached bitmaps whenever the page is hidden; `onResume` reloads what it needs.
        clearCache();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;
            case R.id.flTitle:
                Intent intent = new Intent(this, MainPageActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing main page, closing the
                // activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                break;
            case R.id.tvSelectPlatform:
                showPlatformPicker();
                break;
            case R.id.buy_it:
                // An item already in the cart needs confirmation first. Both paths apply the same
                // rewrite before `addToCart`: points "0" become "-1" and currency "SG" becomes
                // "SGD". A change to one path needs the same change in `showAddToCartDialog`.
                if (this.isInCart(detailData)) {
                    showAddToCartDialog();
                } else {
                    if (detailData.productDetail != null
                            && detailData.productDetail.points != null
                            && detailData.productDetail.points.equals("0")) {
                        detailData.productDetail.points = "-1";
                    }
                    if (detailData.currency_code != null
                            && detailData.currency_code.equals("SG")) {
                        detailData.currency_code = "SGD";
                    }
                    addToCart(detailData);
                }
                break;
            case R.id.wishlist:
                UserProfile2 profile = PlayeApp.instance.getUserProfile();
                // Adding to the wishlist needs a profile whose `points` field equals 1; otherwise
                // the login screen opens.
                if (profile == null || profile.points != 1) {
                    Intent i = new Intent(this, LoginActivity.class);
                    startActivity(i);
                } else {
                    this.toggleWishlist();
                }
                break;
        }
    }
    /**
     * The base class sees every code first; the return value reports whether this activity handled
     * the code. Every handled code except 1702 also closes the loading indicator.
     */
    @Override
    public boolean msgCallback(int what, int result, Object obj) {
        boolean goodMsg = true;
        String msg;
        // Handle activity-specific msg
        super.msgCallback(what, result, obj);

        switch (what) {
            case 1702:
                // Consumed without further handling
                break;
            // 201 and 202 are the wishlist add and remove results. They close the loading shown by
            // toggleWishlist and show the server message on failure.
            case 201:
                PlayeApp.instance.hideLoading();
                if (result == 1) {
                    setInWishlist(true);
                    PlayeApp.instance.showToast(R.string.STR_ADD_WISHLIST_SUCCEE_TIPS);
                } else {
                    msg = (String) obj;
                    PlayeApp.instance.showMessage(msg);
                }
                break;
            case 202:
                PlayeApp.instance.hideLoading();
                if (result == 1) {
                    this.setInWishlist(false);
                    PlayeApp.instance.showToast(R.string.STR_REMOVE_WISHLIST_SUCCEE_TIPS);
                } else {
                    msg = (String) obj;
                    PlayeApp.instance.showMessage(msg);
                }
                break;
            case 501:
            case 1704:
                PlayeApp.instance.hideLoading();
                // When the reply lacks a product, the current data is bound again unchanged.
                if (result == 1) {
                    ProductDetailData detail = (ProductDetailData) obj;
                    if (detail != null && detail.productDetail != null) {
                        detailData = detail;
                        productData = detailData.productDetail;
                    }
                    bindProduct();
                }
                break;
            case 502:
                PlayeApp.instance.hideLoading();
                if (result == 1) {
                    if (obj != null) {
                        // A downloaded image that belongs to neither the main nor the hot tag view
                        // is taken to be a gallery item, and the gallery gets its items again so
                        // it redraws.
                        if (!updateMainImage(obj)) {
                            mediaAdapter.setItems(mediaList);
                        }
                    }
                }
                break;
            case 504:
                PlayeApp.instance.hideLoading();
                if (result == 1) {
                    if (obj != null) {
                        updateMainImage(obj);
                    }
                }
                break;
            default:
                goodMsg = false;
                break;
        }
        return goodMsg;
    }

    /**
     * Updates the product's wishlist flag and the button icon, then mirrors the change into the
     * app-wide wishlist, matching products by `entity_id`. Removal takes out the first match;
     * adding skips a product already listed. `bUpdate` marks the shared list as changed, but an
     * add that finds a duplicate returns before setting it. Nothing happens unless the app still
     * holds a product detail.
     */
    void setInWishlist(boolean add) {
        if (PlayeApp.instance.productDetail != null && productData != null) {
            productData.in_wishlist = add;
            setThumbnailIcon();
            WishlistData wishlist = PlayeApp.instance.wishlist;
            if (wishlist != null) {
                List<ProductData> mainList = wishlist.products;
                if (!add) {
                    for (ProductData p : mainList) {
                        if (p.entity_id == productData.entity_id) {
                            mainList.remove(p);
                            break;
                        }
                    }
                } else {
                    // Already in the list: nothing to update
                    for (ProductData p : mainList) {
                        if (p.entity_id == productData.entity_id) {
                            return;
                        }
                    }
                    mainList.add(productData);
                }
                wishlist.bUpdate = true;
            }
        }
    }

    /**
     * Sets the wishlist button's left icon to the highlighted or the plain drawable, depending on
     * `in_wishlist`.
     */
    void setThumbnailIcon() {
        if (productData != null) {
            Drawable dLeft;
            if (productData.in_wishlist)
                dLeft = getResources().getDrawable(R.drawable.icon_wishlist_h);
            else
                dLeft = getResources().getDrawable(R.drawable.icon_wishlist);


            wishlistButton.setCompoundDrawablesWithIntrinsicBounds(dLeft, null,
                    null, null);
        }
    }

    /**
     * Sends the product id as a string to `getProduct`; its reply arrives as code 201. Without the
     * service, it retries every 500 ms via message 2.
     */
    void requestAddToWishlist(int productId) {
        if (playeService != null) {
            playeService.getProduct(productId + "");
        } else {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = productId;
            uiHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Sends the id to `getProductInfo`; its reply arrives as code 202. Without the service, it
     * retries every 500 ms via message 3.
     */
    void requestRemoveFromWishlist(int productId) {
        if (playeService != null) {
            playeService.getProductInfo(productId + "");
        } else {
            Message msg = new Message();
            msg.what = 3;
            msg.obj = productId;
            uiHandler.sendMessageDelayed(msg, 500);
        }
    }


    /**
     * The loading indicator shown here is closed by `msgCallback` 201 or 202.
     */
    void toggleWishlist() {
        if (productData != null) {
            PlayeApp.instance.showLoading(this);
            if (productData.in_wishlist) {
                this.requestRemoveFromWishlist(productData.entity_id);
            } else {
                this.requestAddToWishlist(productData.entity_id);
            }
        }
    }

    /**
     * Example: "out of stock", "UPCOMING" and "event" return true, while null and any other text
     * return false.
     */
    public static boolean isUnavailable(Activity activity, String status) {
        return status != null
                && (status.equalsIgnoreCase("Out of Stock")
                || status.equalsIgnoreCase("Upcoming") || status
                .equalsIgnoreCase("Event"));
    }

    /**
     * Null, in-stock and unrecognised statuses all keep the in-stock colour. Returns a resolved
     * colour value, not a resource id.
     */
    public static int getStatusColor(Activity activity, String status) {
        int statusColor = R.color.COLOR_STATUS_IN_STOCK;
        if (status != null) {
            if (!status.equalsIgnoreCase(activity.getString(R.string.STR_IN_STOCK))) {
                if (status.equalsIgnoreCase(activity
                        .getString(R.string.STR_OUT_OF_STOCK))) {
                    statusColor = R.color.COLOR_STATUS_OUT_OF_STOCK;
                } else if (status.equalsIgnoreCase(activity
                        .getString(R.string.STR_PRE_ORDER))) {
                    statusColor = R.color.COLOR_STATUS_PRE_ORDER;
                } else if (status.equalsIgnoreCase(activity
                        .getString(R.string.STR_UPCOMING))) {
                    statusColor = R.color.COLOR_STATUS_UPCOMING;
                } else if (status.equalsIgnoreCase(activity
                        .getString(R.string.STR_EVENT))) {
                    statusColor = R.color.COLOR_STATUS_EVENT;
                }
            }
        }

        return activity.getResources().getColor(statusColor);
    }

    /**
     * Created once and reused; only the message is reset before each show. Cancel does nothing,
     * and confirm repeats the rewrite done in `onClick` before adding to the cart.
     */
    private void showAddToCartDialog() {
        if (addToCartDialog == null) {
            addToCartDialog = new PopupDialog(ProductPageActivity.this);
            addToCartDialog.setTitleRes(R.string.STR_ADD_TO_CART);
            addToCartDialog.setButtonLabels(R.string.STR_CONTINUE_CAP, R.string.STR_CANCEL_CAP);
            addToCartDialog.setCanceledOnTouchOutside(false);
            addToCartDialog.setConfirmListener(new PopupDialog.ConfirmListener() {
                @Override
                public boolean onConfirm(boolean ok) {

                    if (ok) {
                        if (detailData.productDetail != null
                                && detailData.productDetail.points != null
                                && detailData.productDetail.points.equals("0")) {
                            detailData.productDetail.points = "-1";
                        }
                        if (detailData != null
                                && detailData.currency_code != null
                                && detailData.currency_code.equals("SG")) {
                            detailData.currency_code = "SGD";
                        }
                        addToCart(detailData);
                    }
                    return true;
                }

            });
        }

        addToCartDialog.setMessageRes(R.string.STR_ITEM_EXIST_IN_CART);
        addToCartDialog.show();

    }

    /**
     * Lists the names from `Platform_old` and preselects the last option whose name starts the
     * current platform text, or 0 when none does. Example: text "PS4 Digital" with options "PC"
     * and "PS4" selects index 1.
     */
    private void showPlatformPicker() {
        String from = this.platformText.getText().toString();
        List<String> names = new ArrayList<String>();
        ArrayList<MapData> set = productData.options.Platform_old;
        int index = 0;
        for (int i = 0; i < set.size(); ++i) {
            MapData option = set.get(i);
            names.add(option.name);
            if (from.startsWith(option.name)) {
                index = i;
            }
        }

        if (platformPicker == null) {
            platformPicker = new PickerDialog(this);
            platformPicker.setPickerRange(
                    getResources().getColor(R.color.COLOR_NORMAL_TEXT),
                    getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
            platformPicker.setOnPickerSelectListener(
                    new PickerView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(int index, String name, Object arg) {
                            ArrayList<MapData> set = productData.options.Platform_old;
                            selectedPlatform = set.get(index);
                        }

                    }, null);

            platformPicker.setListener(new PickerDialog.PickerActionListener() {
                @Override
                public void onPickerAction(boolean ok) {
                    // The request is sent only when the chosen name differs from the product's
                    // current platform, so re-picking the current one does nothing.
                    if (ok && selectedPlatform != null) {
                        String str = productData.getPlatform();
                        if (str == null || !str.contentEquals(selectedPlatform.name)) {
                            PlayeApp.instance.showLoading(ProductPageActivity.this);
                            sendPlatformSelection(selectedPlatform.value);
                        }
                    }
                }

            });
            platformPicker.setTitleRes(R.string.STR_PLATFORM);
        }
        platformPicker.setPickerData(names);
        platformPicker.setSelectedIndex(index);
        platformPicker.show();
    }

    /**
     * Requests options for this product with the chosen platform value. Without the service, any
     * earlier queued selection is removed first, so only the latest choice is retried after 500
     * ms.
     */
    void sendPlatformSelection(String platform) {
        if (playeService != null) {
            playeService.getProductOptions(productData.entity_id + "", platform, null);
        } else {
            uiHandler.removeMessages(4);
            Message msg = new Message();
            msg.what = 4;
            msg.obj = platform;
            uiHandler.sendMessageDelayed(msg, 500);
        }
    }

    private boolean canHandleIntent(Intent intent) {
        PackageManager packageManager =
                getPackageManager();
        // A non-empty match list means at least one installed activity can handle the intent.
        List<ResolveInfo> matches = packageManager.queryIntentActivities(intent, 0);
        return matches != null && !matches.isEmpty();
    }

}
