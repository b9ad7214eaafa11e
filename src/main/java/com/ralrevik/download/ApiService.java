package com.ralrevik.download;

import com.ralrevik.data.SearchResultEnhancedData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The shop's product search: the keyword ("search") and the page size ("maxrec") as form fields.
 */
public interface ApiService {
    @FormUrlEncoded
    @POST("gamificsearch/api/search")
    Call<SearchResultEnhancedData> search(@FieldMap Map<String, String> params);
}
