/*
 * Tests, against SdkTestBase's mock server, that init reads the app key and channel, that the
 * server config is fetched with the device guid and kept for the next start, and that events
 * upload with their props even when uploads fail, the queue overflows or the log host is
 * blackHole.
 */
package com.jallario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Starting the SDK, the server config and event upload. */
public class FiredataTest extends SdkTestBase {

    @Test
    public void initSendsOpenAndEventsGzippedToLogHost() throws Exception {
        start();
        Map<String, String> open = awaitEvent("/app", "open");
        assertEquals("demo", open.get("app_id"));
        assertEquals("test_channel", open.get("channel"));

        // The category home, without a leading slash, must arrive as /home; Props and a toMap map
        // both end up as JSON in e_var.
        Firedata.event("home", "click", Props.eventProps("button", "ok"));
        Firedata.event("/home", "scroll", Firedata.toMap("depth", "3"));
        Map<String, String> click = awaitEvent("/home", "click");
        assertEquals("{\"button\":\"ok\"}", click.get("e_var"));
        assertTrue(click.get("line").endsWith("&sdk_version=3.1"));
        assertEquals("{\"depth\":\"3\"}", awaitEvent("/home", "scroll").get("e_var"));
        // the open upload's response was closed, so its connection served this upload too
        assertNotEquals("0", click.get("connection_use"));
    }

    @Test
    public void eventsStillFlowAfterAConfigValueOfAnotherTypeFailsOnTheLogThread() throws Exception {
        // max_event_count here is the JSON string "5", not a number; the test passes if an event
        // logged afterwards still uploads.
        config = "{\"log_host\":\"" + host() + "\",\"max_event_count\":\"5\"}";
        start();
        Firedata.event("/after", "config");
        awaitEvent("/after", "config");
    }

    @Test
    public void initReadsAppKeyAndChannelFromMetaData() throws Exception {
        assertThrows(NullPointerException.class, () -> Firedata.init(null, "demo", "c"));
        // With no firedata_appkey meta-data, init(app) throws a NullPointerException whose message
        // names that key.
        NullPointerException noKey = assertThrows(NullPointerException.class, () -> Firedata.init(app));
        assertTrue(noKey.getMessage().contains("firedata_appkey"));

        // Edits the package info Robolectric returns, so init(app) now finds the key and channel
        // in the application's meta-data.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("firedata_appkey", "demo");
        info.applicationInfo.metaData.putString("firedata_channel", "store");
        Tracker.getInstance().setConfHost(host());
        Firedata.init(app);

        assertEquals("store", awaitEvent("/app", "open").get("channel"));
    }

    @Test
    public void configComesFromServerAndStaysForNextStart() throws Exception {
        config = "{\"log_host\":\"" + host() + "\",\"greeting\":\"hi\"}";
        start();
        awaitConfig("greeting");

        assertEquals("hi", Firedata.getConfigParam("greeting", "none"));
        assertEquals("none", Firedata.getConfigParam("missing", "none"));
        assertTrue(configRequests.get(0).getHeader("guid").matches("[0-9a-f]{32}"));

        // A null config makes the server answer 404, so after restart the greeting can only come
        // from what the first start stored.
        config = null;
        restart();
        assertEquals("hi", Firedata.getConfigParam("greeting", "none"));
    }

    @Test
    public void failedUploadsKeepEventsBatchedAndTheOldestDropPastMaxEventCount() throws Exception {
        // Eight events with room for five and batches of two: the three oldest, e0 to e2, must
        // never be accepted, e3 to e7 must be, and no upload may carry more than two events.
        config = "{\"log_host\":\"" + host() + "\",\"max_event_count\":5,\"event_upload_batch\":2}";
        // Uploads fail with 500 until the code is switched to 200 below, once e3 has been seen in
        // a failed upload.
        uploadCode = 500;
        start();
        awaitConfig("max_event_count");
        for (int i = 0; i < 8; i++) {
            Firedata.event("/batch", "e" + i);
        }
        for (int i = 0; i < 50 && findEvent("/batch", "e3", 500) == null; i++) {
            Tracker.getInstance().flush();
            Thread.sleep(100);
        }
        assertNotNull(findEvent("/batch", "e3", 500));

        uploadCode = 200;
        for (int i = 3; i < 8; i++) {
            awaitEvent("/batch", "e" + i);
        }
        for (int i = 0; i < 3; i++) {
            assertNull(findEvent("/batch", "e" + i));
        }
        Map<String, Integer> perUpload = new HashMap<String, Integer>();
        // Counts events per upload number, over failed and accepted uploads alike.
        for (Map<String, String> event : uploaded) {
            Integer n = perUpload.get(event.get("upload"));
            perUpload.put(event.get("upload"), n == null ? 1 : n + 1);
        }
        for (int n : perUpload.values()) {
            assertTrue(n <= 2);
        }
    }

    @Test
    public void blackHoleLogHostDropsEvents() throws Exception {
        config = "{\"log_host\":\"blackHole\"}";
        start();
        awaitConfig("log_host");
        Firedata.event("/lost", "e");

        // The constructor is private, so this is the one static instance the SDK also writes to;
        // its count reaching zero while the server got nothing shows the events left the store
        // without an upload.
        EventStore store = EventStore.getInstance(app);
        for (int i = 0; i < 50 && store.getEventCount() > 0; i++) {
            Tracker.getInstance().flush();
            Thread.sleep(100);
        }
        assertEquals(0, store.getEventCount());
        assertTrue(uploaded.isEmpty());
    }
}
