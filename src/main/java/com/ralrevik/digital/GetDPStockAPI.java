/*
 * Retrofit call posting a GetDPStockRQ body and returning the stock count in GetDPStockRP.
 */
package com.ralrevik.digital;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GetDPStockAPI {
    @POST("/api/Warehouses/GetStockCount")
    Call<GetDPStockRP> postRawJson(@Body GetDPStockRQ body);
}
