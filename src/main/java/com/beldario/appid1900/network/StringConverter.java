/*
 * Implements Retrofit's Converter so that a response body comes back as plain text. Both fromBody
 * overloads read the body's stream through fromStream. The two-argument form that Retrofit calls
 * reports read errors as ConversionException. The one-argument form used by Helper returns null
 * instead.
 */
package com.beldario.appid1900.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter {
    static final String LOG_TAG = "StringConverter";
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String res = null;
        try {
            // An IOException becomes a ConversionException, so Retrofit reports a failure rather
            // than a null body.
            res = fromStream(body.in());
        } catch (IOException e) {
            throw new ConversionException(e);
        }
        return res;
    }

    public String fromBody(TypedInput body) throws ConversionException {
        try {
            Log.d(LOG_TAG, "Point 10");
            return fromStream(body.in());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The stream is decoded with the platform default charset. Each line is appended followed by
     * the platform line separator, so \n, \r and \r\n input endings all become that separator, and
     * non-empty input always ends with one. For example, with separator "\n", input "a\r\nb"
     * yields "a\nb\n". The caller's stream is closed in the finally block even if reading throws.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(newLine);
            }
        } finally {
            in.close();
            reader.close();
        }
        return out.toString();
    }


    @Override
    public TypedOutput toBody(Object object) {
        return null;
    }
}
