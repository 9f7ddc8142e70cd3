/*
 * Plain JUnit tests, without SdkTestBase and so without a server or Tracker, for Props copying,
 * Firedata.toMap, the JSON round trip in JsonUtils and the hex and MD5 helpers in Md5Util.
 */
package com.jallario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallario.device.JsonUtils;
import com.jallario.device.Md5Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/** Props, Firedata.toMap, JsonUtils and Md5Util. */
public class HelpersTest {

    @Test
    public void propsCopyIsIndependentOfItsSource() {
        Props props = Props.eventProps("a", 1).content("c", "x").user("u", "y").contentInfo("video", "v1");
        Props copy = props.copy();
        // Adding to the copy must not show up in the source, while every field of the source is
        // carried over.
        copy.event("b", 2);

        assertFalse(props.eventVars.containsKey("b"));
        assertEquals(1, copy.eventVars.get("a"));
        assertEquals("x", copy.contentVars.get("c"));
        assertEquals("y", copy.userVars.get("u"));
        assertEquals("video", copy.contentCat);
        assertEquals("v1", copy.contentId);
    }

    @Test
    public void toMapAndJsonRoundTrip() {
        // Arguments alternate key and value, so four strings make a map of two entries.
        Map<String, Object> map = Firedata.toMap("k1", "v1", "k2", "v2");
        assertEquals(2, map.size());
        assertEquals("v2", map.get("k2"));
        assertEquals(map, JsonUtils.fromJson(JsonUtils.toJson(map)));
        assertEquals("{}", JsonUtils.toJson(null));
        assertTrue(JsonUtils.fromJson("not json").isEmpty());
    }

    @Test
    public void md5GivesUppercaseHexAndNullForAFolder() throws Exception {
        // Each byte becomes two uppercase hex digits: 0 gives 00, -1 (0xFF unsigned) gives FF, 16
        // gives 10.
        assertEquals("00FF10", Md5Util.toHex(new byte[]{0, -1, 16}));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.md5("abc"));
        File file = File.createTempFile("md5", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Md5Util.md5File(file));
        // md5File of the file's parent directory returns null rather than throwing.
        assertNull(Md5Util.md5File(file.getParentFile()));
    }
}
