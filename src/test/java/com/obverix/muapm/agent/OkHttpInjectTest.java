/*
 * Rewrites OkHttpClient's bytes and runs a call through a ChildFirstClassLoader to check that
 * newCall now returns the instrumentation's Call subclass.
 */
package com.obverix.muapm.agent;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Injects the real OkHttpClient class and checks that newCall reaches the
 * OkHttp2Instrumentation stand-in.
 */
public class OkHttpInjectTest {

    /**
     * Loaded beside the injected OkHttpClient, so its newCall is the injected one.
     */
    public static class NewCallProbe implements Callable<Object> {
        @Override
        public Object call() {
            return new OkHttpClient().newCall(new Request.Builder().url("http://localhost/").build());
        }
    }

    @Test
    void newCallGoesThroughOkHttp2Instrumentation() throws Exception {
        byte[] injected = InjectManager.processInject(
                "com/squareup/okhttp/OkHttpClient",
                "java/lang/Object",
                ChildFirstClassLoader.classBytes(OkHttpClient.class));

        // The okhttp prefix keeps Request and Call in the loader of the injected client,
        // com.mucfc. does the same for the instrumentation class, and the probe's own name makes
        // it link to the injected client.
        ClassLoader loader = new ChildFirstClassLoader(getClass().getClassLoader(),
                Collections.singletonMap(OkHttpClient.class.getName(), injected),
                "com.squareup.okhttp.", "com.mucfc.", NewCallProbe.class.getName());
        // Callable comes from the JDK, so the cast works across loaders; the result's class is
        // compared by name because its Class object belongs to the child loader.
        Callable<?> probe = (Callable<?>) loader.loadClass(NewCallProbe.class.getName()).newInstance();

        assertEquals("com.mucfc.monitor.okHttp2.OkHttp2Instrumentation$InstrumentedCall",
                probe.call().getClass().getName());
    }
}
