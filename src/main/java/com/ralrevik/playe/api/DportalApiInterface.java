/*
 * Declares Retrofit POST calls for categories, featured categories, a product list, a single
 * product and sliders. Each takes a raw OkHttp RequestBody and returns a Call whose payload is
 * wrapped in MagentoBaseData. The paths are relative, so they resolve against the base URL of the
 * Retrofit instance that creates this interface.
 */
package com.ralrevik.playe.api;

import com.ralrevik.data.BrowserStoreListData;
import com.ralrevik.data.MagentoBaseData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.SliderData;

import okhttp3.RequestBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Rest interface for getting Product, Sliders from Dportal
 */
public interface DportalApiInterface {


    @POST("gamificcatalog/api/getCategories")
    Call<MagentoBaseData<BrowserStoreListData>> getCategories(@Body RequestBody RequestBody);

    @POST("gamificcatalog/api/getCategoriesFeatured")
    Call<MagentoBaseData<BrowserStoreListData>> getCategoriesFeatured(@Body RequestBody RequestBody);

    @POST("gamificcatalog/api/getProducts")
    Call<MagentoBaseData<ProductListData>> getProductList(@Body RequestBody RequestBody);

    @POST("gamificcatalog/api/getProductById")
    Call<MagentoBaseData<ProductData>> getProductById(@Body RequestBody RequestBody);

    /**
     * Sliders come back as a list inside the wrapper, not as a single object.
     */
    @POST("gamificsliders/api/getSliders")
    Call<MagentoBaseData<List<SliderData>>> getSliders(@Body RequestBody RequestBody);

}
