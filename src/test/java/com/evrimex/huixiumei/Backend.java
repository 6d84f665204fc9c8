/*
 * Stands in for the app's server in tests. A MockWebServer answers each request from the responses
 * map by exact path. A client installed into BaseApi's static okHttpClient field rewrites every
 * outgoing URL to point at that server. Tests put responses, start the code under test, then use
 * take to read one request and await to run the main looper until a result appears. close puts the
 * static field back to null and stops the server, so a Backend belongs in try-with-resources.
 */
package com.evrimex.huixiumei;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrimex.huixiumei.api.BaseApi;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.util.ReflectionHelpers;

/**
 * MockWebServer as the app's backend: BaseApi's client sends every call there, and it answers by
 * path, since UpdateManager threads of earlier tests may still poll.
 */
final class Backend implements Closeable {

    final MockWebServer server = new MockWebServer();
    /**
     * Keyed by request path including any query. It is concurrent because server dispatcher
     * threads read it while the test thread replaces entries in the middle of a test.
     */
    final Map<String, MockResponse> responses = new ConcurrentHashMap<>();

    Backend() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                // A path with no entry gets a 404, so polls for paths a test did not set still
                // receive an answer.
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        final HttpUrl base = server.url("/");
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // Only scheme, host and port change while path and query stay. A call to https on the
            // app's own host therefore reaches the local server as http under the same path, which
            // is what the responses map is keyed on.
            HttpUrl url = request.url().newBuilder().scheme("http").host(base.host()).port(base.port()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build();
        // Swaps the client that BaseApi uses for every call, which is why close must set it back
        // to null.
        ReflectionHelpers.setStaticField(BaseApi.class, "okHttpClient", client);
    }

    RecordedRequest take(String path) throws InterruptedException {
        RecordedRequest request;
        // Requests for other paths are read and dropped. If 10 seconds pass with no request at
        // all, takeRequest returns null and the loop falls through to the AssertionError.
        while ((request = server.takeRequest(10, TimeUnit.SECONDS)) != null) {
            if (path.equals(request.getPath())) {
                return request;
            }
        }
        throw new AssertionError("no request for " + path);
    }

    /** Runs the main looper until condition holds, for work that other threads post to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 20 ms sleep plus 20 ms of main looper time, about 10
        // seconds, and tests the condition before each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    @Override
    public void close() throws IOException {
        ReflectionHelpers.setStaticField(BaseApi.class, "okHttpClient", null);
        server.shutdown();
    }
}
