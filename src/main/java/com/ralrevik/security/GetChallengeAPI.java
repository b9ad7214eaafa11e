/*
 * Declares a Retrofit GET that returns one Challenge from the service.
 */
package com.ralrevik.security;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GetChallengeAPI {
    @GET("api/Service/GetChallenge")
    Call<Challenge> getChallenge();

}
