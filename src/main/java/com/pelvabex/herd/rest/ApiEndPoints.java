/*
 * Retrofit interface for two POST calls. create sends a string map as the body; push sends a Flash
 * body with the push token as the token query. Both send idToken as a header.
 */
package com.pelvabex.herd.rest;

import com.pelvabex.herd.model.Flash;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiEndPoints {
    @POST("create")
    Call<ApiResponse> create(@Body Map<String, String> m, @Header("idToken") String idToken);

    @POST("push")
    Call<ApiResponse> push(@Query("token") String pushToken, @Body Flash flash, @Header("idToken") String idToken);

}
