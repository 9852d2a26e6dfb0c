/*
 * Holds one request payload from the web page bridge: string maps for app, user, session, view and
 * net context plus a list of event maps. Getters expose all but net, and no code in this class
 * sets the fields.
 */
package com.tordenix.rum.capture.webview.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class JsBridgeRequestDataBean implements Serializable {
  /**
   * Fixed so serialized instances stay readable as long as the class shape is compatible.
   */
  private static final long serialVersionUID = -4477422826610349108L;
  private Map<String, String> app;
  private Map<String, String> user;
  private Map<String, String> session;
  private Map<String, String> view;
  private Map<String, String> net;
  private ArrayList<Map<String, Object>> events;

  public Map<String, String> getApp() {
    return app;
  }

  public Map<String, String> getUser() {
    return user;
  }

  public Map<String, String> getSession() {
    return session;
  }

  public Map<String, String> getView() {
    return view;
  }

  public ArrayList<Map<String, Object>> getEvents() {
    return events;
  }
}
