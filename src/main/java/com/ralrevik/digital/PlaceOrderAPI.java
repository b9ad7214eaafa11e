/*
 * Retrofit call sending a PlaceOrderRequest as JSON body, returning PlaceOrderRespond.
 */
package com.ralrevik.digital;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PlaceOrderAPI {
    @POST("/api/Orders/PlaceOrder")
    Call<PlaceOrderRespond> postRawJson(@Body PlaceOrderRequest body);
}
