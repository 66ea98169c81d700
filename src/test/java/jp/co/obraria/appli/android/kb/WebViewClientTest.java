/*
 * Exercises the WebViewClient that openPage installs, calling its hooks directly as the WebView
 * would. Requests tagged nativecache, resourcedata or nativefont in the query are answered from a
 * local HTTP server, the app's files folder or the assets, and a refused request gets null.
 * Further tests cover link routing, load events passed to the engine, and HTTP authentication by
 * host.
 */
package jp.co.obraria.appli.android.kb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import standin.Engine;

public class WebViewClientTest extends AppTestBase {
    private WebViewController page;
    private WebViewClient client;

    private void open() {
        page = openPage("http://127.0.0.1:8080/", true);
        client = shadowOf(page.webView).getWebViewClient();
    }

    /**
     * Builds a minimal GET request for the URL, not for the main frame and with no headers; only
     * the URL changes between calls.
     */
    private WebResourceResponse request(final String url) {
        return client.shouldInterceptRequest(page.webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }

    /** Reads a response body as the WebView does, in chunks, then closes it. */
    private static byte[] body(final WebResourceResponse response) throws IOException {
        final InputStream in = response.getData();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 7-byte buffer makes the 15-byte body arrive in reads of 7, 7 and 1, so a response that
        // yields its data in pieces is also checked.
        final byte[] buffer = new byte[7];
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Writes the data under the app's files folder, creating parent folders first, and returns the
     * file so that tests can compare paths.
     */
    private File appFile(final String path, final byte[] data) throws IOException {
        final File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void nativeCacheIsFetchedOnceThenServedFromTheCacheAndUnknownTypesGoToTheNetwork() throws IOException {
        open();
        final byte[] image = "png image bytes".getBytes();
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port; each request to /img/ counts as a hit and is
        // answered with the same PNG bytes.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        try {
            // The version in the query becomes a prefix of the cached name, so version=3 and a.png
            // give webcache/3_a.png.
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/a.png?nativecache&version=3";
            assertArrayEquals(image, body(request(url)));
            assertArrayEquals(image, Files.readAllBytes(new File(activity.getFilesDir(), "webcache/3_a.png").toPath()));
            // The second request is served from the cache file with the image/png type, and the
            // hit count staying at 1 proves it.
            final WebResourceResponse cached = request(url);
            assertEquals("image/png", cached.getMimeType());
            assertArrayEquals(image, body(cached));
            assertEquals(1, hits.get());
            // Without a version, and on a port where nothing listens, the client returns null and
            // leaves the load to the WebView.
            assertNull(request("http://127.0.0.1:1/img/a.png?nativecache"));
            // A resourcedata request with a type the client does not know is fetched from the
            // network, which raises the hits to 2.
            final String unknownType = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/b.png?resourcedata&type=unknown";
            assertArrayEquals(image, body(request(unknownType)));
            assertEquals(2, hits.get());

            // For version 4 the cache file is checked only after the whole stream has been read in
            // 64-byte pieces and closed.
            final InputStream whole = request(url.replace("version=3", "version=4")).getData();
            while (whole.read(new byte[64]) != -1) {
            }
            whole.close();
            assertArrayEquals(image, Files.readAllBytes(new File(activity.getFilesDir(), "webcache/4_a.png").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resourceDataIsReadFromTheAppFiles() throws IOException {
        open();
        // The files sit in the folders that the types map to (item, avatar/json, avatar/texture),
        // while secret.png lies outside all of them.
        appFile("item/sword.png", "sword".getBytes());
        appFile("avatar/json/me.json", "{}".getBytes());
        final File texture = appFile("avatar/texture/me.png", "texture".getBytes());
        appFile("secret.png", "secret".getBytes());

        assertArrayEquals("sword".getBytes(), body(request("http://127.0.0.1:1/x/sword.png?resourcedata&type=item")));
        // avatar_json answers with the application/json type.
        final WebResourceResponse json = request("http://127.0.0.1:1/x/me.json?resourcedata&type=avatar_json");
        assertEquals("application/json", json.getMimeType());
        assertArrayEquals("{}".getBytes(), body(json));
        assertArrayEquals("texture".getBytes(), body(request("http://127.0.0.1:1/x/me.png?resourcedata&type=avatar_texture")));
        // An avatar_texture request also calls the engine's getImageData with the texture file's
        // full path.
        assertEquals("getImageData(" + texture.getPath() + ")", Engine.calls("getImageData").get(0));
        // A file parameter that climbs out of the folder with ../ gets null, so secret.png is not
        // served.
        assertNull(request("http://127.0.0.1:1/x/a.png?resourcedata&type=item&file=../secret.png"));
    }

    @Test
    public void nativeFontIsServedFromTheAssets() throws IOException {
        open();
        // The path after the host, fonts/test.otf, is read from the assets and served as
        // application/x-font-otf.
        final WebResourceResponse font = request("http://127.0.0.1:1/fonts/test.otf?nativefont");
        assertEquals("application/x-font-otf", font.getMimeType());
        final InputStream asset = activity.getAssets().open("fonts/test.otf");
        assertArrayEquals(asset.readAllBytes(), body(font));
    }

    @Test
    public void linksGoToMailEngineOrPage() {
        open();
        // A mailto link is handled by starting an ACTION_SENDTO activity that carries the same
        // link as its data.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "mailto:support@example.com"));
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "application://scene?func=showMypage&id=1"));
        assertEquals("shouldStartLoadURL(application://scene?func=showMypage&id=1)", Engine.calls("shouldStartLoadURL").get(0));
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "application://scene?id=1"));
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://127.0.0.1:8080/next"));
    }

    @Test
    public void loadEventsReachEngineAndAuthIsAnswered() {
        open();
        // The fade view is shown first so that onPageFinished has something to hide.
        page.showFadeView();
        client.onPageFinished(page.webView, "http://127.0.0.1:8080/");
        idle();
        assertEquals(View.GONE, page.fadeView.getVisibility());

        // The error code, description and failing URL reach the engine unchanged and in that
        // order.
        client.onReceivedError(page.webView, -2, "host lookup", "http://127.0.0.1:8080/x");
        assertEquals("didFailLoadWithError(-2, host lookup, http://127.0.0.1:8080/x)", Engine.calls("didFailLoadWithError").get(0));

        final String[] answer = new String[2];
        // For the page's own host, the client proceeds with non-null credentials.
        client.onReceivedHttpAuthRequest(page.webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }
        }, "127.0.0.1", "realm");
        assertNotNull(answer[0]);
        assertNotNull(answer[1]);

        final boolean[] cancelled = new boolean[1];
        // For any other host, proceed must not be called and the request must be cancelled.
        client.onReceivedHttpAuthRequest(page.webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                throw new AssertionError("credentials sent to another host");
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "other.example", "realm");
        assertTrue(cancelled[0]);
    }
}
