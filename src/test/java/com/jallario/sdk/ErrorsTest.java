/*
 * Tests, against SdkTestBase's mock server, that an uncaught crash is uploaded and still handed to
 * the handler installed before it, that a handled exception is uploaded without a flush, and that
 * the WebView bridge exposes the ids and logs events under a prefix.
 */
package com.jallario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

/** Crash reporting, handled exceptions and the WebView bridge. */
public class ErrorsTest extends SdkTestBase {

    @Test
    public void crashIsSentThenThePreviousHandlerRuns() throws Exception {
        final AtomicReference<Throwable> previous = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // This handler only records what it receives, so the test can see whether the SDK passes
        // the crash on; the saved handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        try {
            start();
            Firedata.enableCrashReporting();
            IllegalStateException crash = new IllegalStateException("boom");
            // The installed handler is called directly on the test thread rather than by throwing,
            // so the crash path runs without ending the thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, previous.get());
            String stack = new JSONObject(awaitEvent("/error", "crash").get("e_var")).getString("stack");
            assertTrue(stack.startsWith("java.lang.IllegalStateException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void handledExceptionIsSentAtOnce() throws Exception {
        start();
        awaitEvent("/app", "open");
        Firedata.exception(new IllegalArgumentException("bad input"), "while parsing");

        Map<String, String> event = null;
        // Polls without calling flush, so the exception event must reach the server on its own
        // within about three seconds (30 rounds of 100 ms).
        for (int i = 0; i < 30 && event == null; i++) {
            Thread.sleep(100);
            event = findEvent("/error", "exception");
        }
        assertNotNull(event);
        JSONObject vars = new JSONObject(event.get("e_var"));
        assertEquals("java.lang.IllegalArgumentException", vars.getString("class"));
        assertEquals("while parsing", vars.getString("msg"));
        assertTrue(vars.getString("stack").startsWith("java.lang.IllegalArgumentException: bad input"));
    }

    @Test
    public void webviewBridgeLogsPrefixedEventsWithExtraProps() throws Exception {
        start();
        Firedata.onLogin("u7", null);
        WebView webView = new WebView(app);
        Firedata.bindWebview(webView, "h5", Props.eventProps("from", "web"));

        // bindWebview registers its bridge under the JavaScript name FiredataAPP; the shadow hands
        // back that object so its methods can be called as a page would.
        FiredataJsInterface bridge = (FiredataJsInterface) Shadows.shadowOf(webView).getJavascriptInterface("FiredataAPP");
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(3, bridge.getVersion());
        assertEquals("u7", bridge.getUserId());
        bridge.event("cart", "add", "{\"sku\":\"s1\"}");

        // The category cart arrives as /h5/cart, and e_var holds both the JSON passed from the
        // page and the props given to bindWebview.
        JSONObject vars = new JSONObject(awaitEvent("/h5/cart", "add").get("e_var"));
        assertEquals("s1", vars.getString("sku"));
        assertEquals("web", vars.getString("from"));
        assertEquals(Firedata.getGuid(), bridge.getGUID());
        assertEquals(Tracker.getInstance().getMac(), bridge.getMac());
    }
}
