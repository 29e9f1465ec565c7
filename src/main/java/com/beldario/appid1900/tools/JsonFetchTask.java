/*
 * Fetches a URL on a background thread, parses the body as JSON with Gson, and reports the result
 * on the main thread through onSuccess or onFailure; subclasses supply only those two callbacks.
 */
package com.beldario.appid1900.tools;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class JsonFetchTask extends AsyncTask<String, Void, JsonElement> {
    @Override
    protected void onPreExecute() {

    }

    @Override
    public JsonElement doInBackground(String... strings) {
        return fetchJson(strings);
    }

    @Override
    protected void onPostExecute(JsonElement s) {
        deliverResult(s);
    }

    /**
     * Uses only the first argument as the URL; a non-2xx status, a network error or unparseable
     * text all yield null.
     */
    public JsonElement fetchJson(String... url) {
        OkHttpClient client = new OkHttpClient();
        Response response;
        try {
            response = client.newCall(new Request.Builder().url(url[0]).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            String s = response.body().string();
            return new JsonParser().parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null result becomes onFailure, so a subclass never receives null in onSuccess.
     */
    protected void deliverResult(JsonElement s) {
        super.onPostExecute(s);
        if (s != null) {
            onSuccess(s);
        } else {
            onFailure();
        }
    }

    public abstract void onFailure();

    public abstract void onSuccess(JsonElement s);
}
