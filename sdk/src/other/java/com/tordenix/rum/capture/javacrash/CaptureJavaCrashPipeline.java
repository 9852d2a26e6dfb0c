/*
 * Captures uncaught Java exceptions by replacing the default uncaught exception handler. Each
 * crash becomes a JavaCrash event, then goes to whichever handler was the default when this
 * pipeline was constructed. Because that handler is read in the constructor, the object must be
 * created before start installs it. The enabled flag, set by start and cleared by stop, decides
 * whether a crash is recorded. Either way the crash reaches the previous handler.
 */
package com.tordenix.rum.capture.javacrash;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tordenix.rum.capture.core.BaseCapturePipeline;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.otel.AlibabaCloudOTel;

import java.util.LinkedHashMap;

public class CaptureJavaCrashPipeline extends BaseCapturePipeline<CrashInfo>
    implements Thread.UncaughtExceptionHandler {

  private final Thread.UncaughtExceptionHandler originalHandler;

  /**
   * Volatile because stop may run on one thread while a crash is handled on another.
   */
  volatile boolean enabled = false;

  public CaptureJavaCrashPipeline(Options options, AlibabaCloudOTel otel) {
    super(options, otel);
    this.originalHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void start() {
    enabled = true;
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    if (!enabled) {
      originalHandler.uncaughtException(t, e);
      return;
    }

    try {
      CrashInfo crashInfo = new CrashInfo(t, e);

      recordJavaCrashEvent(crashInfo);
    } catch (Throwable throwable) {

      // Recording failures are only logged, so they cannot replace the original crash.
      Log.e("Crash", throwable.getMessage(), throwable);

    } finally {
      // Placed in finally so the previous handler runs even when recording throws.
      originalHandler.uncaughtException(t, e);
    }
  }

  @Override
  public boolean stop() {
    // The handler stays installed; disabled crashes pass straight through at the top of
    // uncaughtException.
    enabled = false;
    return true;
  }

  private void recordJavaCrashEvent(CrashInfo crashInfo) {
    otel.recordEvent(
        "JavaCrash",
        new LinkedHashMap<String, Object>() {
          {
            put("alr.event", "exception");
            put("exception.escaped", false);
            put("exception.category.type", "crash");
            put("exception.category.subtype", "java");
            // Throwable.toString gives the class name, followed by the message when there is one.
            put("exception.message", crashInfo.getThrowable().toString());
            put("exception.type", crashInfo.getThrowable().getClass().getName());
            // Serializes the one-element array of stack trace maps, or an empty array if building
            // it failed.
            put("exception.stacktrace", JSON.toJSONString(crashInfo.getStackTraces()));
            put("thread.id", crashInfo.getThread().getId());
            put("thread.name", crashInfo.getThread().getName());
          }
        },
        true,
        true);
  }
}
