/*
 * Retrofit call sending a CheckDPStockRequest as JSON body, returning CheckDPStockRespond.
 */
package com.ralrevik.digital;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CheckDPStockAPI {
    @POST("/api/Warehouses/CheckStocks")
    Call<CheckDPStockRespond> postRawJson(@Body CheckDPStockRequest body);
}
