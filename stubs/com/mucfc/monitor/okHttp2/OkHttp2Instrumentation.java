/*
 * Stand-in for the APM runtime's OkHttp2Instrumentation, which is not part of this project: only
 * the replacements HttpClassVisitor maps to. newCall says on standard output that it was reached.
 */
package com.mucfc.monitor.okHttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttp2Instrumentation {

    public static Call newCall(OkHttpClient client, Request request) {
        System.out.println("[OkHttp2Instrumentation] newCall " + request.method() + " " + request.urlString());
        return new InstrumentedCall(client, request);
    }

    public static HttpURLConnection open(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reaches Call's protected constructor.
     */
    static class InstrumentedCall extends Call {
        InstrumentedCall(OkHttpClient client, Request request) {
            super(client, request);
        }
    }
}
