/*
 * Tracks how long a named page session has lasted since it was built, plus any offsets added
 * through addTime, and gives it an id. The id is the creation time in milliseconds followed by a
 * process-wide counter.
 */
package com.jallario.sdk;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 逻辑粒度会话
 */

public class Session {

    private static final AtomicLong idCounter = new AtomicLong();

    public String name;  // 界面路径名
    public String sessionId; // 会话唯一标识：创建时间 + 自增序号
    private long startTime; // 会话开始时间
    private long offset; // 会话时长时间调整
    public Props props; // 事件属性


    public Session(String pageName, Props props) {
        name = pageName;
        offset = 0;
        startTime = System.currentTimeMillis();
        // The counter is appended with no separator, so time 1000 with counter 7 gives "10007".
        sessionId = String.valueOf(System.currentTimeMillis()) + idCounter.incrementAndGet();
        this.props = props;
    }

    // 会话调整时间
    public void addTime(long milli) {
        offset += milli;
    }

    public long getElapsedTime() {
        long duration = System.currentTimeMillis() - startTime + offset;
        // A negative offset larger than the real time clamps to zero: 500 ms elapsed with offset
        // -800 returns 0.
        if (duration < 0) duration = 0; // 会话时长非负数
        return duration;
    }
}
