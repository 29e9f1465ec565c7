/*
 * Reads a Retrofit response body into a String using StringConverter, and returns null when the
 * response or its body is null or the read fails.
 */
package com.beldario.appid1900.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    static final String LOG_TAG = "Network Helper";
    public String getMyBodyString(Response response) throws IOException {
        if (response == null)
            return null;
        Log.d(LOG_TAG, "response = " + response);
        try {
            StringConverter stringConverter = new StringConverter();
            Log.d(LOG_TAG, "stringConverter = " + stringConverter);
            TypedInput typedInput = response.getBody();
            Log.d(LOG_TAG, "typedInput = " + typedInput);
            if (typedInput != null) {
                // The one-argument fromBody returns null instead of throwing when reading the
                // stream fails, so body can also be null here.
                String body = stringConverter.fromBody(typedInput);
                Log.d(LOG_TAG, "body = " + body);
                return body;
            }
        } catch (ConversionException e) {
            Log.d(LOG_TAG, "ConversionException");
        }
        return null;
    }

}
