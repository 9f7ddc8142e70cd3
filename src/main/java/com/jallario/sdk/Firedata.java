package com.jallario.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.jallario.device.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 所有功能通过这个类提供<br>
 * Firedata.init需要在事件跟踪之前.<br>
 */
public class Firedata {
    public static final String TAG = "com.jallario.sdk";

    private static Context appContext;

    /**
     * 初始化SDK, 一般放在应用启动时调用. appkey和channel从Manifest的meta-data读取
     *<br>
     * @param context 应用上下文
     */
    public static void init(Context context) {
        init(context, null, null);
    }

    /**
     * 初始化SDK, 一般放在应用启动时调用.
     *<br>
     * @param context 应用上下文
     * @param appKey  appkey, 为空时从Manifest读取
     * @param channel 渠道, 为空时从Manifest读取
     */
    public static void init(Context context, String appKey, String channel) {
        if (context == null) {
            Logger.error(TAG, "Argument context cannot be null in initialize()");
            throw new NullPointerException("Argument context cannot be null");
        }

        appContext = context; // 保存context, 读取Manifest配置使用

        if (TextUtils.isEmpty(appKey)) {
            appKey = readMetaData(SdkConstants.APP_KEY_META);
        }

        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("appKey不能为空, 传入appKey, 或者在Manifest中设置：" + SdkConstants.APP_KEY_META);
        }

        if (TextUtils.isEmpty(channel)) {
            channel = readMetaData(SdkConstants.CHANNEL_META);
        }

        Tracker.getInstance().init(context, appKey, channel);
    }

    /**
     * 用户登陆的地方放置, 有利于跟踪 <br>
     *<br>
     * @param userId   用户id
     * @param userInfo 用户信息, 包括性别之类的.
     */
    public static void onLogin(String userId, Map<String, Object> userInfo) {
        Tracker.getInstance().setUserId(userId).setUserVars(userInfo);
        Tracker.getInstance().logEvent("/user", "login", Props.eventProps("userId", userId));
    }

    /**
     * 用户手动退出登陆，或者自动退出登陆 <br>
     * 清除userid和用户信息
     */
    public static void onLogout() {
        String userId = Tracker.getInstance().getUserId();
        Tracker.getInstance().logEvent("/user", "logout", Props.eventProps("userId", userId == null ? "" : userId));

        Tracker.getInstance().setUserId("").setUserVars(null);
    }

    /**
     * 设置用户信息, 可选
     *<br>
     * @param key   信息key, 例如网名, 性别
     * @param value 信息内容
     */
    public static void setUserInfo(String key, Object value) {
        Map<String, Object> userVars = Tracker.getInstance().getUserVars();

        userVars.put(key, value);
        Tracker.getInstance().setUserVars(userVars);
    }

    /**
     * 多版本AB测试
     *<br>
     * @param ab ab版本标记字符串
     */
    public static void setABTest(String ab) {
        Tracker.getInstance().setABTest(ab);
    }

    /**
     * 移出用户信息
     *<br>
     * @param key 信息key
     */
    public static void removeUserInfo(String key) {
        Map<String, Object> userVars = Tracker.getInstance().getUserVars();

        userVars.remove(key);
        Tracker.getInstance().setUserVars(userVars);
    }

    /**
     * 返回当前用户id
     *
     * @return 用户id
     */
    public static String getUserId() {
        return Tracker.getInstance().getUserId();
    }

    /**
     * 返回sdk生成的guid
     *<br>
     * @return GUID
     */
    public static String getGuid() {
        return Tracker.getInstance().getGuid();
    }

    /**
     * 拉取后台配置参数 <br>
     *<br>
     * @param key          对应后台配置的key
     * @param defaultValue 默认值, key对应的值不存在时返回这个默认值
     * @return 返回key对应的值
     */
    public static Object getConfigParam(String key, Object defaultValue) {
        return Tracker.getInstance().getConfigParam(key, defaultValue);
    }

    /**
     * 打开调试模式, 显示sdk调试信息
     * <br>
     * @param debug 是否开启调试
     */
    public static void setDebug(boolean debug) {
        Tracker.getInstance().setDebug(debug);
        Logger.setDebug(debug);
    }

    /**
     * Monitor the foreground/background state of activities and track sessions. <br>
     * 需要API level 14以上才能运行, 在应用初始化时调用<br>
     *<br>
     * @param app 应用
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void enableForegroundTracking(Application app) {
        Tracker.getInstance().enableForegroundTracking(app);
    }

    /**
     * 记录页面访问开始, 与pageViewEnd成对使用<br>
     *
     * @param page 页面page路径
     */
    public static void pageViewStart(String page) {
        pageViewStart(page, null);
    }

    /**
     * 记录页面访问开始, 与pageViewEnd成对使用<br>
     *
     * @param page  页面page路径
     * @param props 页面相关描述
     */
    public static void pageViewStart(String page, Props props) {
        Tracker.getInstance().pageViewStart(page, props);
    }

    /**
     * 页面访问结束事件<br>
     *<br>
     * @param page 页面page路径
     */
    public static void pageViewEnd(String page) {
        Tracker.getInstance().pageViewEnd(page);
    }

    /**
     * 上报事件
     * <br>
     *
     * @param page   页面page路径
     * @param action 事件id
     */
    public static void event(String page, String action) {
        Tracker.getInstance().logEvent(page, action);
    }

    /**
     * 上报事件
     *<br>
     * @param page   页面page路径
     * @param action 事件id
     * @param props  事件描述
     */
    public static void event(String page, String action, Props props) {
        Tracker.getInstance().logEvent(page, action, props);
    }

    /**
     * 上报事件
     *<br>
     * @param page   页面page路径
     * @param action 事件id
     * @param props  事件描述
     */
    public static void event(String page, String action, Map<String, Object> props) {
        Tracker.getInstance().logEvent(page, action, Props.eventProps(props));
    }

    /**
     * 上报未捕获的异常, 然后交给原有的异常处理器. <br>
     */
    synchronized public static void enableCrashReporting() {
        final Thread.UncaughtExceptionHandler previousHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);

                        Tracker.getInstance().logEventSync("/error", "crash",
                                Props.eventProps("stack", sw.toString()));

                        Tracker.getInstance().flush();

                        if (previousHandler != null) {
                            previousHandler.uncaughtException(t, e); // 全局异常处理类
                        }
                    }
                }
        );
    }

    /**
     * 获取本地异常堆栈, 并上报服务端
     *<br>
     * @param ex 异常
     * @param msg 异常描述
     */
    public static void exception(Throwable ex, String msg) {
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));

        Props props = Props.eventProps("stack", stackTrace.toString())
                .event("class", ex.getClass().getName()).event("msg", msg);
        Tracker.getInstance().logEventSync("/error", "exception", props);
    }

    /**
     * webview设置支持FiredataAPP调用<br>
     *<br>
     * @param webview    支持FiredataAPP中间件的webview
     * @param catPrefix 类别前缀, 用于分类统计同一个webview
     * @param props     附加的事件属性
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void bindWebview(WebView webview, String catPrefix, Props props) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            FiredataJsInterface jsInterface = new FiredataJsInterface(Tracker.getInstance(), catPrefix);
            if (props != null) {
                jsInterface.setExtraProps(props);
            }

            webview.getSettings().setJavaScriptEnabled(true);
            webview.addJavascriptInterface(jsInterface, "FiredataAPP");
        } else {
            Logger.warn(TAG, "Android 4.2 以上版本有效， API >= 17");
        }
    }

    /**
     * 读取Manifest.xml应用中metaData
     *<br>
     * @param key data键
     * @return 配置metaData的值
     */
    static String readMetaData(String key) {
        try {
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), PackageManager.GET_META_DATA);

            return appInfo.metaData == null ? null : appInfo.metaData.getString(key);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }

        return null;
    }

    /**
     * 将属性列表转换成 Map<String, Object>
     *<br>
     * @param keysAndValues 依次为key value, 共包含偶数个参数
     * @return 属性列表Map
     */
    public static Map<String, Object> toMap(String... keysAndValues) {
        HashMap<String, Object> props = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i = i + 2) {
            props.put(keysAndValues[i], keysAndValues[i + 1]);
        }

        return props;
    }
}
