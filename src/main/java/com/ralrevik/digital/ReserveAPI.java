/*
 * Retrofit endpoint posting a ReserveRequest body and returning a ReserveResponse call.
 */
package com.ralrevik.digital;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReserveAPI {
    @POST("/api/Warehouses/Reserve")
    Call<ReserveResponse> postRawJson(@Body ReserveRequest request);
}
