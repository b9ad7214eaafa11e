/*
 * Declares one Retrofit POST call that sends a raw request body and gets popular keywords back as
 * a list wrapped in MagentoBaseData.
 */
package com.ralrevik.playe.api;

import com.ralrevik.data.MagentoBaseData;
import com.ralrevik.data.PopularData;

import okhttp3.RequestBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SearchApiInterface {
    @POST("gamificsearch/api/getPopularKeywords")
    Call<MagentoBaseData<List<PopularData>>> getPopularList(@Body RequestBody RequestBody);
}
