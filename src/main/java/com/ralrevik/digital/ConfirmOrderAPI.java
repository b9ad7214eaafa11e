/*
 * Retrofit call that confirms an order by posting its id as the orderId query parameter.
 */
package com.ralrevik.digital;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ConfirmOrderAPI {
    @POST("api/Orders/ConfirmOrder")
    Call<ConfirmOrderResponse> post(@Query("orderId") String orderId);

}
