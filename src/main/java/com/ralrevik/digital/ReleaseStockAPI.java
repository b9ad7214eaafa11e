/*
 * Retrofit call posting a ReleaseStockRequest body and returning ReleaseStockResponse.
 */
package com.ralrevik.digital;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReleaseStockAPI {
    @POST("/api/Warehouses/ReleaseStock")
    Call<ReleaseStockResponse> postRawJson(@Body ReleaseStockRequest body);
}
