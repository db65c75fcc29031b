/*
 * Sends the create-user request off the main thread and hands the reply string to the callback
 * paired with the payload. doInBackground uses the first pair's payload, sends it either through
 * the Retrofit endpoint or through the PushApi client depending on CD.isRest, and stores that
 * pair's callback in a field. onPostExecute then passes the reply on only when it contains the
 * C.STR_TOKEN marker, and passes null otherwise.
 */
package com.pelvabex.herd.controller;

import android.os.AsyncTask;
import android.util.Pair;

import com.pelvabex.herd.App;
import com.pelvabex.herd.constants.C;
import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.rest.ApiResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.GsonBuilder;

import flash.electric.backend.pushApi.PushApi;
import flash.electric.backend.pushApi.model.PushBean;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class CreateUserTask extends AsyncTask<Pair<Map<String, String>, BackendAPI.Callback<String>>, Void, String> {
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the main
     * thread.
     */
    BackendAPI.Callback<String> callback;
    /**
     * Shared by all tasks and built on first use by createWithGAE.
     */
    private static PushApi myApiService = null;

    /**
     * Only pairs[0] is used; the Google ID token from getAccessToken goes along with the payload
     * and may be null.
     */
    private String createUserRest(Pair<Map<String, String>, BackendAPI.Callback<String>>... pairs) {
        Map<String, String> payload;
        try {
            payload = pairs[0].first;
            callback = pairs[0].second;
            Call<ApiResponse> call = App.gif().endPoints.create(payload, App.gif().getAccessToken(App.gi().getApplicationContext()));
            Response<ApiResponse> response = call.execute();
            ApiResponse result = response.body();
            // A null body and an IOException both end in a null result.
            if (result != null) {
                L.d("Pushresponse", "Response received");
                FirebaseCrash.log("Create user response received");
                return result.content;
            }
        } catch (IOException e) {
            // ignored, the callback receives null
        }
        return null;
    }

    private String createWithGAE(Pair<Map<String, String>, BackendAPI.Callback<String>>... pairs) {
        if (myApiService == null) {
            PushApi.Builder builder = new PushApi.Builder(AndroidHttp.newCompatibleTransport(),
                    new AndroidJsonFactory(), null)
                    .setRootUrl(CD.GAESERVER);
            myApiService = builder.build();
        }

        try {
            // The payload map is serialized to a JSON string before it is sent.
            String payload = new GsonBuilder().create().toJson(pairs[0].first);
            callback = pairs[0].second;
            PushBean bean = myApiService.createUser(payload).execute();
            L.d("Pushresponse", "Response received");
            FirebaseCrash.log("Create user response received");
            return bean.getApiResponse();
        } catch (IOException e) {
            // ignored, the callback receives null
        }
        return null;
    }

    @Override
    protected String doInBackground(Pair<Map<String, String>, BackendAPI.Callback<String>>... pairs) {
        if (CD.isRest)
            return createUserRest(pairs);
        else
            return createWithGAE(pairs);
    }

    @Override
    protected void onPostExecute(String result) {
        // A reply without the token marker, or no reply at all, reaches the callback as null.
        if (callback != null && result != null && result.contains(C.STR_TOKEN))
            callback.done(result);
        else if (callback != null)
            callback.done(null);

    }

}
