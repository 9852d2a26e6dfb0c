/*
 * Holds the request fields as string-to-string maps for app, user, session, network and view
 * context, plus a list of event maps. Only getters exist, so any field that is never filled reads
 * as null.
 */
package com.tordenix.rum.capture.webview.model;

import java.util.ArrayList;
import java.util.Map;

public class JsBridgeRequestDataBean {
    private Map<String, String> app;
    private Map<String, String> user;
    private Map<String, String> session;
    private Map<String, String> net;
    private Map<String, String> view;
    private ArrayList<Map<String, String>> events;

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

    public ArrayList<Map<String, String>> getEvents() {
        return events;
    }

}
