/*
 * Collects analytics events on Android, keeps them in a local event store and uploads them to a
 * server in gzip-compressed batches. Public calls such as logEvent and pageViewStart post work to
 * a single log worker thread. That thread builds a JSON header of app, device, user and session
 * data, saves the event, and then either uploads at once or schedules a delayed upload; HTTP sends
 * run on a second worker thread. Session, identity and user state live in instance fields mirrored
 * to SharedPreferences and the event store, so init must run first. A server config map loaded at
 * init sets the log host, batch limits and whether events are dropped.
 */
package com.jallario.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.jallario.device.DeviceInfo;
import com.jallario.device.JsonUtils;
import com.jallario.device.Logger;
import com.jallario.device.Md5Digest;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Tracker shared through the static instance; its constructor starts both worker threads, so they
 * are running before init is ever called.
 */
public class Tracker {

    /**
     * Object handed out by getInstance and also returned by init and the enable/disable methods,
     * which return instance rather than this.
     */
    protected static Tracker instance = new Tracker();

    public static final String TAG = "com.jallario.tracker";

    public static final String START_SESSION_EVENT = "session_start";

    public static final String END_SESSION_EVENT = "session_end";

    public static final String REVENUE_EVENT = "revenue_amount";

    public static final String GUID_KEY = "guid_id";

    public static final String GUID_INFO = "guid_info";

    public static final String SEQUENCE_NUMBER_KEY = "sequence_number";

    /**
     * Character codes appended one by one in loadServerConfig to form the config URL prefix used
     * when confHost is null.
     */
    private final static int[] defaultHostChars = new int[]{104, 116, 116, 112, 58, 47, 47, 115, 100,
            107, 46, 102, 105, 114, 101, 100, 97, 116, 97, 46, 99, 99, 47, 115, 100, 107, 47, 97,
            110, 47};

    /**
     * Character codes appended after the app key to finish the config URL, whether the default
     * prefix or a custom confHost is used.
     */
    private final static int[] suffixChars = new int[]{46, 106, 115, 111, 110};

    public static Tracker getInstance() {
        return instance;
    }

    /**
     * Ids of events already handed to the http thread; upload skips them so an in-flight event is
     * not queued twice, and sendEvents removes them when its attempt ends. The set is synchronized
     * because the log thread, the http thread and logEventSync's caller all touch it.
     */
    private Set<Long> sentEventIds = Collections.synchronizedSet(new HashSet<Long>());

    protected Context context;

    protected String guid; // the global unique device ID

    /**
     * Defaults that loadGuid writes into a newly created guid-info record; when a stored record
     * exists, loadGuid replaces them with the stored values.
     */
    protected long guidTimestamp = System.currentTimeMillis();

    protected long guidVisitCount = 1;

    protected long guidLastVisitTime = 0;

    private String customGuid;

    /**
     * When true, loadGuid skips the MAC-plus-IMEI hash and goes straight to the random-based id.
     */
    private boolean skipDeviceIdGuid = false;

    private String confHost = null;

    /**
     * Set once at the end of the first init, so later init calls keep the first context, appKey
     * and channel.
     */
    private boolean initialized = false;

    /**
     * Millisecond time recorded by background(); foreground() resets it to 0, and 0 means no
     * background period is pending.
     */
    private long backgroundTime = 0;

    /**
     * Count of consecutive failed sends, raised and reset by sendEvents on the http thread. The
     * finally block in upload reads it to stretch the retry delay.
     */
    private int failCount = 0;

    private String appKey;

    private String channel;

    private String abVersion;

    private String userId; // The developer-defined user ID

    private ConcurrentHashMap<String, Object> userVars = new ConcurrentHashMap<String, Object>();

    /**
     * Server-side settings such as log_host, https, app_key, max_event_count and
     * event_upload_batch. The field is replaced as a whole map when a config load succeeds.
     */
    private Map<String, Object> configParams = new HashMap<String, Object>(); // server side config

    /**
     * Open page views, with the innermost on top; every access locks the stack itself. The top
     * entry supplies page and content fields to each event.
     */
    private Stack<Session> pageStack = new Stack<Session>();

    private DeviceInfo deviceInfo;

    /**
     * -1 means no session; otherwise it holds the millisecond timestamp at which the current
     * session started, as set by setSessionId.
     */
    private long sessionId = -1;

    // configuration
    private int flushInterval = SdkConstants.MAX_QUEUE_EVENTS; // max events checkpoint to trigger upload

    /**
     * Largest number of events in one HTTP request; it also widens the fetch in upload. The server
     * key event_upload_batch overrides it.
     */
    private int uploadBatchSize = SdkConstants.MAX_BATCH_EVENTS; // max events in upload req

    /**
     * Cap on stored events and on stored identifies; saveEvent trims the oldest entries once a
     * count goes past it. The server key max_event_count overrides it.
     */
    private int maxEventCount = 200; // max cached events

    /**
     * Base delay for scheduleUpload; upload multiplies it by 6 or 24 after repeated send failures.
     */
    private long uploadDelay = SdkConstants.MIN_FLUSH_INTERVAL_MS; // ten seconds

    /**
     * Largest gap since the last recorded event time that still counts as the same session in
     * isWithinSessionTimeout.
     */
    private long sessionTimeout = SdkConstants.SESSION_LONG_TIMEOUT_MS; // thirty minutes

    /**
     * When true, events whose category is exactly session_start or session_end skip the session
     * check in logEventInternal.
     */
    private boolean bypassSession = false;

    /**
     * Written on the log thread by onForegroundTime and onBackgroundTime. While it is true, events
     * only refresh the last event time and never start a new session.
     */
    private boolean inBackground = false;

    /**
     * True while a delayed upload is queued, so scheduleUpload keeps at most one pending at a
     * time.
     */
    private AtomicBoolean logScheduled = new AtomicBoolean(false);

    /**
     * Re-entry guard for upload; getAndSet lets only one caller in until the finally block clears
     * it.
     */
    AtomicBoolean uploading = new AtomicBoolean(false);

    Throwable lastError;

    /**
     * Single worker that runs event building, storage, session changes and upload scheduling one
     * task after another.
     */
    WorkerThread logThread = new WorkerThread("logThread");

    /**
     * Worker that performs the blocking network sends, so event logging on logThread is not held
     * up by HTTP.
     */
    WorkerThread httpThread = new WorkerThread("httpThread");

    protected OkHttpClient httpClient;

    private boolean debug = false;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Each construction starts two new threads, including the one for the static instance.
     */
    public Tracker() {
        logThread.start();
        httpThread.start();
    }

    /**
     * The value is read when the config task runs on the log thread, so it must be set before init
     * for the first config load to use it.
     */
    public void setConfHost(final String confHost) {
        this.confHost = confHost;
    }

    /**
     * Sets the global device id with user customzied one.
     */
    public void setCustomGUID(String customGuid) {
        // getGuid and getGuidSync return this value in place of guid whenever it is non-empty;
        // loadGuid also bases the guid-info record on it, but only if it is set before loadGuid
        // runs.
        this.customGuid = customGuid;
    }

    /**
     * Same as the three-argument init with a null channel.
     */
    public Tracker init(final Context context, String appKey) {
        return init(context, appKey, null);
    }

    public void setABTest(String abVer) {
        // Null or empty input is stored as null, which buildHeader sends as a JSON null under
        // "ab".
        this.abVersion = (abVer == null || "".equals(abVer)) ? null : abVer;
    }

    /**
     * Arguments are checked on every call, but setup runs only once. context and httpClient are
     * assigned before loadPreferences and initDeviceInfo because both use them, the latter through
     * tasks it queues.
     */
    public synchronized Tracker init(final Context context, String appKey, String channel) {
        if (context == null) {
            Logger.error(TAG, "Argument context cannot be null in initialize()");
            throw new IllegalArgumentException("Argument context cannot be null in init()");
        }
        if (TextUtils.isEmpty(appKey)) {
            Logger.error(TAG, "Argument appKey cannot be null or blank in initialize()");
            throw new IllegalArgumentException("Argument appKey cannot be null or blank in init()");
        }
        if(!initialized) {
            this.appKey = appKey;
            this.channel = channel;
            this.context = context;
            httpClient = new OkHttpClient();
            loadPreferences();
            initDeviceInfo();

            // A stored id, say 5000, is reused as is without checking the timeout; the first
            // event's checkSession then decides whether that session is still live or must be
            // replaced.
            long previousSessionId = getPreviousSessionId();
            if(previousSessionId >= 0) {
                sessionId = previousSessionId;
            }else {
                startSession(System.currentTimeMillis());
            }

            initialized = true;
        }
        // Returns the static instance rather than this.
        return instance;
    }

    /**
     * Creates DeviceInfo on the caller's thread so that buildHeader and the location methods can
     * use it at once. The snapshot, guid resolution, opening event and flush are queued on the log
     * thread, followed by the config fetch and the config limits.
     */
    private void initDeviceInfo() {
        deviceInfo = new DeviceInfo(context);
        runOnLogThread(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceInfo.ensureSnapshot();
                    loadGuid();

                    // Logged after loadGuid so that the opening event's header already carries the
                    // resolved guid; on the log thread, logEvent runs inline.
                    logEvent("/app", "open");
                    flush();
                } catch (Throwable e) {
                    Logger.debug(TAG, "error in initializeDeviceInfo", e);
                }
            }
        });
        loadServerConfig();
        loadConfigLimits();
    }

    /**
     * Restores the user id, user vars and the last good server config, so events logged before the
     * network fetch succeeds still use the cached log host and limits.
     */
    private void loadPreferences() {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        userId = preferences.getString("com.jallario.sdk.userId", null);
        userVars = JsonUtils.fromJson(preferences.getString("fd_uvar", "{}"));
        configParams = JsonUtils.fromJson(preferences.getString("fd_config_srv", "{}"));
    }

    private void loadServerConfig() {
        runOnLogThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "start load srv Config");
                // The URL is built on the log thread, so a confHost set after init but before this
                // task runs still applies.
                StringBuffer sb =  new StringBuffer();
                if(confHost == null) {
                    for (int ch : defaultHostChars) {
                        sb.append((char) ch);
                    }
                } else {
                    // A custom host always uses plain http, whatever the server config later says
                    // about https.
                    sb.append("http://").append(confHost).append("/sdk/an/");
                }
                sb.append(appKey);
                for (int ch : suffixChars) {
                    sb.append((char) ch);
                }
                int count = 0;
                boolean loaded = false;
                // Makes up to MAX_RETRY_COUNT attempts back to back with no pause. Non-200 answers
                // and IOExceptions both use up an attempt, and the loop stops at the first 200.
                while (count < SdkConstants.MAX_RETRY_COUNT && !loaded) {
                    count++;
                    try {
                        Request request = new Request.Builder()
                                .url(sb.toString())
                                .header("guid", "" + guid)
                                .build();
                        Response response = httpClient.newCall(request).execute();
                        if (response.code() == 200) {
                            // The body is read before close, and the raw text is kept so the same
                            // JSON can be persisted.
                            String confJson = response.body().string();
                            configParams = JsonUtils.fromJson(confJson);
                            SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
                            // Persisted so that loadPreferences on the next start uses this config
                            // before any fetch completes.
                            preferences.edit().putString("fd_config_srv", confJson).commit();
                            loaded = true;
                        }
                        response.close();
                    } catch (IOException e) {
                        Logger.warn(TAG, "load srv Config Exception: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Copies the limits from configParams when the task runs, keeping the current value when a key
     * is absent. The stored values must be Integers to pass the cast.
     */
    private void loadConfigLimits() {
        runOnLogThread(new Runnable() {
            @Override
            public void run() {
                maxEventCount = (Integer) getConfigParam("max_event_count", maxEventCount);
                uploadBatchSize = (Integer) getConfigParam("event_upload_batch", uploadBatchSize);
            }
        });

    }

    /**
     * On API 14 and above, registers ActivityCallbacks built on the shared instance; on older
     * versions nothing is registered and the instance is returned unchanged.
     */
    @SuppressLint("NewApi")
    public Tracker enableForegroundTracking(Application application)
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            application.registerActivityLifecycleCallbacks( new ActivityCallbacks(instance) );
        }
        return instance;
    }

    /**
     * Needs init to have run, because deviceInfo is only created there.
     */
    public Tracker enableLocationListening() {
        if(deviceInfo == null) {
            throw new IllegalStateException("Must initialize before acting on location listening.");
        }
        deviceInfo.setLocationAllowed(true);
        return instance;
    }

    public Tracker disableLocationListening() {
        if(deviceInfo == null) {
            throw new IllegalStateException("Must initialize before acting on location listening.");
        }
        deviceInfo.setLocationAllowed(false);
        return instance;
    }

    /**
     * Turns on the library logger and also the extra event-count and payload logging in upload and
     * sendEvents.
     */
    public Tracker setDebug(boolean flag) {
        Logger.setDebug(flag);
        debug = flag;
        return instance;
    }

    /**
     * Pushes a page session and logs a "pvStart" event for it. The session stays on top of the
     * stack, so later events carry its page name and content props until pageViewEnd is called
     * with the same name.
     */
    public Tracker pageViewStart(String page, Props props) {
        final Session pageView = new Session(page, props);
        synchronized (pageStack) {
            pageStack.push(pageView);
        }
        logPageViewAsync(pageView, true);
        return this;
    }

    /**
     * Pops only when pageName matches the top of the stack; a mismatch logs an error and leaves
     * the stack as it was, so nested views must end innermost first. On an empty stack, peek
     * throws EmptyStackException, which is caught and logged.
     */
    public Tracker pageViewEnd(String pageName)
    {
        try {
            synchronized (pageStack) {
                Session lastOpen = pageStack.peek();
                if(!pageName.equals(lastOpen.name)) {
                    Logger.error(Tracker.TAG, "pageViewEnd:" + pageName + "没被调用，页面:" + lastOpen.name);
                } else {
                    pageStack.pop();
                    logPageViewAsync(lastOpen, false);
                }
            }
        }catch(EmptyStackException e){
            Logger.error(Tracker.TAG, "pageViewEnd: without pageViewStart:" + pageName);
        }
        return this;
    }

    /**
     * Start events pass -1 so no pvtime is written; end events read the session's elapsed time
     * when the log thread runs the task, not when pageViewEnd was called.
     */
    protected void logPageViewAsync(final Session session, final boolean start) {
        runOnLogThread(new Runnable() {
            @Override
            public void run() {
                try {
                    logPageView(session, start ? -1 : session.getElapsedTime(), start ? "pvStart" : "pvEnd");
                } catch (Exception e) {
                    Logger.debug(TAG, "error in logPvAsync", e);
                }
            }
        });
    }

    /**
     * Page events pass the shared Props as the event props, so in fillUserInfo and fillPageInfo
     * the page session's own props take priority and the shared values only fill gaps.
     */
    private long logPageView(Session session, long pvTime, String act) {
        Logger.debug(TAG, "Logged pv: " + session.name + ", " + act +", " + pvTime);
        final JSONObject headerObj = buildHeader("event");
        fillUserInfo(headerObj, session, Props.sharedInstance());
        fillPageInfo(headerObj, session, Props.sharedInstance());
        JSONObject obj = null;
        try {
            if(session.props != null) {
                // Building a new JSONObject from the map copies it, so adding pvtime below does
                // not change the session's eventVars.
                obj = new JSONObject(session.props.eventVars);
            } else {
                obj = new JSONObject();
            }
            if(pvTime != -1) {
                obj.put("pvtime", pvTime);
            }
            headerObj.put("e_cat", toJsonValue("/pv"));
            headerObj.put("e_act", toJsonValue(act));
            headerObj.put("e_var", truncateJsonValues(obj));
        } catch (JSONException e) {
            Logger.debug(TAG, "error in logPvIntenal", e);
        }

        return saveEvent("event", headerObj);
    }

    public void logEvent(String eventCatlog, String eventAction) {
        logEvent(eventCatlog, eventAction, null);
    }

    /**
     * Invalid or pre-init calls are dropped with an error log. The timestamp is taken on the
     * caller's thread, so a queued event keeps the time it was logged at.
     */
    public void logEvent(String eventCatlog, String eventAction, Props props) {
        if (isValidEvent(eventCatlog)) {
            logEventAsync(eventCatlog, eventAction, props, currentTime());
        }
    }

    /**
     * Builds and stores the event on the calling thread, skipping isValidEvent, so init must
     * already have run. It then reads the stored event back and posts a send of that single event.
     * The id goes into sentEventIds first so a concurrent upload skips it; the 200 ms sleep does
     * not wait for the send to finish.
     */
    public void logEventSync(String eventCatlog, String eventAction, Props props) {
        final long eventId = logEventInternal(eventCatlog, eventAction, props, currentTime());
        final EventStore eventStore = EventStore.getInstance(this.context);
        try {
            final JSONObject event = eventStore.getEvent(eventId);
            if (event != null) {
                sentEventIds.add(eventId);
                final List<JSONObject> events = new ArrayList<JSONObject>();
                events.add(event);
                httpThread.post(new Runnable() {
                    @Override
                    public void run() {
                        sendEvents(events);
                    }
                });

                Thread.sleep(200);
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "error in logEventSync", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared when it threw, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Accepts a non-empty category and an initialized tracker; both failures are only logged,
     * never thrown.
     */
    protected boolean isValidEvent(String eventType) {
        if (TextUtils.isEmpty(eventType)) {
            Logger.error(TAG, "Argument eventType cannot be null or blank in logEvent()");
            return false;
        }
        if (!checkInitialized("logEvent()")) {
            return false;
        }

        return true;
    }

    protected void logEventAsync(final String catlog, final String action, final Props props, final long timestamp) {
        // The queued task works on a copy made by props.copy() on the caller's thread rather than
        // on the caller's object.
        final Props copy = props == null ? null : props.copy();
        runOnLogThread(new Runnable() {
            @Override
            public void run() {
                logEventInternal(catlog, action, copy, timestamp);
            }
        });
    }

    /**
     * Runs the session step, builds the header, adds user and page info from the top page session,
     * normalizes the category, then saves. Returns the stored event id, or 0 if an unexpected
     * exception stops it.
     */
    protected long logEventInternal(String eventCatlog, String eventAction, Props props, long timestamp) {
        Logger.debug(TAG, "Logged event: " + eventCatlog);

        // The category is compared before "/" is added, so only "session_start" or "session_end"
        // without a slash can bypass the session check.
        boolean sessionEvent = bypassSession && (eventCatlog.equals(START_SESSION_EVENT) ||
                eventCatlog.equals(END_SESSION_EVENT));
        if(!sessionEvent) {
            // In the foreground, checkSession may start a new session; in the background, only the
            // last event time moves forward.
            if(!inBackground) {
                checkSession(timestamp);
            } else {
                touchSession(timestamp);
            }
        }
        try {
            final JSONObject headerObj = buildHeader("event");

            Session session;
            synchronized (pageStack) {
                session = pageStack.isEmpty() ? null : pageStack.peek();
            }
            fillUserInfo(headerObj, session, props);
            fillPageInfo(headerObj, session, props);
            JSONObject obj = null;
            if(props != null && props.eventVars.size() > 0) {
                obj = new JSONObject(props.eventVars);
            } else {
                obj = new JSONObject();
            }
            try {
                // Example: "shop" becomes "/shop". A null or empty category becomes "/", which
                // only logEventSync can pass in because logEvent rejects it first.
                if(TextUtils.isEmpty(eventCatlog)) {
                    eventCatlog = "/";
                } else if(!eventCatlog.startsWith("/")) {
                    eventCatlog = "/" + eventCatlog;
                }
                headerObj.put("e_cat", toJsonValue(eventCatlog));
                headerObj.put("e_act", toJsonValue(eventAction));
                headerObj.put("e_var", truncateJsonValues(obj));
            } catch (JSONException e) {
                Logger.debug(TAG, "error in logEventIntenal", e);
            }

            return saveEvent("event", headerObj);
        } catch (Exception e) {
            Logger.debug(TAG, "error in logEventIntenal", e);
        }
        return 0l;
    }

    /**
     * Stores the event and records its id in preferences, trims the store when it is over the cap,
     * then either uploads now or schedules an upload. Events of type "$identify" go to the
     * separate identify table.
     */
    protected long saveEvent(String eventType, JSONObject event) {
        long eventId = -1;
        final EventStore eventStore = EventStore.getInstance(this.context);
        if(eventType.equals("$identify")) {
            eventId = eventStore.addIdentify(event.toString());
            setLastIdentifyId(eventId);
        } else {
            eventId = eventStore.addEvent(event.toString());
            setLastEventId(eventId);
        }
        // Trim size is a tenth of the cap, kept between 1 and 20. Examples: a cap of 200 gives 20,
        // 50 gives 5, 5 gives 1, and 1000 gives 100, which is capped to 20.
        int removeCount = Math.min(Math.max(1, maxEventCount / 10), 20);
        if (eventStore.getEventCount() > maxEventCount) {
            Logger.info("Firedata.sdk.Tracker", "remove some event");
            eventStore.removeEvents(eventStore.getNthEventId(removeCount));
        }
        if (eventStore.getIdentifyCount() > maxEventCount) {
            eventStore.removeIdentifies(eventStore.getNthIdentifyId(removeCount));
        }
        // Uploads immediately when the store's total count is a positive multiple of
        // flushInterval; with flushInterval 100 that happens at 100, 200 and so on. Otherwise a
        // delayed upload is scheduled, which does nothing if one is already pending.
        long nextNumber = eventStore.getTotalEventCount();
        if((nextNumber % flushInterval == 0) && nextNumber >= flushInterval) {
            doUpload();
        } else {
            scheduleUpload(uploadDelay);
        }

        return eventId;
    }

    /**
     * Common fields for every event. Null values are wrapped as JSON NULL, which writeEventField
     * later skips. deviceInfo must exist, so init must have run, and getAcceleration must return
     * at least three values.
     */
    private JSONObject buildHeader(String cmd) {
        JSONObject data = new JSONObject();
        try {
            data.put("ts", currentTime());
            data.put("guid", toJsonValue(guid));
            data.put("guidts", toJsonValue(guidTimestamp));
            data.put("guidvc", toJsonValue(guidVisitCount));
            data.put("guidlvts", toJsonValue(guidLastVisitTime));
            data.put("app_id", toJsonValue(appKey));

            data.put("channel", toJsonValue(channel));
            data.put("app_name", toJsonValue(deviceInfo.getAppName()));
            data.put("app_version", toJsonValue(deviceInfo.getAppVersionName()));
            data.put("app_version_code", toJsonValue(deviceInfo.getAppVersionCode()));
            data.put("app_instime", toJsonValue(deviceInfo.getFirstInstallTime()));
            data.put("app_uptime", toJsonValue(deviceInfo.getLastUpdateTime()));
            data.put("installer", toJsonValue(deviceInfo.getInstaller()));


            data.put("d_brand", toJsonValue(deviceInfo.getBrand()));
            data.put("d_model", toJsonValue(deviceInfo.getModel()));
            data.put("d_manu", toJsonValue(deviceInfo.getManufacturer()));

            data.put("os_name", toJsonValue(deviceInfo.getOsName()));
            data.put("os_version", toJsonValue(deviceInfo.getOsVersion()));
            data.put("platform", "Android");

            data.put("country", toJsonValue(deviceInfo.getCountryCode()));
            data.put("lan", toJsonValue(deviceInfo.getLanguage()));
            data.put("timezone", toJsonValue(deviceInfo.getTimeZone()));
            data.put("operator", toJsonValue(deviceInfo.getCarrierName()));

            data.put("width", toJsonValue(deviceInfo.getScreenWidth()));
            data.put("height", toJsonValue(deviceInfo.getScreenHeight()));

            data.put("mac", toJsonValue(deviceInfo.getMacAddress()));
            data.put("imei", toJsonValue(deviceInfo.getImei()));

            data.put("wifi", toJsonValue(deviceInfo.getWifiSsid()));
            data.put("network_type", toJsonValue(deviceInfo.getNetworkType()));
            data.put("bluetooth", deviceInfo.isBluetoothEnabled());
            data.put("elctricity", deviceInfo.getBatteryLevel());
            data.put("headset", deviceInfo.isWiredHeadsetOn());
            data.put("landscape", deviceInfo.isLandscape());

            data.put("ab", toJsonValue(abVersion));
            // Each header built takes the next persisted sequence number, so numbering carries on
            // across process restarts.
            data.put("no", nextSequenceNumber());
            // The session start time in milliseconds, or -1 if no session exists yet.
            data.put("session_id", sessionId);
            data.put("catlog", cmd);

            float[] acceleration = deviceInfo.getAcceleration();
            data.put("x", acceleration[0]);
            data.put("y", acceleration[1]);
            data.put("z", acceleration[2]);

            // lat and lng are added only when a last known location is available; otherwise both
            // keys are left out.
            Location location = deviceInfo.getLastKnownLocation();
            if( location != null) {
                data.put("lat", location.getLatitude());
                data.put("lng", location.getLongitude());
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "error in fillHeaderData", e);
        }
        return data;
    }

    /**
     * Layers user vars from global, then page session, then event props; on a duplicate key the
     * later putAll wins. Example: global {lvl:1}, session {lvl:2} and event {vip:true} merge to
     * {lvl:2, vip:true}. The global map is copied first, so the merge leaves it unchanged.
     */
    private void fillUserInfo(JSONObject headerObj, Session currentSession, Props props) {
        try {
            Map<String, Object> mergedUserVars = new HashMap<String, Object>(userVars);
            if(currentSession != null && currentSession.props != null) {
               mergedUserVars.putAll(currentSession.props.userVars);
            }
            if(props != null) {
                mergedUserVars.putAll(props.userVars);
            }
            headerObj.put("uid", toJsonValue(userId));
            headerObj.put("uvars", JsonUtils.toJson(mergedUserVars));
        } catch (JSONException e) {
            Logger.debug(TAG, "error in fillUserInfo", e);
        }
    }

    private void fillPageInfo(JSONObject headerObj, Session currentSession, Props props) {
        try {
            // With a page session, the session's content id and category win and the event's fill
            // in when they are null. contentVars is taken whole from the session when non-empty,
            // else from the event, and never merged. Example: session contentId null and event
            // "42" give c_id "42". With no session and no props, no page fields are written.
            if(currentSession != null) {
                Props sProps = currentSession.props;
                if(sProps == null) sProps = Props.sharedInstance();
                if(props == null) props = Props.sharedInstance();

                headerObj.put("page", currentSession.name);
                // transactionid carries the page Session's own sessionId field, not the tracker's
                // session id.
                headerObj.put("transactionid", currentSession.sessionId);

                // merge properties from different scope
                headerObj.put("c_id", toJsonValue(sProps.contentId == null ? props.contentId : sProps.contentId));
                headerObj.put("c_ch", toJsonValue(sProps.contentCat == null ? props.contentCat : sProps.contentCat));
                headerObj.put("c_vars", toJsonValue(JsonUtils.toJson(sProps.contentVars.isEmpty() ? props.contentVars : sProps.contentVars)));
            } else if(props != null) {
                headerObj.put("c_ch", toJsonValue(props.contentCat));
                headerObj.put("c_id", toJsonValue(props.contentId));
                headerObj.put("c_vars", toJsonValue(JsonUtils.toJson(props.contentVars)));
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "error in fillPageInfo", e);
        }
    }

    /**
     * Read, add one and write back in the event store. Example: when no value is stored, the first
     * call returns 1 and the next returns 2.
     */
    long nextSequenceNumber() {
        EventStore eventStore = EventStore.getInstance(context);
        Long sequenceNumber = eventStore.getLongValue(SEQUENCE_NUMBER_KEY);
        if (sequenceNumber == null) {
            sequenceNumber = 0L;
        }
        sequenceNumber += 1;
        eventStore.putLongValue(SEQUENCE_NUMBER_KEY, sequenceNumber);
        return sequenceNumber;
    }

    /**
     * These accessors share one SharedPreferences file named by getPrefsName and write with
     * commit, which blocks until the write reaches disk; -1 is returned when a value was never
     * stored.
     */
    long getLastEventTime() {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return preferences.getLong("com.jallario.sdk.lastEventTime", -1);
    }

    void setLastEventTime(long timestamp) {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        preferences.edit().putLong("com.jallario.sdk.lastEventTime", timestamp).commit();
    }

    long getLastEventId() {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return preferences.getLong("com.jallario.sdk.lastEventId", -1);
    }

    void setLastEventId(long eventId) {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        preferences.edit().putLong("com.jallario.sdk.lastEventId", eventId).commit();
    }

    long getLastIdentifyId() {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return preferences.getLong("com.jallario.sdk.lastIdentifyId", -1);
    }

    void setLastIdentifyId(long eventId) {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        preferences.edit().putLong("com.jallario.sdk.lastIdentifyId", eventId).commit();
    }

    /**
     * Persisted so that init and checkSession can resume the same session after a process restart.
     */
    long getPreviousSessionId() {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return preferences.getLong("com.jallario.sdk.previousSessionId", -1L);
    }

    void setPreviousSessionId(long sessionId) {
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        preferences.edit().putLong("com.jallario.sdk.previousSessionId", sessionId).commit();
    }

    /**
     * Returns true when a new session is started and false when an existing one is kept. Example
     * with sessionTimeout at 1,800,000 ms: last event at 1,000,000, new event at 2,900,000, delta
     * 1,900,000 is not under the timeout, so a new session starts with id 2,900,000. When no
     * in-memory session exists but the gap is short, the persisted previous id is restored.
     */
    boolean checkSession(long timestamp) {
        if(hasSession()) {
            if(isWithinSessionTimeout(timestamp)) {
                touchSession(timestamp);
                return false;
            } else {
                startSession(timestamp);
            }
        } else if(isWithinSessionTimeout(timestamp)) {
            long previousSessionId = getPreviousSessionId();
            if(previousSessionId == -1) {
                startSession(timestamp);
                return true;
            } else {
                setSessionId(previousSessionId);
                touchSession(timestamp);
                return false;
            }
        } else {
           startSession(timestamp);
        }
        return true;
    }

    private void startSession(long timestamp) {
        setSessionId(timestamp);
        touchSession(timestamp);
    }

    private boolean hasSession() {
        return sessionId >= 0;
    }

    /**
     * With no stored last event time, getLastEventTime returns -1, so delta is timestamp + 1 and
     * is larger than any practical timeout.
     */
    private boolean isWithinSessionTimeout(long timestamp)  {
        long delta = timestamp - getLastEventTime();
        return delta < sessionTimeout;
    }

    /**
     * The session id is the start timestamp and is persisted at once, so even a session with no
     * later events can be resumed.
     */
    private void setSessionId(long timestamp) {
        sessionId = timestamp;
        setPreviousSessionId(sessionId);
    }

    /**
     * Only the last event time is written; it is the baseline that isWithinSessionTimeout measures
     * against. Nothing happens before a session exists.
     */
    void touchSession(final long timestamp) {
        if(!hasSession()) {
            return;
        }
        setLastEventTime(timestamp);
    }

    /**
     * Queued on the log thread so that the flag change stays in order with events already queued.
     */
    void onForegroundTime(final long timestamp) {
        runOnLogThread(new Runnable() {
            @Override
            public void run() {
                touchSession(timestamp);
                inBackground = false;
            }
        });
    }

    /**
     * If background() recorded a time, adds backgroundTime minus the current time to every open
     * page session. It then runs a session check and marks the tracker as backgrounded on the log
     * thread, so later events only touch the session.
     */
    void onBackgroundTime(final long timestamp) {

        if(backgroundTime > 0) {
            long elapsed = backgroundTime - System.currentTimeMillis();
            synchronized (pageStack) {
                for (Session session : pageStack) {
                    session.addTime(elapsed);
                }
            }
        }
        runOnLogThread(new Runnable() {
            @Override
            public void run() {
                checkSession(timestamp);
                inBackground = true;
            }
        });
    }

    /**
     * Recorded on the caller's thread; foreground() and onBackgroundTime read it.
     */
    public void background() {
        backgroundTime = System.currentTimeMillis();
        Logger.debug(TAG, "background: " + backgroundTime);
    }

    /**
     * Clears backgroundTime before queuing, so a second foreground() call without a new
     * background() does nothing. Example: background at 10,000 and foreground at 13,000 give a
     * delta of -3,000, which is passed to each open session's addTime.
     */
    public void foreground() {
        if(backgroundTime > 0) {
            final long delta = backgroundTime - System.currentTimeMillis();
            backgroundTime = 0;
            Logger.debug(TAG, "foreground delta: " + delta);
            runOnLogThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (pageStack) {
                        for (Session session : pageStack) {
                            session.addTime(delta);
                        }
                    }
                }
            });
        }
    }

    /**
     * Truncates all string values in given JSONObject to 1024 characters.
     */
    protected JSONObject truncateJsonValues(JSONObject json) {
        // Edits the object in place and returns the same object, recursing into nested objects and
        // arrays; non-string leaves are kept as they are. Exact class checks mean subclasses of
        // JSONObject or JSONArray are not entered. A failure on one key is logged and the loop
        // moves on to the next key.
        if (json == null) {
            return null;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = json.get(key);
                if (value.getClass().equals(String.class)) {
                    json.put(key, truncateString((String) value));
                } else if (value.getClass().equals(JSONObject.class)) {
                    json.put(key, truncateJsonValues((JSONObject) value));
                } else if (value.getClass().equals(JSONArray.class)) {
                    json.put(key, truncateJsonArray((JSONArray) value));
                }
            } catch (JSONException e) {
                Logger.error(Tracker.TAG, e.toString());
            }
        }
        return json;
    }

    /**
     * Array counterpart of truncateJsonValues; a JSONException propagates to the caller, which in
     * truncateJsonValues skips just that key.
     */
    protected JSONArray truncateJsonArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value.getClass().equals(String.class)) {
                array.put(i, truncateString((String) value));
            } else if (value.getClass().equals(JSONObject.class)) {
                array.put(i, truncateJsonValues((JSONObject) value));
            } else if (value.getClass().equals(JSONArray.class)) {
                array.put(i, truncateJsonArray((JSONArray) value));
            }
        }
        return array;
    }

    protected String truncateString(String value) {
        // Example: a 1,500-character string is cut to its first 1,024 characters, while a string
        // of exactly 1,024 is returned unchanged.
        return value.length() <= 1024 ? value : value.substring(0, 1024);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Ignored before init. Otherwise the id is persisted so that loadPreferences restores it on
     * the next start.
     */
    public Tracker setUserId(String userId) {
        if (!checkInitialized("setUserId()")) {
            return this;
        }
        this.userId = userId;
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        preferences.edit().putString("com.jallario.sdk.userId", userId).commit();
        return this;
    }

    public Tracker setUserVars(Map<String, Object> userVars) {
        // Needs context, so init must come first. Null becomes an empty map, and an empty or null
        // input removes the persisted key instead of storing "{}".
        this.userVars = userVars == null ? new ConcurrentHashMap<String, Object>() : new ConcurrentHashMap(userVars);
        SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if(userVars == null || userVars.isEmpty()) {
            preferences.edit().remove("fd_uvar").commit();
        } else {
            preferences.edit().putString("fd_uvar", JsonUtils.toJson(userVars)).commit();
        }
        return this;
    }

    /**
     * Returns the live map, so changes a caller makes show up in later events but are not
     * persisted.
     */
    public Map<String, Object> getUserVars() {
        return userVars;
    }

    /**
     * Ignored before init, for empty input, and for ids in the invalid set. The id is stored under
     * GUID_KEY, which loadGuid only reads when no guid-info record exists, so an existing record
     * still wins on the next start.
     */
    public Tracker setGuid(String guid) {
        Set<String> invalidGuidSet = getInvalidGuids();
        if(!checkInitialized("setGuid()") || TextUtils.isEmpty(guid) || invalidGuidSet.contains(guid)) {
            return this;
        }
        this.guid = guid;
        EventStore eventStore = EventStore.getInstance(context);
        eventStore.putValue(GUID_KEY, guid);
        return this;
    }

    public void flush() {
        if (!checkInitialized("flush()")) {
            return;
        }
        // Always posts, even when already on the log thread, so a flush from inside a log task
        // runs after that task finishes.
        logThread.post(new Runnable() {
            @Override
            public void run() {
                doUpload();
            }
        });
    }

    /**
     * At most one delayed upload is pending; the flag is cleared when that task starts, so the
     * upload it runs can schedule the next one.
     */
    private void scheduleUpload(long delay) {
        if(logScheduled.getAndSet(true)) {
            return;
        }
        logThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                logScheduled.set(false);
                doUpload();
            }
        }, delay);
    }

    protected void doUpload() {
        upload(true);
    }

    /**
     * A concurrent call returns at once. Without a log_host, a config reload is queued and the
     * exception ends this pass. In every other case, the finally block schedules another upload
     * with a delay based on failCount, so uploads keep repeating while the process runs.
     */
    protected void upload(boolean backoff) {
        if(uploading.getAndSet(true)) {
            return;
        }
        try {
            if(!hasLogHost()) {
                loadServerConfig();
                throw new IllegalStateException("config not ready, try later");
            }
            EventStore eventStore = EventStore.getInstance(context);
            // Fetches the in-flight count plus one batch, so up to a batch of new events can
            // remain after in-flight ones are skipped. Example: with 3 in flight and a batch of
            // 50, up to 53 are read.
            List<JSONObject> events = eventStore.getEvents(getLastEventId(),
                    sentEventIds.size() + uploadBatchSize);
            if(debug && events.size() > 0) {
                Logger.debug(TAG, "send logs count:" + events.size());
            }

            List<JSONObject> uploadEvents = new ArrayList<JSONObject>();
            for (JSONObject event : events) {
                long eId = event.getLong("event_id");
                if (sentEventIds.contains(eId)) {
                    continue;
                }
                uploadEvents.add(event);
                sentEventIds.add(eId);
            }

            // Splits into batch-sized slices. Example: 120 events with a batch size of 50 give
            // [0,50), [50,100) and [100,120). Each slice is a view into uploadEvents, which is not
            // changed after this loop.
            for (int i = 0; i < uploadEvents.size(); i = i + uploadBatchSize) {
                int end = i + uploadBatchSize < uploadEvents.size() ? i + uploadBatchSize : uploadEvents.size();
                final List<JSONObject> batch = uploadEvents.subList(i, end);
                httpThread.post(new Runnable() {
                    @Override
                    public void run() {
                        sendEvents(batch);
                    }
                });
            }
        } catch (Exception e) {
            Logger.debug(TAG, "error in updateServer", e);
        } finally {
            uploading.set(false);
            // Example: with failCount at 12 the next attempt waits 6 × uploadDelay, and above 20
            // it waits 24 × uploadDelay. If an upload is already scheduled, no new one is added.
            if (failCount > 20)
                scheduleUpload(uploadDelay * 24);
            else if (failCount > 10)
                scheduleUpload(uploadDelay * 6);
            else
                scheduleUpload(uploadDelay);
        }
    }

    /**
     * Writes one event as URL-encoded key=value pairs joined by '&', skipping null values, then
     * ends with sdk_version. Example: {a:"x y"} becomes "a=x+y&sdk_version=" followed by
     * SDK_VERSION_NAME. An exception stops writing that line.
     */
    private void writeEventField(JSONObject event, BufferedSink sink){
        Iterator<String> keys = event.keys();
        try {
            while(keys.hasNext()){
                String key= keys.next();
                Object value = event.get(key);
                if(value == JSONObject.NULL || value == null) continue;
                sink.write(URLEncoder.encode(key, "UTF-8").getBytes());
                sink.writeByte('=');
                sink.write(URLEncoder.encode(value.toString(), "UTF-8").getBytes());
                sink.writeByte('&');
            }
            sink.write("sdk_version".getBytes());
            sink.writeByte('=');
            sink.write(SdkConstants.SDK_VERSION_NAME.getBytes());
        } catch (JSONException e) {
        } catch (IOException e) {
        }
    }

    /**
     * In black-hole mode, events are deleted from the store without any network call. Otherwise
     * they are POSTed; a 200 deletes them and resets failCount, while other codes and exceptions
     * raise failCount and leave the events stored. The finally block releases the ids so that a
     * later upload can pick up events that failed.
     */
    private void sendEvents(final List<JSONObject> events) {
        String queryEvent = "";
        for(JSONObject e : events) {
            try {
                queryEvent += e.getLong("event_id") + ", ";
            } catch (JSONException je) {
            }
        }
        if(isBlackHole()) {
            if(debug) {
                Logger.debug(TAG, "abandon events" + queryEvent);
            }
            final EventStore eventStore = EventStore.getInstance(context);
            for(JSONObject event : events) {
                try {
                    eventStore.removeEvent(event.getLong("event_id"));
                    // The early return below skips the finally block further down, so the ids are
                    // released here instead.
                    sentEventIds.remove(event.getLong("event_id"));
                } catch (JSONException je) {
                }
            }
            return;
        }
        try {
            String url = getUploadUrl();
            if(debug) {
                Logger.debug(TAG, "send events" + queryEvent + "to " + url);
                Logger.debug(TAG, "Evt " + events);
            }

            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Encoding", "gzip")
                    .post(buildRequestBody(events))
                    .build();
            Response response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                EventStore eventStore = EventStore.getInstance(context);
                for(JSONObject  event : events)  {
                    eventStore.removeEvent(event.getLong("event_id"));
                }
                failCount = 0;
            } else {
                if(debug) {
                    Logger.debug(TAG, "send events Error:" + response.code());
                }
                failCount = failCount + 1;
            }
            response.close();
        }
        catch (JSONException | IOException e) {
            failCount = failCount + 1;
            Logger.debug(TAG, "error in sendLogReq", e);
        }
        finally {
            for(JSONObject  event : events)  {
                try {
                    sentEventIds.remove(event.getLong("event_id"));
                } catch (JSONException e) {}
            }
        }
    }

    /**
     * Streams the body with unknown length (-1), gzip-compressing into the sink with one line per
     * event. Closing the buffered gzip sink writes the gzip trailer, without which the body would
     * be incomplete.
     */
    private RequestBody buildRequestBody(final List<JSONObject> events) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("text/plain; charset=utf-8");
            }

            @Override
            public long contentLength() {
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final BufferedSink bufferedSink = Okio.buffer(new GzipSink(sink));
                for(JSONObject event : events) {
                    writeEventField(event, bufferedSink);
                    bufferedSink.writeByte('\n');
                }
                bufferedSink.close();
            }
        };
    }

    private String getUploadUrl() {
        // Only a Boolean "https" value selects https; a string such as "true" falls back to http.
        String protocol = getConfigParamBoolean("https", false) ? "https://" : "http://";
        return protocol + getConfigParam("log_host", "127.0.0.1") +
                "/log/v" + SdkConstants.PROTOCOL_VERSION + "/" + getConfigParam("app_key", appKey) +
                "/android_event";
    }

    private boolean isBlackHole() {
        Object host =getConfigParam("log_host", "");
        // The log_host value is compared with "blackHole", ignoring case.
        return "blackHole".equalsIgnoreCase(host.toString());
    }

    private boolean hasLogHost() {
        // A log_host from the config cached in preferences also passes this check before any fetch
        // succeeds.
        return getConfigParam("log_host", null)  != null;
    }

    /**
     * May return null until loadGuid has run on the log thread.
     */
    public String getGuid() {
        if(!TextUtils.isEmpty(customGuid)){
            return customGuid;
        }
        return guid;
    }

    /**
     * When no guid is known yet, resolves it on the calling thread through the same loadGuid path.
     * deviceInfo must exist, so init must have run.
     */
    public String getGuidSync() {
        if(!TextUtils.isEmpty(customGuid)){
            return customGuid;
        }
        if(!TextUtils.isEmpty(guid)){
            return guid;
        }
        deviceInfo.ensureSnapshot();
        loadGuid();
        return guid;
    }

    public String getMac() {
        return deviceInfo.getMacAddress();
    }

    public Object getConfigParam(String key){
        return configParams.get(key);
    }

    /**
     * Returns the default only when the key is absent or maps to null.
     */
    public Object getConfigParam(String key, Object value){
        Object val = configParams.get(key);
        return val == null ? value : val;
    }

    public boolean getConfigParamBoolean(String key, boolean value){
        Object val = configParams.get(key);
        // Only a Boolean value counts; any other type gives the default.
        if(val != null && (val instanceof Boolean)){
            return (Boolean)val;
        }
        return value;
    }

    /**
     * A new set is built on each call. setGuid and loadGuid reject any id found in it.
     */
    private Set<String> getInvalidGuids() {
        Set<String> invalidGuidSet = new HashSet<String>();
        invalidGuidSet.add("");
        invalidGuidSet.add("9774d56d682e549c");
        invalidGuidSet.add("unknown");
        invalidGuidSet.add("000000000000000");
        invalidGuidSet.add("Android");
        invalidGuidSet.add("DEFACE");
        return invalidGuidSet;
    }

    /**
     * Priority order for the guid: custom guid, then the stored guid-info record, then the id
     * stored under GUID_KEY, then a hash of MAC and IMEI, then a hash of MAC, a new UUID and "R".
     * Each branch saves a guid-info record. When an existing record is read, the fields take its
     * values while the record gets visit count + 1 and the current time. Example: stored guidvc 3
     * leaves the field at 3 and the record at 4.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void loadGuid() {
        Set<String> invalidGuidSet = getInvalidGuids();

        EventStore eventStore = EventStore.getInstance(context);
        String guidInfoStr = eventStore.getValue(GUID_INFO);

        if(!TextUtils.isEmpty(customGuid)){
            guid = customGuid;
            try {
                if(!TextUtils.isEmpty(guidInfoStr)) {
                    JSONObject guidInfoObj = new JSONObject(guidInfoStr);
                    String customGuidFromInfo = guidInfoObj.getString("guid");
                    if (customGuid.equals(customGuidFromInfo)) {
                        guidTimestamp = guidInfoObj.getLong("guidts");
                        guidVisitCount = guidInfoObj.getLong("guidvc");
                        guidLastVisitTime = guidInfoObj.getLong("guidlvts");

                        guidInfoObj.put("guidvc", guidVisitCount + 1);
                        guidInfoObj.put("guidlvts", System.currentTimeMillis());
                    } else {
                        guidInfoObj.put("guid", guid);
                        guidInfoObj.put("guidts", guidTimestamp);
                        guidInfoObj.put("guidvc", guidVisitCount);
                        guidInfoObj.put("guidlvts", guidLastVisitTime);
                    }
                    eventStore.putValue(GUID_INFO, guidInfoObj.toString());
                } else {
                    JSONObject guidInfoObj = new JSONObject();
                    guidInfoObj.put("guid", guid);
                    guidInfoObj.put("guidts", guidTimestamp);
                    guidInfoObj.put("guidvc", guidVisitCount);
                    guidInfoObj.put("guidlvts", guidLastVisitTime);
                    eventStore.putValue(GUID_INFO, guidInfoObj.toString());
                }
                return;
            } catch (JSONException e) {
            }
        }

        if (!TextUtils.isEmpty(guidInfoStr)) {
            // A stored guid exists
            try {
                JSONObject guidInfoObj = new JSONObject(guidInfoStr);
                guid = guidInfoObj.getString("guid");
                guidTimestamp = guidInfoObj.getLong("guidts");
                guidVisitCount = guidInfoObj.getLong("guidvc");
                guidLastVisitTime = guidInfoObj.getLong("guidlvts");

                guidInfoObj.put("guidvc", guidVisitCount + 1);
                guidInfoObj.put("guidlvts", System.currentTimeMillis());
                eventStore.putValue(GUID_INFO, guidInfoObj.toString());
                return;
            } catch (JSONException e) {
            }
        }

        // A new record starts from the current field values: the init-time timestamp, visit count
        // 1 and last visit 0.
        JSONObject guidInfoObj = new JSONObject();
        try {
            guidInfoObj.put("guidts", guidTimestamp);
            guidInfoObj.put("guidvc", guidVisitCount);
            guidInfoObj.put("guidlvts", guidLastVisitTime);
        } catch (JSONException e) {
        }

        String storedDeviceId = eventStore.getValue(GUID_KEY);
        if(!TextUtils.isEmpty(storedDeviceId) && !invalidGuidSet.contains(storedDeviceId)) {
            guid = storedDeviceId;
            try {
                guidInfoObj.put("guid", guid);
            } catch (JSONException e) {
            }
            eventStore.putValue(GUID_INFO, guidInfoObj.toString());
            return;
        }
        // Generate new hashed ID
        MessageDigest digest = new Md5Digest();
        String mac = deviceInfo.getMacAddress();
        String deviceId = deviceInfo.getImei();
        // The device-based hash is used only when both MAC and IMEI are non-empty, neither is in
        // the invalid set, and skipDeviceIdGuid is false.
        if (!skipDeviceIdGuid && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(deviceId) &&
                !invalidGuidSet.contains(mac) && !invalidGuidSet.contains(deviceId)) {
            byte[] hash = digest.digest((mac + "&" + deviceId).getBytes(UTF8));
            guid = bytesToHex(hash);
            try {
                guidInfoObj.put("guid", guid);
            } catch (JSONException e) {
            }
            eventStore.putValue(GUID_INFO, guidInfoObj.toString());
        } else {
            //generate global random id
            byte[] hash = digest.digest(((TextUtils.isEmpty(mac) ? "" : mac) + deviceInfo.newUuid() + "R").getBytes(UTF8));
            guid = bytesToHex(hash);
            try {
                guidInfoObj.put("guid", guid);
            } catch (JSONException e) {
            }
            eventStore.putValue(GUID_INFO, guidInfoObj.toString());
        }
    }

    /**
     * Runs inline when already on the log thread, so nested calls happen right away instead of
     * queuing behind later tasks.
     */
    private void runOnLogThread(Runnable r) {
        if (Thread.currentThread() != logThread) {
            logThread.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Wraps null values as JSONObject.NULL.
     */
    protected Object toJsonValue(Object value) {
        // org.json's put with a null value removes the key, so wrapping keeps the key present as
        // an explicit JSON null.
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Tests context, not the initialized flag.
     */
    protected synchronized boolean checkInitialized(String method) {
        if (context == null) {
            Logger.error(TAG, "context cannot be null, set context with initialize() before calling " + method);
            return false;
        }
        return true;
    }

    protected String getPrefsName() {
        // One preferences file per app package; needs context, so any caller before init fails
        // here.
        return "com.jallario.sdk." + context.getPackageName();
    }

    /**
     * The & 0xFF turns a signed byte into 0–255, so both nibble indexes stay within 0–15. Example:
     * bytes {0x0F, (byte) 0xA0} give "0fa0".
     */
    protected String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Makes a shallow copy of the top-level keys; nested objects and arrays are shared with the
     * source. An object with no keys has null names(), which gives zero keys and an empty copy.
     */
    protected JSONObject copyJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONArray keys = null;
        try {
            keys = jsonObject.names();
        }
        catch(ArrayIndexOutOfBoundsException e) {
            Logger.error(Tracker.TAG, e.toString());
        }

        int numKeys = (keys != null ? keys.length() : 0);
        String keyStrings[] = new String[numKeys];
        for (int i = 0; i < numKeys; i++) {
            keyStrings[i] = keys.optString(i);
        }
        try {
            return new JSONObject(jsonObject, keyStrings);
        } catch (JSONException e) {
            Logger.error(Tracker.TAG, e.toString());
            return null;
        }
    }

    /**
     * Source of "now" for event timestamps and headers. Subclasses can override it, while
     * background() and foreground() read the system clock directly.
     */
    protected long currentTime() {
        return System.currentTimeMillis();
    }
}
