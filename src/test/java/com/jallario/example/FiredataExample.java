package com.jallario.example;

import android.app.Application;
import android.content.Intent;

import com.jallario.sdk.Firedata;
import com.jallario.sdk.Props;
import com.jallario.sdk.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the SDK, with Robolectric as its Android host, against the stand-in server
 * (stubs/FiredataServer.java). Run: mvn -q test -Dtest=FiredataExample -Dfiredata.host=localhost:8070
 */
@RunWith(RobolectricTestRunner.class)
public class FiredataExample {

    @Test
    public void run() throws Exception {
        // The host's part: a device's battery broadcast, and the config server on this machine.
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100));
        Tracker.getInstance().setConfHost(System.getProperty("firedata.host", "localhost:8070"));

        // The app's part.
        Firedata.setDebug(true);
        Firedata.init(app, "demo", "example");
        Firedata.onLogin("alice", Firedata.toMap("level", "gold"));

        Firedata.pageViewStart("/home", Props.contentInfoSet("video", "v42"));
        Firedata.event("/home", "play", Props.eventProps("position", 12).event("quality", "hd"));
        Thread.sleep(300);
        Firedata.pageViewEnd("/home");

        for (int i = 0; i < 50 && Firedata.getConfigParam("welcome_text", null) == null; i++) {
            Thread.sleep(100);
        }
        System.out.println("welcome_text = " + Firedata.getConfigParam("welcome_text", "(no config)"));

        try {
            Integer.parseInt("not a number");
        } catch (NumberFormatException e) {
            Firedata.exception(e, "parsing the user's input");
        }

        Tracker.getInstance().flush();
        Thread.sleep(2000);
    }
}
