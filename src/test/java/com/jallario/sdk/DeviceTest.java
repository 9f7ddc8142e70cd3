/*
 * Robolectric tests, on top of SdkTestBase's mock server, for the device guid and its visit count,
 * a custom guid, the device and location fields in uploaded events, an Arabic locale without a
 * window service, and the debug-level log switch. Each test reads the fields back from events the
 * server decoded.
 */
package com.jallario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The device id, device info and the debug log. */
public class DeviceTest extends SdkTestBase {

    /**
     * The base keeps the EventStore and preferences across restart, so the guid of the first open
     * must come back after a new Tracker starts, while guidvc, 1 on the first open, grows with
     * later starts.
     */
    @Test
    public void guidStaysAcrossRestartsAndCountsVisits() throws Exception {
        start();
        Map<String, String> open = awaitEvent("/app", "open");
        String guid = Firedata.getGuid();
        assertTrue(guid.matches("[0-9a-f]{32}"));
        assertEquals(guid, open.get("guid"));
        assertEquals("1", open.get("guidvc"));

        // Setting a guid after start leaves getGuid unchanged.
        Tracker.getInstance().setGuid("9774d56d682e549c");
        assertEquals(guid, Firedata.getGuid());

        restart();
        assertEquals(guid, awaitEvent("/app", "open").get("guid"));
        restart();
        open = awaitEvent("/app", "open");
        assertTrue(Long.parseLong(open.get("guidvc")) > 1);
    }

    @Test
    public void customGuidWins() throws Exception {
        // Called before start, so the custom id is in place when the open event is built.
        Tracker.getInstance().setCustomGUID("custom-device");
        start();
        assertEquals("custom-device", awaitEvent("/app", "open").get("guid"));
        assertEquals("custom-device", Firedata.getGuid());
    }

    @Test
    public void headerHasDeviceInfoAndLocationOnlyWhileAllowed() throws Exception {
        // Before the permission is granted and before start, both calls throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Tracker.getInstance().enableLocationListening());
        assertThrows(IllegalStateException.class, () -> Tracker.getInstance().disableLocationListening());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(121.25);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled and holds a last known fix of 31.5, 121.25, which the
        // uploaded lat and lng must repeat.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        start();

        Tracker.getInstance().enableLocationListening();
        Firedata.event("/loc", "on");
        Map<String, String> on = awaitEvent("/loc", "on");
        assertEquals("31.5", on.get("lat"));
        assertEquals("121.25", on.get("lng"));
        assertEquals("android", on.get("os_name"));
        // The base's sticky battery broadcast is level 45 of scale 50, so 45 / 50 * 100 = 90 is
        // expected under elctricity.
        assertEquals("90", on.get("elctricity"));
        assertTrue(on.get("timezone").matches("T[+-]\\d\\d:\\d\\d"));
        for (String key : new String[]{"app_name", "d_model", "os_version", "country", "width", "height", "network_type"}) {
            assertTrue(key, on.containsKey(key));
        }

        Tracker.getInstance().disableLocationListening();
        Firedata.event("/loc", "off");
        assertNull(awaitEvent("/loc", "off").get("lat"));
    }

    @Test
    public void headerStaysWholeInAnArabicLocaleWithNoWindowService() throws Exception {
        Locale saved = Locale.getDefault();
        // ar-EG becomes the default locale; the finally block restores the saved one so later
        // tests keep theirs.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            Tracker.getInstance().setConfHost(host());
            // Calls init directly rather than start so it can pass a context whose WINDOW_SERVICE
            // lookup returns null; width must then come out as 0.
            Firedata.init(new ContextWrapper(app) {
                @Override
                public Object getSystemService(String name) {
                    return Context.WINDOW_SERVICE.equals(name) ? null : super.getSystemService(name);
                }
            }, "demo", "c");
            Map<String, String> open = awaitEvent("/app", "open");
            assertEquals("0", open.get("width"));
            // \d in a Java regex matches only ASCII digits, so a timezone written with other
            // digits fails here.
            assertTrue(open.get("timezone").matches("T[+-]\\d\\d:\\d\\d"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void debugLinesShowOnlyAfterSetDebug() throws Exception {
        start();
        awaitEvent("/app", "open");
        // The base turned debug off before this test, so the open event leaves no debug-level line
        // under Tracker.TAG.
        assertFalse(hasDebugLine());

        Firedata.setDebug(true);
        Firedata.event("/debug", "on");
        awaitEvent("/debug", "on");
        assertTrue(hasDebugLine());
    }

    /**
     * True when ShadowLog holds any DEBUG entry for Tracker.TAG.
     */
    private static boolean hasDebugLine() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.TAG)) {
            if (item.type == Log.DEBUG) {
                return true;
            }
        }
        return false;
    }
}
