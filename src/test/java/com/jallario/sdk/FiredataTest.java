package com.jallario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class FiredataTest extends SdkTestBase {

    @Test
    public void initSendsOpenAndEventsGzippedToLogHost() throws Exception {
        start();
        Firedata.event("home", "click", Props.eventProps("button", "ok"));

        Map<String, String> open = awaitEvent("/app", "open");
        assertEquals("demo", open.get("app_id"));
        assertEquals("test_channel", open.get("channel"));
        Map<String, String> click = awaitEvent("/home", "click");
        assertEquals("{\"button\":\"ok\"}", click.get("e_var"));
        assertTrue(click.get("line").endsWith("&sdk_version=3.1"));
    }
}
