/*
 * Tests, on SdkTestBase's mock server, that page views upload as a pvStart and pvEnd pair, that
 * the user id and user vars reach later events and persist across restarts, that the A/B tag and
 * session id are set and renewed as expected, and that time in the background is not counted in a
 * page's time.
 */
package com.jallario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Page views, users, the A/B tag, sessions and foreground tracking. */
public class TrackingTest extends SdkTestBase {

    private static long pvtime(Map<String, String> event) throws Exception {
        // pvtime lives in the event's e_var JSON, not as a field of its own.
        return new JSONObject(event.get("e_var")).getLong("pvtime");
    }

    @Test
    public void pageViewSendsStartAndEndWithTimeAndContent() throws Exception {
        start();
        Firedata.pageViewStart("/detail", Props.contentInfoSet("video", "v1"));
        Thread.sleep(100);
        Firedata.pageViewEnd("/detail");

        Map<String, String> start = awaitEvent("/pv", "pvStart");
        Map<String, String> end = awaitEvent("/pv", "pvEnd");
        assertEquals("/detail", start.get("page"));
        assertEquals("video", start.get("c_ch"));
        assertEquals("v1", end.get("c_id"));
        assertEquals(start.get("transactionid"), end.get("transactionid"));
        // The page was shown for at least the 100 ms slept before pageViewEnd, so pvtime, in ms,
        // must be 100 or more.
        assertTrue(pvtime(end) >= 100);
    }

    @Test
    public void pageViewEndOfAnotherPageOrNoneRecordsNothing() throws Exception {
        start();
        // An end with no start, then an end for a page other than the one started: neither may
        // yield pvEnd.
        Firedata.pageViewEnd("/none");
        Firedata.pageViewStart("/a");
        Firedata.pageViewEnd("/b");
        Firedata.event("/marker", "done");

        // Waiting for the marker logged after both ends gives them time to be processed before
        // pvEnd is checked.
        awaitEvent("/marker", "done");
        assertNull(findEvent("/pv", "pvEnd"));
    }

    @Test
    public void loginPutsUidAndUvarsOnLaterEventsAndLogoutClearsThem() throws Exception {
        start();
        Firedata.onLogin("u1", Firedata.toMap("level", "gold"));
        Firedata.event("/shop", "buy", Props.contentInfoSet("video", "v1"));

        assertEquals("{\"userId\":\"u1\"}", awaitEvent("/user", "login").get("e_var"));
        Map<String, String> buy = awaitEvent("/shop", "buy");
        assertEquals("u1", buy.get("uid"));
        assertEquals("{\"level\":\"gold\"}", buy.get("uvars"));
        assertEquals("video", buy.get("c_ch"));
        assertEquals("v1", buy.get("c_id"));

        // After these edits and a restart, uvars must hold vip but no longer level, and the user
        // id must survive.
        Firedata.setUserInfo("vip", "yes");
        Firedata.removeUserInfo("level");
        restart();
        assertEquals("u1", Firedata.getUserId());
        Firedata.event("/shop", "view");
        assertEquals("{\"vip\":\"yes\"}", awaitEvent("/shop", "view").get("uvars"));

        Firedata.onLogout();
        assertEquals("{\"userId\":\"u1\"}", awaitEvent("/user", "logout").get("e_var"));
        // After logout the user id is the empty string, not null, and uvars becomes {}.
        assertEquals("", Firedata.getUserId());
        Firedata.event("/shop", "leave");
        assertEquals("{}", awaitEvent("/shop", "leave").get("uvars"));
    }

    @Test
    public void abTagGoesOnLaterEventsUntilCleared() throws Exception {
        start();
        Firedata.setABTest("B");
        Firedata.event("/ab", "on");
        assertEquals("B", awaitEvent("/ab", "on").get("ab"));
        // An empty tag clears it: the next event carries no ab field.
        Firedata.setABTest("");
        Firedata.event("/ab", "off");
        assertNull(awaitEvent("/ab", "off").get("ab"));
    }

    @Test
    public void sessionStaysWithinTimeoutAndRenewsAfterIt() throws Exception {
        start();
        Firedata.event("/s", "first");
        Firedata.event("/s", "second");
        String session = awaitEvent("/s", "first").get("session_id");
        assertEquals(session, awaitEvent("/s", "second").get("session_id"));

        // Moves the stored last event time 31 minutes back; commit writes it synchronously, so the
        // next event sees a gap past the session timeout and gets a new session_id.
        app.getSharedPreferences("com.jallario.sdk." + app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("com.jallario.sdk.lastEventTime", System.currentTimeMillis() - 31 * 60 * 1000L)
                .commit();
        Firedata.event("/s", "later");
        assertNotEquals(session, awaitEvent("/s", "later").get("session_id"));
    }

    @Test
    public void timeInBackgroundDoesNotCountInPageTime() throws Exception {
        start();
        Firedata.enableForegroundTracking(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        long started = System.currentTimeMillis();
        Firedata.pageViewStart("/fg");

        // Pausing the only activity, then idling the main looper by 600 ms, runs main-thread work
        // posted with up to that delay; the 2 s sleep is the time spent away.
        activity.pause();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Thread.sleep(2000);
        activity.resume();
        // the time in background comes off on the log thread: let it get there before the page ends
        Firedata.event("/fg", "back");
        awaitEvent("/fg", "back");
        Firedata.pageViewEnd("/fg");
        long shown = System.currentTimeMillis() - started;

        // About 2 s of the page's life was in the background, so pvtime must fall more than 1 s
        // short of the whole time shown, e.g. under 1300 ms if shown is 2300 ms.
        assertTrue(pvtime(awaitEvent("/pv", "pvEnd")) < shown - 1000);
    }
}
