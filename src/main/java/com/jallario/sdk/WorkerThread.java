/*
 * Runs posted tasks one at a time on this HandlerThread's looper, building the Handler lazily on
 * the first post, postDelayed or cancel. start() must be called before that first call, because
 * getLooper returns null for a thread that is not yet alive. A task that throws is logged instead
 * of stopping the thread.
 */
package com.jallario.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.jallario.device.Logger;

/**
 * 单线程处理任务，首次使用时创建 Handler
 */

public class WorkerThread extends HandlerThread {

  public WorkerThread(String name) {
    super(name);
  }

  private Handler handler;

  /**
   * Returns null until one of post, postDelayed or cancel has run.
   */
  Handler getHandler() {
    return handler;
  }

  void post(Runnable task) {
    ensureHandler();
    handler.post(task);
  }

  void postDelayed(Runnable task, long delayMills) {
    ensureHandler();
    handler.postDelayed(task, delayMills);
  }

  /**
   * Removes only queued runs of this same Runnable instance; a run already in progress continues.
   */
  void cancel(Runnable task) {
    ensureHandler();
    handler.removeCallbacks(task);
  }

  /**
   * Synchronized so that two threads making their first call together create a single Handler.
   */
  private synchronized void ensureHandler() {
    if (handler == null) {
      handler = new Handler(getLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
          // A failing task is logged and the thread goes on with the next one.
          try {
            super.dispatchMessage(msg);
          } catch (RuntimeException e) {
            Logger.error("WORKER", "in thread:" + getName(), e);
          }
        }
      };
      // Logs throwables that escape the RuntimeException catch, such as Errors, which end the
      // thread.
      setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
          Logger.error("WORKER", "in thread:" + getName(), e);
        }
      });
    }
  }
}
