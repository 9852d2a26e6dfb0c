/*
 * Holds one uncaught crash: its thread and throwable, plus a stack trace record built once in the
 * constructor. That record is a one-element array holding a map of thread id, thread name and
 * printed trace text, which the pipeline serializes as JSON.
 */
package com.tordenix.rum.capture.javacrash;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class CrashInfo {

  private Thread thread;

  private Throwable throwable;

  /**
   * Not set by the constructor, so it stays null until setSnapshots is called.
   */
  private String snapshots;

  /**
   * Computed only at construction, so later setThread or setThrowable calls do not refresh it.
   */
  private Object[] stackTraces;

  public CrashInfo(Thread thread, Throwable throwable) {
    this.thread = thread;
    this.throwable = throwable;
    this.stackTraces = getAllStackTraces(thread, throwable);
  }

  public Thread getThread() {
    return thread;
  }

  public void setThread(Thread thread) {
    this.thread = thread;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  public String getSnapshots() {
    return snapshots;
  }

  public void setSnapshots(String snapshots) {
    this.snapshots = snapshots;
  }

  public Object[] getStackTraces() {
    return stackTraces;
  }

  /**
   * Any failure while building the map, such as a null thread or throwable, is logged and yields
   * an empty array, so constructing a CrashInfo does not throw from here.
   */
  private Object[] getAllStackTraces(Thread t, Throwable e) {
    try {
      HashMap<String, Object> allStackTraces = new HashMap<String, Object>();
      allStackTraces.put("call_stack.thread.id", t.getId());
      allStackTraces.put("call_stack.thread.name", t.getName());
      allStackTraces.put("call_stack.info", getStackTraceString(t, e));
      return new Object[] {allStackTraces};
    } catch (Throwable throwable) {
      Log.e("Crash", throwable.getMessage(), throwable);
    }

    return new Object[0];
  }

  /**
   * Prints the throwable's full trace, including its cause chain, into an in-memory buffer and
   * returns it as text.
   */
  private String getStackTraceString(Thread t, Throwable e) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    e.printStackTrace(printWriter);
    return stringWriter.toString();
  }
}
