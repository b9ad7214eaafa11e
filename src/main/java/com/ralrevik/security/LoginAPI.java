/*
 * Declares a Retrofit POST that sends a Login body and yields a LoginResponse.
 */
package com.ralrevik.security;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginAPI {
    @POST("api/Service/login")
    Call<LoginResponse> post(@Body Login login);
}
