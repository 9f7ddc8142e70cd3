/*
 * Sets up, for each Robolectric test, a fresh Tracker, a MockWebServer and a sticky battery
 * broadcast, and afterwards tears down the server, the Tracker's threads and the EventStore
 * singleton. Tests drive the SDK through Firedata and then poll: awaitEvent flushes until a
 * matching event has been accepted, findEvent looks without waiting. start points the SDK at the
 * server and inits it; restart first replaces the Tracker, as a new process would.
 */
package com.jallario.sdk;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.jallario.device.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Serves the config for app key "demo" from a MockWebServer whose log_host points back at it,
 * and keeps every uploaded event as a map of its decoded fields, with the
 * number of its upload, the response code and the request's place on its connection
 * ("connection_use", 0 on a new one). Uploads are answered with a short body, as a log server may.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected MockWebServer server = new MockWebServer();
    protected Application app;
    /**
     * volatile because the dispatcher reads config and uploadCode on the server's thread while
     * tests change them on their own.
     */
    protected volatile String config;
    protected volatile int uploadCode = 200;
    /**
     * serve adds to both lists under their own lock, as the test thread reads them concurrently.
     */
    protected final List<Map<String, String>> uploaded = new ArrayList<Map<String, String>>();
    protected final List<RecordedRequest> configRequests = new ArrayList<RecordedRequest>();
    protected final AtomicInteger uploads = new AtomicInteger();

    @Before
    public void setUpSdk() throws Exception {
        resetTracker();
        // The debug flag is static and survives earlier tests, so it is reset to off.
        Logger.setDebug(false);

        app = RuntimeEnvironment.getApplication();
        // Sticky, so the battery state stays available after the send; level 45 of scale 50 is
        // what DeviceTest expects to see as 90.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 50));
        // The dispatcher is set before start so the first request already goes through serve.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
        server.start();
        config = "{\"log_host\":\"" + host() + "\"}";
    }

    @After
    public void tearDownSdk() throws Exception {
        server.shutdown();
        Tracker.instance.logThread.quit();
        Tracker.instance.httpThread.quit();
        // Closes and clears EventStore's private static instance by reflection, so the next test
        // opens the database anew instead of reusing this one.
        Field field = EventStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        EventStore store = (EventStore) field.get(null);
        if (store != null) {
            store.close();
        }
        field.set(null, null);
    }

    /** A new Tracker, as in a new process; the EventStore and preferences stay. */
    protected void resetTracker() {
        // Tracker.instance must already be set, since its threads are quit before it is replaced.
        Tracker old = Tracker.instance;
        old.logThread.quit();
        old.httpThread.quit();
        Tracker.instance = new Tracker();
    }

    protected String host() {
        // host:port with no scheme, as passed to setConfHost and written into log_host.
        return server.getHostName() + ":" + server.getPort();
    }

    protected void start() {
        Tracker.getInstance().setConfHost(host());
        Firedata.init(app, "demo", "test_channel");
    }

    /** A new process: a new Tracker started again, with what was uploaded so far forgotten. */
    protected void restart() {
        resetTracker();
        // Without clearing, awaitEvent after restart would match the previous process's open
        // event.
        synchronized (uploaded) {
            uploaded.clear();
        }
        start();
    }

    protected void awaitConfig(String key) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, and returns without failing if the
        // key never appears.
        for (int i = 0; i < 100 && Firedata.getConfigParam(key, null) == null; i++) {
            Thread.sleep(100);
        }
    }

    private MockResponse serve(RecordedRequest request) {
        if (request.getPath().equals("/sdk/an/demo.json")) {
            synchronized (configRequests) {
                configRequests.add(request);
            }
            return config == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setBody(config);
        }
        if (!request.getPath().equals("/log/v3/demo/android_event")) {
            return new MockResponse().setResponseCode(404);
        }
        // Read once so every event of this upload records the same code, even if a test changes
        // uploadCode meanwhile.
        int code = uploadCode;
        // Upload numbers start at 1 and grow across the whole test.
        String upload = String.valueOf(uploads.incrementAndGet());
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new GZIPInputStream(request.getBody().inputStream()), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                Map<String, String> event = new HashMap<String, String>();
                for (String field : line.split("&")) {
                    // A limit of 2 keeps any '=' inside the value: "a=b=c" gives key a and value
                    // b=c.
                    String[] kv = field.split("=", 2);
                    event.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
                event.put("line", line);
                event.put("upload", upload);
                event.put("code", String.valueOf(code));
                event.put("connection_use", String.valueOf(request.getSequenceNumber()));
                synchronized (uploaded) {
                    uploaded.add(event);
                }
            }
        } catch (IOException e) {
            // A body that isn't gzip or can't be read gets 400; events parsed before the error
            // stay recorded.
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setResponseCode(code).setBody("ok");
    }

    /** Flushes until an event with this e_cat and e_act has been uploaded. */
    protected Map<String, String> awaitEvent(String cat, String act) throws InterruptedException {
        // Up to 100 rounds of look, flush and sleep 100 ms, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            Map<String, String> event = findEvent(cat, act);
            if (event != null) {
                return event;
            }
            Tracker.getInstance().flush();
            Thread.sleep(100);
        }
        fail("no upload of " + cat + " " + act + " in " + uploaded);
        return null;
    }

    /** An event that the server took with a 200. */
    protected Map<String, String> findEvent(String cat, String act) {
        return findEvent(cat, act, 200);
    }

    protected Map<String, String> findEvent(String cat, String act, int code) {
        synchronized (uploaded) {
            for (Map<String, String> event : uploaded) {
                // Returns the first match in upload order; an event from a 500 upload never
                // matches the default 200.
                if (cat.equals(event.get("e_cat")) && act.equals(event.get("e_act"))
                        && String.valueOf(code).equals(event.get("code"))) {
                    return event;
                }
            }
        }
        return null;
    }
}
