/*
 * Sends one Flash as a push message off the UI thread and hands the server's reply text to a
 * callback on the UI thread. doInBackground picks the REST endpoint or the App Engine client
 * according to CD.isRest. Both paths use only the first pair, keep its callback in the task, log
 * the message, run the call synchronously and return the reply content or null. onPostExecute then
 * passes that string, null included, to the stored callback.
 */
package com.pelvabex.herd.push;

import android.os.AsyncTask;
import android.util.Pair;

import com.pelvabex.herd.App;
import com.pelvabex.herd.constants.CD;
import com.pelvabex.herd.constants.L;
import com.pelvabex.herd.controller.BackendAPI;
import com.pelvabex.herd.model.Flash;
import com.pelvabex.herd.rest.ApiResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import flash.electric.backend.pushApi.PushApi;
import flash.electric.backend.pushApi.model.PushBean;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class PushAsyncTask extends AsyncTask<Pair<Flash, BackendAPI.Callback<String>>, Void, String> {
    /**
     * Built on the first App Engine push and, because the field is static, reused by every later
     * task.
     */
    private static PushApi myApiService = null;
    /**
     * Filled from the first pair by whichever push method runs, so onPostExecute, which runs after
     * doInBackground, can reach it.
     */
    BackendAPI.Callback<String> callback;

    @Override
    protected String doInBackground(Pair<Flash, BackendAPI.Callback<String>>... params) {
        if (CD.isRest)
            return pushWithRest(params);
        else
            return pushWithGAE(params);
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.done(result);
        }
    }

    public String pushWithRest(Pair<Flash, BackendAPI.Callback<String>>... params) {
        Flash data = params[0].first;
        callback = params[0].second;
        L.d("Push sent",
                "Msg " + data.msg
                        + ", from " + data.fromPhone +
                        " to " + data.toPhone + " response " + data.response);
        L.ri("Flash", "<Push> Push sent. Msg " + data.msg + ", from " + data.fromPhone + " to " + data.toPhone + " response " + data.response + " key ", data.key);
        // Stays null unless every check below passes, so the callback gets null for a failed HTTP
        // status, an empty body, status -1 or an IOException.
        String apiResponseEntity = null;
        try {
            // make synchronous API call to send push.
            Call<ApiResponse> call= App.gif().endPoints.push(data.pushToken, data,App.gif().getAccessToken(App.gi().getApplicationContext()));
            // execute() blocks, which is acceptable because this runs on the AsyncTask background
            // thread.
            Response<ApiResponse> response = call.execute();
            ApiResponse msg = response.body();
            if (response.isSuccessful()&&msg!=null && msg.status!=-1) {
                L.d("Pushresponse", msg.content);
                // The regex removes every run of non-alphanumeric characters before logging, e.g.
                // a content of {"ok": 1} is logged as ok1.
                L.ri("Flash", "<Push> Response + "+msg.content.replaceAll("[^a-zA-Z0-9]+","") + " key "+data.key);
                FirebaseCrash.log(msg.content);
                apiResponseEntity = msg.content;
            }
        } catch (IOException e) {
            L.ri("Flash", "<Push> Exception +  key "+data.key);
        }
        return apiResponseEntity;
    }


    protected String pushWithGAE(Pair<Flash, BackendAPI.Callback<String>>... params) {
        if (myApiService == null) {  // Only do this once
            // The client uses no request initializer and is pointed at CD.GAESERVER as its root
            // URL.
            PushApi.Builder builder = new PushApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                    .setRootUrl(CD.GAESERVER);
            myApiService = builder.build();
        }
        String apiResponseEntity = null;
        Flash data = params[0].first;
        callback = params[0].second;
        L.d("Push sent",
                "Msg " + data.msg
                        + ", from " + data.fromPhone +
                        " to " + data.toPhone + " response " + data.response);
        L.ri("Flash", "<Push> Push sent. Msg " + data.msg + ", from " + data.fromPhone + " to " + data.toPhone + " response " + data.response + " key ", data.key);
        try {
            Gson gson = new Gson();
            // This path sends the Flash as a Gson JSON string, while the REST path gives the Flash
            // object to Retrofit as the request body.
            String jsonData = gson.toJson(data);
            PushBean apiResponse = myApiService.pushToUser(data.pushToken, jsonData).execute();
            L.d("Pushresponse", apiResponse.getApiResponse());
            L.ri("Flash", "<Push> Response + "+apiResponse.getApiResponse().replaceAll("[^a-zA-Z0-9]+","") + " key "+data.key);
            FirebaseCrash.log(apiResponse.getApiResponse());
            apiResponseEntity = apiResponse.getApiResponse();
        } catch (IOException e) {
            // Only IOException is caught here; a reply that arrives is returned without the status
            // check used on the REST path.
            L.ri("Flash", "<Push> Exception +  key "+data.key);
        }
        return apiResponseEntity;
    }


}
