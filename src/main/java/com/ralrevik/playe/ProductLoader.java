/*
 * Sends product, popular-list and category requests to two region-dependent hosts, then turns the
 * JSON replies into app state and chat callbacks. Each public request method builds a flat JSON
 * body through buildRequestBody, which adds the stored API credentials. It logs the request with
 * the password masked and enqueues the call. Reply handlers first fill local image paths and
 * list-form copies of map attributes through cacheProductImages or cacheStoreImages. They then
 * store results on PlayeApp.instance and report to the chat callback with a message code (500,
 * 501, 601 or 700) and a 1/0 success flag.
 */
package com.ralrevik.playe;

import android.text.TextUtils;

import com.ralrevik.data.BrowseStoreData;
import com.ralrevik.data.BrowserStoreListData;
import com.ralrevik.data.ImageData;
import com.ralrevik.data.MagentoBaseData;
import com.ralrevik.data.MapData;
import com.ralrevik.data.PopularData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.VideoData;
import com.ralrevik.download.RetrofitFactory;
import com.ralrevik.playe.api.DportalApiInterface;
import com.ralrevik.playe.api.SearchApiInterface;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.storage.PlayeDirectory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.elvalia.mechat.MeChatApp;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no instance fields, so all results are shared through PlayeApp.instance. Two requests of
 * the same kind therefore overwrite each other's stored result in the order their replies arrive.
 */
public final class ProductLoader
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ProductLoader instance = new ProductLoader();
    public static ProductLoader getInstance() { return instance; }
    private ProductLoader() { }

    /**
     * The host is read from the current region on every call, so a region change applies to the
     * next request built, not to calls already enqueued.
     */
    public static String getSearchHost() { return RegionManager.getInstance().getRegion().searchHost; }
    public static String getDportalHost() { return RegionManager.getInstance().getRegion().dportalHost; }

    /**
     * Fetches the popular list from the search host. The reply goes out as message 601 with the
     * list copied into a fresh ArrayList, so the receiver gets an empty list on a non-200 or empty
     * reply and gets null only when the call itself fails. Nothing is stored on PlayeApp.
     */
    public void requestPopularList()
    {
        // An empty map still gets the credential fields added, so the body is never an empty
        // object.
        String json = buildRequestBody(new HashMap<>());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        SearchApiInterface api2 = RetrofitFactory.create(getSearchHost()).create(SearchApiInterface.class);
        Call<MagentoBaseData<List<PopularData>>> call = api2.getPopularList(requestBody);

        PlayeUtils.logError("========= Request ===========");
        PlayeUtils.logError("Url: " + call.request().url());
        PlayeUtils.logError("host: " + call.request().url().host());
        PlayeUtils.logError("Method: " + call.request().method());
        PlayeUtils.logError("Body:\n" + maskPassword(json));
        PlayeUtils.logError("==============================");

        // enqueue returns at once, and results arrive only through the two callback methods below.
        call.enqueue(new Callback<MagentoBaseData<List<PopularData>>>()
        {
            @Override
            public void onResponse(Call<MagentoBaseData<List<PopularData>>> call, Response<MagentoBaseData<List<PopularData>>> response)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("[Debug] " + call.request().url() + " responded");
                PlayeUtils.logError("[Debug] HTTP code: " + response.code());
                PlayeUtils.logError("[Debug] HTTP msg: " + response.message());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));

                MagentoBaseData model = response.body();
                PlayeUtils.debugLog(model);

                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int appPos = PlayeApp.instance.getAppPosition();

                // success stays 0 unless the HTTP code is exactly 200 and the body carries data,
                // so other 2xx codes are reported as failures.
                int success = 0;
                ArrayList<PopularData> list = new ArrayList<>();
                if(response.code() == 200 && model != null && model.data != null)
                {
                    success = 1;
                    // This is an unchecked cast from the raw MagentoBaseData, and it relies on
                    // Retrofit having parsed data as a list of PopularData.
                    list.addAll((List<PopularData>) model.data);
                }

                // Only app position 13 receives popular-list results, and at any other position
                // the reply is logged and dropped.
                if( callback != null && appPos == 13)
                {
                    callback.msgCallback(601, success, list);
                }

            }

            @Override
            public void onFailure(Call<MagentoBaseData<List<PopularData>>> call, Throwable t)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("FAILED: " + call.request().url());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));
                if(t != null)
                    t.printStackTrace();
                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int appPos = PlayeApp.instance.getAppPosition();

                if( callback != null && appPos == 13)
                {
                    callback.msgCallback(601, 0, null);
                }
            }
        });
    }

    /**
     * Fetches one product by id from the dportal host with store_id fixed to "1". A null id
     * returns at once without any callback, so a receiver waiting for message 501 hears nothing in
     * that case.
     */
    public void requestProductDetail(String productId)
    {
        if(productId == null)
            return;

        Map<String, String> map = new HashMap<>();
        // The id is sent as text, like every value that goes through buildRequestBody.
        map.put("product_id", "" + productId);
        map.put("store_id", "1");

        String json = buildRequestBody(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        DportalApiInterface api = RetrofitFactory.create(getDportalHost()).create(DportalApiInterface.class);
        Call<MagentoBaseData<ProductData>> call = api.getProductById(requestBody);

        PlayeUtils.logError("========= Request ===========");
        PlayeUtils.logError("Url: " + call.request().url());
        PlayeUtils.logError("host: " + call.request().url().host());
        PlayeUtils.logError("Method: " + call.request().method());
        PlayeUtils.logError("Body:\n" + maskPassword(json));
        PlayeUtils.logError("==============================");

        call.enqueue(new Callback<MagentoBaseData<ProductData>>()
        {
            @Override
            public void onResponse(Call<MagentoBaseData<ProductData>> call, Response<MagentoBaseData<ProductData>> response)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("[Debug] " + call.request().url() + " responded");
                PlayeUtils.logError("[Debug] HTTP code: " + response.code());
                PlayeUtils.logError("[Debug] HTTP msg: " + response.message());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));

                MagentoBaseData model = response.body();

                // Image paths and list-form attributes are filled in before the success check, so
                // the ProductData handed on already carries them.
                if(model != null && model.data != null)
                {
                    cacheProductImages((ProductData)model.data);
                }

                PlayeUtils.debugLog(model);

                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int appPos = PlayeApp.instance.getAppPosition();

                int success = 0;
                // A fresh ProductDetailData is sent even when the reply is not a success, so
                // receivers get an empty object, not null, unless onFailure runs.
                ProductDetailData result = new ProductDetailData();
                if(response.code() == 200 && model != null && model.data != null)
                {
                    success = 1;
                    ProductData data = (ProductData) model.data;
                    // store_id and the currency fields are copied up from the product, so
                    // receivers can read them without reaching into productDetail.
                    result.productDetail = (ProductData) model.data;
                    result.store_id = data.store_id;
                    result.currency_symbol = data.currency_symbol;
                    result.currency_code = data.currency_code;
                    // The result is stored globally only on success, and a failed reply leaves the
                    // previous product detail in place.
                    PlayeApp.instance.productDetail = result;
                }

                // Positions 4, 7, 11, 12, 13, 14, 26 and 37 receive product detail, and onFailure
                // checks the same set, so the two lists must be kept in step.
                if( callback != null &&
                    (appPos == 4 ||
                    appPos == 12 ||
                    appPos == 14 ||
                    appPos == 7 ||
                    appPos == 11 ||
                    appPos == 13 ||
                    appPos == 37 ||
                    appPos == 26))
                {
                    callback.msgCallback(501, success, result);
                }

            }

            @Override
            public void onFailure(Call<MagentoBaseData<ProductData>> call, Throwable t)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("FAILED: " + call.request().url());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));
                if(t != null)
                    t.printStackTrace();
                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int appPos = PlayeApp.instance.getAppPosition();

                if( callback != null &&
                    (appPos == 4 ||
                    appPos == 12 ||
                    appPos == 14 ||
                    appPos == 7 ||
                    appPos == 11 ||
                    appPos == 13 ||
                    appPos == 37 ||
                    appPos == 26))
                {
                    callback.msgCallback(501, 0, null);
                }
            }
        });
    }

    /**
     * Fetches one page of products for a category using the limit, offset and sort from
     * ProductParam. When pullType is 2, userObject is the ProductListData already loaded, and the
     * new page may be appended to it. These values are read into locals before the call so that
     * the callback works with this request's own values.
     */
    public void requestProductList(ProductParam productParam)
    {
        if(productParam == null)
            return;

        int pullType = productParam.pullType;
        // The cast has no type check, so userObject must be a ProductListData or null, or this
        // line throws ClassCastException.
        ProductListData cachedList = (ProductListData)productParam.userObject;
        int offset = productParam.offset;

        Map<String, String> map = new HashMap<>();
        // Every parameter is sent as text, so a category_id of 0 goes out as "0" and is not
        // dropped.
        map.put("category_id", "" + productParam.category_id);
        map.put("store_id", "1");
        map.put("limit", "" + productParam.limit);
        map.put("offset",  "" +productParam.offset);
        map.put("sort_order", "" +productParam.sort);

        String json = buildRequestBody(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        DportalApiInterface api = RetrofitFactory.create(getDportalHost()).create(DportalApiInterface.class);
        Call<MagentoBaseData<ProductListData>> call = api.getProductList(requestBody);

        PlayeUtils.logError("========= Request ===========");
        PlayeUtils.logError("Url: " + call.request().url());
        PlayeUtils.logError("host: " + call.request().url().host());
        PlayeUtils.logError("Method: " + call.request().method());
        PlayeUtils.logError("Body:\n" + maskPassword(json));
        PlayeUtils.logError("==============================");

        call.enqueue(new Callback<MagentoBaseData<ProductListData>>()
        {
            @Override
            public void onResponse(Call<MagentoBaseData<ProductListData>> call, Response<MagentoBaseData<ProductListData>> response)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("[Debug] " + call.request().url() + " responded");
                PlayeUtils.logError("[Debug] HTTP code: " + response.code());
                PlayeUtils.logError("[Debug] HTTP msg: " + response.message());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));

                MagentoBaseData model = response.body();
                if(model != null && model.data != null)
                {
                    // Every product in the page gets its image paths before the merge, so appended
                    // items match the ones already in the cached list.
                    if( ((ProductListData)model.data).products != null)
                    {
                        for (ProductData data : ((ProductListData) model.data).products)
                        {
                            cacheProductImages(data);
                        }
                    }
                }

                PlayeUtils.debugLog(model);

                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int appPos = PlayeApp.instance.getAppPosition();

                int success = 0;
                ProductListData data = new ProductListData();
                if(response.code() == 200 && model != null && model.data != null)
                {
                    success = 1;
                    // pullType 2 means load-more. The cached list object itself is extended and
                    // sent back, so the caller's list is changed in place.
                    if( pullType == 2 &&
                        cachedList != null &&
                        cachedList.products != null)
                    {
                        data = cachedList;
                        // append the new page only when it continues the cached list
                        if( offset == cachedList.products.size() &&
                            ((ProductListData)model.data).products != null)
                        {
                            // For example, if the cached list holds 20 products and the request
                            // used offset 20, the page is appended. A request with offset 0 leaves
                            // the cached list as it was and still reports success.
                            data.products.addAll( ((ProductListData)model.data).products );
                        }
                    }
                    else
                        data = (ProductListData) model.data;
                }
                // List results go only to positions 4, 7, 12, 17 and 37, a different set from
                // product detail, and onFailure repeats this set.
                if( callback != null &&
                    (appPos == 4 ||
                    appPos == 12 ||
                    appPos == 17 ||
                    appPos == 7 ||
                    appPos == 37))
                {
                    callback.msgCallback(500, success, data);
                }

            }

            @Override
            public void onFailure(Call<MagentoBaseData<ProductListData>> call, Throwable t)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("FAILED: " + call.request().url());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));
                if(t != null)
                    t.printStackTrace();
                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int appPos = PlayeApp.instance.getAppPosition();

                if( callback != null &&
                        (appPos == 4 ||
                        appPos == 12 ||
                        appPos == 17 ||
                        appPos == 7 ||
                        appPos == 37))
                {
                    callback.msgCallback(500, 0, null);
                }
            }
        });
    }

    /**
     * Fetches categories, using the featured endpoint when isFeatured is 1 and the plain one
     * otherwise. Both replies are merged into one BrowserStoreListData on PlayeApp.instance. The
     * plain call supplies the list and the featured call supplies featureItem, so each successful
     * reply keeps the part set by the other, whichever arrives first.
     */
    public void requestCategories(final int isFeatured)
    {
        Map<String, String> map = new HashMap<>();
        map.put("store_id", "1");
        map.put("is_featured",  "" + isFeatured);

        String json = buildRequestBody(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);

        DportalApiInterface api = RetrofitFactory.create(getDportalHost()).create(DportalApiInterface.class);
        Call<MagentoBaseData<BrowserStoreListData>> call =
                (isFeatured == 1 ? api.getCategoriesFeatured(requestBody) : api.getCategories(requestBody));

        PlayeUtils.logError("========= Request ===========");
        PlayeUtils.logError("Url: " + call.request().url());
        PlayeUtils.logError("host: " + call.request().url().host());
        PlayeUtils.logError("Method: " + call.request().method());
        PlayeUtils.logError("Body:\n" + maskPassword(json));
        PlayeUtils.logError("==============================");

        call.enqueue(new Callback<MagentoBaseData<BrowserStoreListData>>()
        {
            @Override
            public void onResponse(Call<MagentoBaseData<BrowserStoreListData>> call, Response<MagentoBaseData<BrowserStoreListData>> response)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("[Debug] " + call.request().url() + " responded");
                PlayeUtils.logError("[Debug] HTTP code: " + response.code());
                PlayeUtils.logError("[Debug] HTTP msg: " + response.message());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));

                MagentoBaseData model = response.body();
                if(model != null && model.data != null)
                {
                    if( ((BrowserStoreListData)model.data).list != null)
                    {
                        for (BrowseStoreData data : ((BrowserStoreListData) model.data).list)
                        {
                            cacheStoreImages(data);
                        }
                    }
                }


                PlayeUtils.debugLog(model);
                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                PlayeApp.instance.getAppPosition();

                int success = 0;
                // On a non-200 reply or missing data, this empty object is what gets stored below,
                // replacing any earlier list and feature item.
                BrowserStoreListData data = new BrowserStoreListData();
                if(response.code() == 200 && model != null && model.data != null)
                {
                    success = 1;
                    if(isFeatured != 1)
                    {
                        // keep the featured item from the stored list
                        BrowserStoreListData oldData = PlayeApp.instance.browserStoreList;
                        // The old featured entry is read before data is replaced, so a featured
                        // item from an earlier featured call survives a refresh of the plain list.
                        BrowseStoreData featureItem = null;
                        if(oldData != null)
                        {
                            PlayeUtils.logError("Getting current featured");
                            featureItem = oldData.featureItem;
                            PlayeUtils.debugLog(featureItem);
                        }
                        else
                        {
                            PlayeUtils.logError("NO current featured");
                        }
                        data = (BrowserStoreListData) model.data;
                        // drop the first featured entry from the plain list
                        if(data.list != null)
                        for(BrowseStoreData browseData : data.list)
                        {
                            if(browseData.is_featured == 1)
                            {
                                // The removal inside the for-each is followed at once by break, so
                                // the loop never advances past the change. Only the first flagged
                                // entry goes: a list of three with two entries flagged keeps the
                                // second flagged one.
                                data.list.remove(browseData);
                                break;
                            }
                        }

                        PlayeUtils.logError("Storing list");
                        data.featureItem = featureItem;
                    }
                    else
                    {
                        // The featured reply reuses the stored object, so a plain list already
                        // loaded stays and only featureItem changes. With no stored list, a new
                        // empty one holds the item.
                        data = PlayeApp.instance.browserStoreList;
                        if(data == null)
                            data = new BrowserStoreListData();

                        if( ((BrowserStoreListData) model.data).list != null &&
                                ((BrowserStoreListData) model.data).list.size() > 0)
                        {
                            // Only the first featured entry is kept, and an empty featured list
                            // leaves any earlier featureItem unchanged.
                            data.featureItem = ((BrowserStoreListData) model.data).list.get(0);
                        }
                        PlayeUtils.logError("Storing featured");
                    }
                }

                // The list is stored on every onResponse, whether it succeeded or not, while
                // onFailure leaves it untouched.
                PlayeApp.instance.browserStoreList = data;

                if( callback != null)
                {
                    // The payload is the isFeatured value, not the data, which lets receivers tell
                    // the two replies apart. They read PlayeApp.instance.browserStoreList, which
                    // is already set by this point. No app-position check is made here.
                    callback.msgCallback(700, success, Integer.valueOf(isFeatured));
                }

            }

            @Override
            public void onFailure(Call<MagentoBaseData<BrowserStoreListData>> call, Throwable t)
            {
                PlayeUtils.logError("========= Response ===========");
                PlayeUtils.logError("FAILED: " + call.request().url());
                PlayeUtils.logError("FAILED: " + new Gson().toJson(call.request().body()));
                if(t != null)
                    t.printStackTrace();
                PlayeUtils.logError("==============================");

                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();

                if( callback != null)
                {
                    // On failure the payload is null instead of the isFeatured value.
                    callback.msgCallback(700, 0, null);
                }
            }
        });
    }

    /**
     * Adds api_username and api_password from PlayeApp.instance.challenge to the caller's map,
     * overwriting any keys with the same name, and changes that map in place. Each entry then
     * becomes a string property of one compact JSON object. Key order follows HashMap iteration
     * and is not fixed. For example, {limit=20} gives an object with limit, api_username and
     * api_password, where limit appears as "limit":"20".
     */
    private String buildRequestBody(Map<String, String> map)
    {
        if(map == null)
            map = new HashMap<>();

        map.put("api_username", "" + PlayeApp.instance.challenge.api_username);
        map.put("api_password", "" + PlayeApp.instance.challenge.api_password);

        JsonObject jsonObject = new JsonObject();
        for (String key : map.keySet())
        {
            jsonObject.addProperty(key, map.get(key));
        }
        Gson gson = new Gson();
        String json = gson.toJson(jsonObject);
        return json;
    }

    // hides the api password before a request body is written to the log
    private String maskPassword(String json)
    {
        // The pattern expects no space after the colon, which matches the compact output Gson
        // gives in buildRequestBody. The value part steps over backslash escapes, so an escaped
        // quote inside the password does not end the match early. For example,
        // "api_password":"a\"b" becomes "api_password":"***".
        return json.replaceAll("\"api_password\":\"(?:\\\\.|[^\"\\\\])*\"", "\"api_password\":\"***\"");
    }

    /**
     * Sets thumbnail_path and img_path on a store entry only when the source URL is non-empty, and
     * empty sources leave those fields as they were. Each file name falls back to entity_id plus
     * "thumbnail" or "image" when extractFileName finds no usable name.
     */
    private void cacheStoreImages(BrowseStoreData storeData)
    {
        if (storeData.thumbnail != null && storeData.thumbnail.length() > 0)
            storeData.thumbnail_path = buildImagePath("productdetail",
                    extractFileName(storeData.entity_id + "thumbnail", storeData.thumbnail),
                    storeData.thumbnail);

        if (storeData.image != null && storeData.image.length() > 0)
            storeData.img_path = buildImagePath("productdetail",
                    extractFileName(storeData.entity_id + "image", storeData.image),
                    storeData.image);

    }

    /**
     * Fills local path fields for the product's main images, gallery images and video thumbnails,
     * changing the given product in place. It then copies each id-to-name map attribute into a
     * list of MapData, and the code objects into a list of strings. Both product handlers call it.
     */
    public void cacheProductImages(ProductData product)
    {
        if(!TextUtils.isEmpty(product.image))
            product.image_path = buildImagePath("productdetail",
                    extractFileName(product.entity_id + "image", product.image),
                    product.image);

        if(!TextUtils.isEmpty(product.small_image))
            product.small_image_path = buildImagePath("productdetail",
                    extractFileName(product.entity_id + "small_image", product.small_image),
                    product.small_image);

        if(!TextUtils.isEmpty(product.thumbnail))
            product.thumbnail_path = buildImagePath("productdetail",
                    extractFileName(product.entity_id + "thumbnail", product.thumbnail),
                    product.thumbnail);

        if(product.media_gallery != null && product.media_gallery.images != null)
        {
            // The fallback name for each gallery image adds its value_id, so every gallery image
            // gets a fallback distinct from the main image.
            for(ImageData image : product.media_gallery.images)
            {
                image.img_path = buildImagePath("productdetail",
                    extractFileName(product.entity_id + "image" + image.value_id, image.file),
                    image.file);
            }
        }

        if(product.videos != null)
        {
            for (VideoData video : product.videos) {
                // Video paths skip extractFileName. The name is always entity_id, "video" and the
                // video id, and only the extension comes from thumbnail_image.
                video.img_path = buildImagePath("productdetail",
                        product.entity_id + "video" + video.id,
                        video.thumbnail_image);
            }
        }

        // Each map becomes a list of MapData whose value is the key and whose name is the mapped
        // text, so {"12":"Action"} gives one entry with value "12" and name "Action". Order
        // follows the map's own iteration. A null or empty map leaves the list field untouched.
        if(product.genre != null && !product.genre.isEmpty())
        {
            product.genre_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.genre.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.genre.get(key);
                product.genre_old.add(mapData);
            }
        }


        if(product.publisher != null && !product.publisher.isEmpty())
        {
            // This uses the same conversion as genre. Each call builds the list anew, so caching
            // the same product twice does not duplicate entries.
            product.publisher_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.publisher.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.publisher.get(key);
                product.publisher_old.add(mapData);
            }
        }


        if(product.platform != null && !product.platform.isEmpty())
        {
            product.platform_old = new ArrayList<>();
            MapData mapData;
            for (String key : product.platform.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.platform.get(key);
                product.platform_old.add(mapData);
            }
        }

        if(product.region != null && !product.region.isEmpty())
        {
            product.region_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.region.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.region.get(key);
                product.region_old.add(mapData);
            }
        }

        if(product.esrb_rating != null && !product.esrb_rating.isEmpty())
        {
            product.esrb_rating_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.esrb_rating.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.esrb_rating.get(key);
                product.esrb_rating_old.add(mapData);
            }
        }

        if(product.status != null && !product.status.isEmpty())
        {
            product.status_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.status.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.status.get(key);
                product.status_old.add(mapData);
            }
        }

        if(product.visibility != null && !product.visibility.isEmpty())
        {
            product.visibility_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.visibility.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.visibility.get(key);
                product.visibility_old.add(mapData);
            }
        }

        if(product.msrp_enabled != null && !product.msrp_enabled.isEmpty())
        {
            product.msrp_enabled_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.msrp_enabled.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.msrp_enabled.get(key);
                product.msrp_enabled_old.add(mapData);
            }
        }

        if(product.msrp_display_actual_price_type != null && !product.msrp_display_actual_price_type.isEmpty())
        {
            product.msrp_display_actual_price_type_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.msrp_display_actual_price_type.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.msrp_display_actual_price_type.get(key);
                product.msrp_display_actual_price_type_old.add(mapData);
            }
        }

        if(product.options_container != null && !product.options_container.isEmpty())
        {
            product.options_container_old = new ArrayList<>();
            MapData mapData;
            for(String key : product.options_container.keySet())
            {
                mapData = new MapData();
                mapData.value = key;
                mapData.name = product.options_container.get(key);
                product.options_container_old.add(mapData);
            }
        }

        if(product.codes != null && !product.codes.isEmpty())
        {
            // Only the code text of each entry is kept, in the order of codes.
            product.lsCodes = new ArrayList<>();
            String code;
            for(ProductData.Code tmp : product.codes)
            {
                code = tmp.code;
                product.lsCodes.add(code);
            }
        }

    }

    /**
     * Returns the part of source between the last slash and the last dot, or the given fallback
     * when that part cannot be found. "media/p/box.png" gives "box", and so does "media/p/box".
     * "media/p/.png" keeps the fallback because the dot sits right after the slash. "box.png" has
     * no slash, and "v1.2/box" has its only dot before the slash, so both keep the fallback.
     */
    private String extractFileName(String productIdAndNumber, String source)
    {
        String imagename = productIdAndNumber;
        if (source == null)
            return imagename;

        int lastIndexDot = source.lastIndexOf(".");
        int lastIndexSlash = source.lastIndexOf("/");
        if (lastIndexSlash >= 0) {
            if (lastIndexDot >= 0) {
                if (lastIndexDot > lastIndexSlash + 1) {
                    imagename = source.substring(lastIndexSlash + 1,
                            lastIndexDot);
                }
            } else {
                imagename = source.substring(lastIndexSlash + 1);
            }
        }
        return imagename;
    }

	/**
	 * Joins the directory from PlayeDirectory.ensurePlayeDir, the sub-directory, the name and the
	 * text after the last dot of sourceFile, using "jpg" when there is no dot. For example,
	 * "productdetail", "box" and "media/p/box.png" give the Playe directory followed by
	 * "/productdetail/box-png". The extension is joined with a hyphen, and sourceFile must not be
	 * null.
	 */
	private String buildImagePath(String directory, String imageName, String sourceFile)
    {
        return PlayeDirectory.
                ensurePlayeDir()+ "/" +
                directory + "/" +
                imageName + "-" +
                (sourceFile.lastIndexOf(".") >= 0 ? sourceFile.substring(sourceFile.lastIndexOf(".") + 1) : "jpg");
    }

}
