package com.jallario.sdk;

import java.util.HashMap;
import java.util.Map;

public class Props {
    protected Map<String, Object> userVars = new HashMap<String, Object>();
    protected Map<String, Object> contentVars = new HashMap<String, Object>();
    protected Map<String, Object> eventVars = new HashMap<String, Object>();

    protected String contentId = null;
    protected String contentCat = null;

    private static Props sharedProps = new Props();

    /**
     * 返回共享的属性
     *
     * @return 属性
     */
    protected static Props sharedInstance() {
        return sharedProps;
    }

    /**
     * 事件属性
     *<br>
     * @param key 变量key
     * @param value 变量value
     * @return Props
     */
    public static Props eventProps(String key, Object value) {
        Props props = new Props();
        props.event(key, value);

        return props;
    }

    /**
     * 事件属性
     *<br>
     * @param keyValues 变量map
     * @return Props
     */
    public static Props eventProps(Map<String, Object> keyValues) {
        Props props = new Props();
        props.event(keyValues);

        return props;
    }

    /**
     * 事件添加属性
     *<br>
     * @param key 变量key
     * @param value 变量value
     * @return Props
     */
    public Props event(String key, Object value) {
        eventVars.put(key, value);
        return this;
    }

    /**
     * 事件添加属性
     *<br>
     * @param keyValues 变量map
     * @return Props
     */
    public Props event(Map<String, Object> keyValues) {
        if (keyValues != null) {
            eventVars.putAll(keyValues);
        }

        return this;
    }

    /**
     * 内容属性
     *<br>
     * @param key 变量key
     * @param value 变量value
     * @return Props
     */
    public static Props contentProps(String key, Object value) {
        Props props = new Props();
        props.content(key, value);

        return props;
    }

    /**
     * 内容属性
     *<br>
     * @param keyValues 变量map
     * @return Props
     */
    public static Props contentProps(Map<String, Object> keyValues) {
        Props props = new Props();
        props.content(keyValues);

        return props;
    }

    /**
     * 内容添加属性
     *<br>
     * @param key 变量key
     * @param value 变量value
     * @return Props
     */
    public Props content(String key, Object value) {
        contentVars.put(key, value);
        return this;
    }

    /**
     * 内容添加属性
     *<br>
     * @param keyValues 变量map
     * @return Props
     */
    public Props content(Map<String, Object> keyValues) {
        if (keyValues != null) {
            contentVars.putAll(keyValues);
        }

        return this;
    }

    /**
     * 内容类别, ID 设置
     *
     * @param cat 内容类别, 例如 video，song等
     * @param id  内容id
     * @return Props
     */
    public static Props contentInfoSet(String cat, String id) {
        Props props = new Props();
        props.contentInfo(cat, id);

        return props;
    }

    /**
     * 内容类别, ID 设置
     *<br>
     * @param cat 内容类别, 例如 video，song等
     * @param id  内容id
     * @return Props
     */
    public Props contentInfo(String cat, String id) {
        contentCat = cat;
        contentId = id;
        return this;
    }

    /**
     * 用户属性
     *<br>
     * @param key 变量key
     * @param value 变量value
     * @return Props
     */
    public static Props userProps(String key, Object value) {
        Props props = new Props();
        props.user(key, value);

        return props;
    }

    /**
     * 用户属性
     *<br>
     * @param keyValues 变量map
     * @return Props
     */
    public static Props userProps(Map<String, Object> keyValues) {
        Props props = new Props();
        props.user(keyValues);

        return props;
    }

    /**
     * 用户添加属性, 内部保留
     *<br>
     * @param key 变量key
     * @param value 变量value
     * @return Props
     */
    public Props user(String key, Object value) {
        userVars.put(key, value);
        return this;
    }

    /**
     * 用户添加属性, 内部保留
     *<br>
     * @param keyValues 变量map
     * @return Props
     */
    public Props user(Map<String, Object> keyValues) {
        if (keyValues != null) {
            userVars.putAll(keyValues);
        }

        return this;
    }

    /**
     * 拷贝属性
     *
     * @return Props
     */
    public Props copy() {
        Props props = new Props();

        props.contentCat = contentCat;
        props.contentId = contentId;
        props.userVars.putAll(this.userVars);
        props.contentVars.putAll(this.contentVars);
        props.eventVars.putAll(this.eventVars);

        return props;
    }

    @Override
    public Props clone() {
        return copy();
    }
}
