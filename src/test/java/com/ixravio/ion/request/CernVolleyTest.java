/*
 * Runs the Cern request classes against a real HTTP server on the loopback address, whose single
 * handler answers by path. It echoes request headers as JSON, sets two cookies, counts hits, sends
 * lenient booleans, serves a small PNG, or returns a 500; any other path gets an empty 200. Each
 * test queues requests on a queue from CernVolley.newRequestQueue, then idles the Robolectric main
 * looper until its recorder has seen enough finishes, because callbacks are delivered there. The
 * static cookie manager is nulled before each queue is built, and the count field is server-side
 * state that the cache and delay tests read back.
 */
package com.ixravio.ion.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixravio.ion.gson.MultiFormatBooleanDeserializer;
import com.ixravio.ion.log.Logger;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CernVolleyTest {

    /** Records the callbacks in the order they came. */
    static class Recorder<T> implements CernResponseListener<CernResponse<T>> {
        final List<String> calls = new ArrayList<>();
        final List<T> data = new ArrayList<>();
        VolleyError error;

        public void onResponse(CernResponse<T> response) {
            calls.add("response");
            data.add(response.data);
        }

        public void onErrorResponse(VolleyError error) {
            calls.add("error");
            this.error = error;
        }

        public void onNoContent(CernResponse<T> response) {
            calls.add("noContent");
        }

        public void onRequestFinished() {
            calls.add("finished");
        }
    }

    /**
     * Target type for the /flags JSON. The fields are boxed Booleans so that Gson applies the
     * registered Boolean deserializer to the string "1" and the number 0.
     */
    public static class Flags {
        Boolean active;
        Boolean download;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The server thread increments this and the test thread reads it, so it is atomic. Each /count
     * hit returns the new value, so the value shows how many requests really reached the network.
     */
    private final AtomicInteger count = new AtomicInteger();
    private HttpServer server;
    private String base;
    private RequestQueue queue;
    private byte[] png;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A 2x3 bitmap is compressed to PNG, so the bitmap test can check that the decoded height
        // is 3.
        Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        png = image.toByteArray();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] body = new byte[0];
            if (path.equals("/headers")) {
                JsonObject sent = new JsonObject();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    // Header names are lower-cased so tests can look them up in one case. Several
                    // values of one header are joined with "; ", so repeated Cookie headers show
                    // up as one string.
                    sent.addProperty(header.getKey().toLowerCase(Locale.ROOT), String.join("; ", header.getValue()));
                }
                body = sent.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/login")) {
                // Two cookies are set: one whose name the session-clearing call removes, and one
                // that must survive it.
                exchange.getResponseHeaders().add("Set-Cookie", "_ion_server_session_id=s1; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "remember=me; Path=/");
            } else if (path.equals("/count")) {
                body = String.valueOf(count.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/flags")) {
                body = "{\"active\": \"1\", \"download\": 0}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/image")) {
                body = png;
            } else if (path.equals("/fail")) {
                status = 500;
                body = "broken".getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer to send no body, while 0 would mean a chunked body.
            // The empty-path and login replies are therefore bodiless 200s.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        CernVolley.cookieManager = null;
        queue = CernVolley.newRequestQueue(context, (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    @After
    public void stopServer() {
        queue.stop();
        server.stop(0);
    }

    /** Queues the request and runs the main looper until its listener has finished as often as given. */
    private <T> Recorder<T> send(Request<?> request, Recorder<T> recorder, int finishes) throws InterruptedException {
        queue.add(request);
        long deadline = System.currentTimeMillis() + 10000;
        while (Collections.frequency(recorder.calls, "finished") < finishes && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return recorder;
    }

    private JsonObject sentHeaders() throws InterruptedException {
        Recorder<String> headers = new Recorder<>();
        CernStringRequest request = new CernStringRequest(base + "/headers", headers, context);
        // Caching is off so that each header probe really reaches the server and echoes the
        // current cookies instead of an earlier cached reply.
        request.setShouldCache(false);
        // Parses the first body delivered as a JSON object keyed by lower-cased header name.
        return JsonParser.parseString(send(request, headers, 1).data.get(0)).getAsJsonObject();
    }

    @Test
    public void stringJsonAndBitmapRequestsCarryTheCommonHeadersAndDeliverTheirBodies() throws Exception {
        Recorder<String> headers = new Recorder<>();
        CernStringRequest request = new CernStringRequest(base + "/headers", headers, context);
        request.addHeader("X-Extra", "yes");
        send(request, headers, 1);
        // Exactly one response followed by one finish, with no other callback.
        assertEquals(List.of("response", "finished"), headers.calls);
        JsonObject sent = JsonParser.parseString(headers.data.get(0)).getAsJsonObject();
        assertEquals("*/*", sent.get("accept").getAsString());
        // The language comes from the default locale and is followed by a hyphen and a region
        // part.
        assertTrue(sent.get("accept-language").getAsString().startsWith(Locale.getDefault().getLanguage() + "-"));
        assertEquals("com.ixravio.iris", sent.get("ixravio-app-id").getAsString());
        assertEquals("My Care", sent.get("ixravio-app-name").getAsString());
        assertEquals("2.0.1", sent.get("ixravio-app-version").getAsString());
        assertEquals(TimeZone.getDefault().getID(), sent.get("device-timezone").getAsString());
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, sent.get("ixravio-correlation-id").getAsString().length());
        assertEquals("yes", sent.get("x-extra").getAsString());

        Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, new MultiFormatBooleanDeserializer()).create();
        Recorder<Flags> parsed = new Recorder<>();
        // The request uses the caller's Gson with the lenient Boolean adapter, so "1" becomes true
        // and 0 becomes false.
        send(new CernJsonRequest<>(Request.Method.GET, base + "/flags", parsed, null, Flags.class, gson, context), parsed, 1);
        assertTrue(parsed.data.get(0).active);
        assertFalse(parsed.data.get(0).download);

        Recorder<Bitmap> image = new Recorder<>();
        send(new CernBitmapRequest(Request.Method.GET, base + "/image", image, null, context), image, 1);
        assertEquals(3, image.data.get(0).getHeight());
    }

    @Test
    public void aRequestWithoutContextIsBuiltAndTheNextOneStillSendsTheBuildDate() throws Exception {
        // The static buildDate is cleared and a request is built with a null context, which must
        // not throw. The next request, made with a context, must still send a non-empty build
        // header.
        CernRequest.buildDate = null;
        new CernStringRequest(base + "/count", new CernResponseListenerImpl<CernResponse<String>>(), null);

        assertFalse(sentHeaders().get("ixravio-app-build").getAsString().isEmpty());
    }

    @Test
    public void emptyFailedAndUnparsableBodiesReachTheirCallbacks() throws Exception {
        Recorder<String> empty = new Recorder<>();
        // /empty matches no branch of the handler, so the server sends a bodiless 200 and the
        // listener gets onNoContent instead of onResponse.
        assertEquals(List.of("noContent", "finished"), send(new CernStringRequest(base + "/empty", empty, context), empty, 1).calls);

        Recorder<String> failed = new Recorder<>();
        assertEquals(List.of("error", "finished"), send(new CernStringRequest(base + "/fail", failed, context), failed, 1).calls);
        // logVolleyError writes the prefix, the status code and the body of the error's network
        // response as the newest Logger entry.
        CernVolley.logVolleyError("Fetch failed", failed.error);
        List<String> logs = Logger.getLogs();
        String logged = logs.get(logs.size() - 1);
        assertTrue(logged.contains("Fetch failed statusCode: 500"));
        assertTrue(logged.contains("body: broken"));

        Recorder<Flags> unparsable = new Recorder<>();
        // /count answers with a bare number, which Gson cannot turn into a Flags object, so
        // parsing fails and onErrorResponse is called before the finish.
        send(new CernJsonRequest<>(base + "/count", unparsable, Flags.class, context), unparsable, 1);
        assertEquals(List.of("error", "finished"), unparsable.calls);
    }

    private static List<String> names(List<HttpCookie> cookies) {
        List<String> names = new ArrayList<>();
        for (HttpCookie cookie : cookies) {
            names.add(cookie.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void cookiesAreSentBackKeptInTheirFileAndOnlySessionCookiesCleared() throws Exception {
        Recorder<String> login = new Recorder<>();
        send(new CernStringRequest(base + "/login", login, context), login, 1);

        // The cookies stored from the login reply are sent back on the next request to the same
        // host.
        String cookie = sentHeaders().get("cookie").getAsString();
        assertTrue(cookie.contains("_ion_server_session_id=s1"));
        assertTrue(cookie.contains("remember=me"));
        // A new PersistentCookieStore reads the file written for this context, so it sees both
        // cookies.
        assertEquals(List.of("_ion_server_session_id", "remember"), names(new PersistentCookieStore(context).getCookies()));

        // Only the session cookie is removed, both from the stored file and from the cookies sent
        // on later requests.
        CernVolley.clearSessionCookie(context);
        assertEquals(List.of("remember"), names(new PersistentCookieStore(context).getCookies()));
        assertFalse(sentHeaders().get("cookie").getAsString().contains("_ion_server_session_id"));

        // The cookie file is named after the store class, with .json added, and sits in the app's
        // files directory.
        File file = new File(context.getFilesDir(), PersistentCookieStore.class.getName() + ".json");
        // Truncated JSON: a new store must come up empty and delete the unreadable file.
        Files.write(file.toPath(), "{\"http://127.0.0.1\": [{".getBytes(StandardCharsets.UTF_8));
        assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void memoryCacheServesACachedGetAndHonoursInvalidate() throws Exception {
        Recorder<String> first = new Recorder<>();
        // The first GET reaches the server, which counts 1, and the reply is kept in the queue's
        // memory cache.
        assertEquals(List.of("1"), send(new CernStringRequest(base + "/count", first, context), first, 1).data);

        Recorder<String> cached = new Recorder<>();
        CernStringRequest again = new CernStringRequest(base + "/count", cached, context);
        // The second GET is answered twice, first from the cache with "1" and then from the server
        // with "2", so send waits for two finishes.
        assertEquals(List.of("1", "2"), send(again, cached, 2).data);

        // With fullExpire true the entry is fully expired, so the next GET is not served from the
        // cache and only the server's "3" arrives.
        queue.getCache().invalidate(again.getCacheKey(), true);
        Recorder<String> fresh = new Recorder<>();
        assertEquals(List.of("3"), send(new CernStringRequest(base + "/count", fresh, context), fresh, 1).data);
    }

    @Test
    public void delaySimulatingStackWaitsItsSettingBeforeSending() throws Exception {
        DelaySimulatingStack stack = new DelaySimulatingStack(null, null);
        stack.setNetworkDelay(300);
        long start = System.nanoTime();
        // performRequest runs on the test thread. The elapsed time therefore includes the 300 ms
        // delay, which the 300_000_000 ns check shows is in milliseconds, and the count shows the
        // request still reached the server once.
        stack.performRequest(new CernStringRequest(base + "/count", new CernResponseListenerImpl<CernResponse<String>>(), context), new HashMap<String, String>());

        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertEquals(1, count.get());
    }

    @Test
    public void aCancelHandlerThatSaysNoKeepsTheRequestAlive() {
        CernStringRequest request = new CernStringRequest(base + "/count", new CernResponseListenerImpl<CernResponse<String>>(), context);
        // A handler that returns false vetoes cancel, so the request stays uncancelled.
        request.setCancelHandler(cancelled -> false);
        request.cancel();
        assertFalse(request.isCanceled());

        // The handler receives the request being cancelled, and returning true lets the cancel go
        // through.
        request.setCancelHandler(cancelled -> cancelled == request);
        request.cancel();
        assertTrue(request.isCanceled());
    }
}
