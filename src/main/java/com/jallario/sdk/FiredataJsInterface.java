/*
 * Exposes tracker data and event logging to JavaScript in a WebView through methods marked with
 * JavascriptInterface. Page scripts read the guid, mac, user id and protocol version. They also
 * send events whose JSON properties are merged over a copy of the preset extra properties, after
 * which the category is normalized and prefixed.
 */
package com.jallario.sdk;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.jallario.device.JsonUtils;
import com.jallario.device.Logger;

public class FiredataJsInterface {
    private final String catPrefix;
    private final Tracker tracker;

    private Props extraProps = null;

    public FiredataJsInterface(Tracker tracker, String catPrefix) {
        this.tracker = tracker;
        this.catPrefix = catPrefix;
    }

    public Props getExtraProps() {
        return extraProps;
    }

    public void setExtraProps(Props extraProps) {
        this.extraProps = extraProps;
    }

    @JavascriptInterface
    public String getGUID() {
        return tracker.getGuid();
    }

    @JavascriptInterface
    public String getMac() {
        return tracker.getMac();
    }

    @JavascriptInterface
    public String getUserId() {
        return tracker.getUserId();
    }

    @JavascriptInterface
    public int getVersion() {
        return SdkConstants.PROTOCOL_VERSION;
    }

    @JavascriptInterface
    public void event(String category, String action, String props) {
        Logger.debug("com.jallario.jsBind", props);

        // A copy is taken so events never add to the stored extra properties, and JSON keys
        // overwrite preset keys of the same name.
        Props eventProps = extraProps == null ? null : extraProps.copy();
        if (eventProps == null) {
            eventProps = Props.eventProps(JsonUtils.fromJson(props));
        } else {
            eventProps.event(JsonUtils.fromJson(props));
        }

        // Example: with prefix "/web", category "shop" becomes "/shop" and then "/web/shop", and
        // an empty category becomes "/web/".
        if (TextUtils.isEmpty(category)) {
            category = "/";
        } else if (!category.startsWith("/")) {
            category = "/" + category;
        }

        if (!TextUtils.isEmpty(catPrefix)) {
            category = catPrefix + category; // 页面分类增加prefix
        }

        tracker.logEvent(category, action, eventProps);
    }
}
