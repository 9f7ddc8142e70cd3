/*
 * Converts between flat string-keyed maps and JSON object text with org.json; null, empty or
 * unparsable input gives {} or an empty map instead of null.
 */
package com.jallario.device;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class JsonUtils {

    public static String toJson(Map<String, Object> m) {
        if (m == null || m.isEmpty()) {
            return "{}";
        }
        JSONObject jo = new JSONObject(m);
        return jo.toString();
    }



    public static ConcurrentHashMap<String, Object> fromJson(String s) {

        if (TextUtils.isEmpty(s)) {
            return new ConcurrentHashMap<>();
        }

        try {
            JSONObject jo = new JSONObject(s);
            Iterator<String> iter = jo.keys();
            ConcurrentHashMap<String, Object> m = new ConcurrentHashMap<>();
            while (iter.hasNext()) {
                String key = iter.next();
                // Values stay as org.json types, so nested objects and arrays are not turned into
                // maps or lists. JSON null arrives as JSONObject.NULL, which ConcurrentHashMap
                // accepts where a real null would be rejected.
                Object value = jo.get(key);
                m.put(key, value);
            }
            return m;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ConcurrentHashMap<>();
    }
}
