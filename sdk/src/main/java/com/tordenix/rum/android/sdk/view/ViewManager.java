/*
 * Tracks screen views as tracing spans keyed by a caller-supplied unique key: a start creates a
 * span with view attributes and records the view's monotonic start time and sampling decision, and
 * a later finish on the same key computes time spent, applies extras and load time, then finalizes
 * and removes the span. The static entry points route to one shared instance; handleViewEvent
 * picks start or finish from a launch flag, while startViewEvent and stopView take start and stop
 * times from the caller. Each start also updates ViewTracker, advances the referrer chain and
 * persists the current view id, name and sampling flag to per-service shared preferences. The maps
 * keyed by uniqueKey are shared between the start and finish paths, so a finish only works after a
 * start with the same key.
 */
package com.tordenix.rum.android.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.f1.SessionManager;
import com.tordenix.rum.android.sdk.clock2.ClockSync;
import com.tordenix.rum.android.sdk.otel.OtelTracer;
import com.tordenix.rum.android.sdk.core.SdkConfig;
import com.tordenix.rum.android.sdk.trace.TraceSpan;
import com.tordenix.rum.android.sdk.y0.ViewTracker;
import com.tordenix.rum.android.sdk.z0.NetworkMonitor;
import com.tordenix.rum.core.model.network.NetworkData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ViewManager {
    public static final String TAG = "ViewManager";

    /**
     * Spans of views that have been started but not yet closed; each close path removes its entry.
     */
    public final ConcurrentHashMap<String, TraceSpan> activeViews = new ConcurrentHashMap<>();
    /**
     * Name of the most recently started view, read and replaced by swapLastView; empty means no
     * view has started yet.
     */
    public String lastViewName = "";
    /**
     * Cached preferences together with the service id they were opened for; both are volatile so
     * getPreferences can read them before taking the lock.
     */
    public volatile SharedPreferences preferences;
    public volatile String serviceId;
    /**
     * Load times recorded just before a launch start; startView consumes and removes the entry for
     * its key.
     */
    public final ConcurrentHashMap<String, Long> loadTimes = new ConcurrentHashMap<>();
    // Track the start time of each view for calculating time_spent
    public final ConcurrentHashMap<String, Long> viewStartTimes = new ConcurrentHashMap<>();
    // Track the sampling status for each view
    public final ConcurrentHashMap<String, Boolean> sampledViews = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the instance is created once, on the first call to getInstance, by class
     * initialization.
     */
    public static class SingletonHolder {
        public static final ViewManager INSTANCE = new ViewManager();
    }

    public static ViewManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public ViewManager() { }

    /**
     * Starts the view when isLaunch is true and finishes it otherwise, using the same uniqueKey
     * for both.
     */
    public static void handleViewEvent(String uniqueKey, int loadTime, boolean isLaunch, String viewName, String pageType, Map<String, Object> extra) {
        getInstance().dispatchViewEvent(
                uniqueKey,
                loadTime,
                isLaunch,
                viewName,
                pageType,
                extra
        );
    }

    /**
     * Unlike handleViewEvent, the caller supplies the wall-clock timestamp and the monotonic
     * start, so time spent is measured from startMonoNs rather than from the time of this call.
     */
    public static void startViewEvent(
            String uniqueKey,
            int loadTime,
            String viewName,
            String pageType,
            long timestamp,
            long startMonoNs,
            Map<String, Object> extra) {
        getInstance().startViewAt(
                uniqueKey,
                viewName,
                pageType,
                loadTime,
                timestamp,
                startMonoNs,
                extra
        );
    }

    /**
     * Closes a view started under uniqueKey, using the caller's monotonic stop time instead of the
     * current clock.
     */
    public static void stopView(
            String uniqueKey,
            int loadTime,
            long stopMonoNs,
            Map<String, Object> extra) {
        getInstance().closeBufferedView(
                uniqueKey,
                loadTime,
                stopMonoNs,
                extra
        );
    }

    public void recordLoadTime(String uniqueKey, long loadTime) {
        loadTimes.put(uniqueKey,loadTime);
    }

    /**
     * Starts a view measured from now, using any load time stored earlier by recordLoadTime under
     * the same key.
     */
    public void startView(String viewName, String pageType, String uniqueKey) {

        // Monotonic nanoseconds are used so that time_spent is not affected by wall-clock changes.
        viewStartTimes.put(uniqueKey, ClockSync.monotonicNanos());

        long loadTime = 0;
        // The stored load time is used once and removed, so a later start with the same key falls
        // back to 0 unless a new value is recorded.
        if (loadTimes.get(uniqueKey) != null) {
            loadTime = loadTimes.get(uniqueKey);
            RumLogger.debug(TAG, "loadTime:" + loadTime);
            loadTimes.remove(uniqueKey);
        }

        // Returns the previous view name as this view's referrer and makes this view the last one.
        String lastView = swapLastView(viewName);
        String viewId = UUID.randomUUID().toString();
        
        // Determine if current view should be sampled
        boolean isSampled = isSampled();
        
        // Save the current view to ViewTracker
        ViewTracker.setViewId(viewId);
        // A fresh sampling decision is drawn on every start and pushed to ViewTracker along with
        // the new id and name.
        ViewTracker.viewName = viewName;
        ViewTracker.setEnabled(isSampled);
        
        // Store sampling status for this view
        sampledViews.put(uniqueKey, isSampled);

        // Log sampling status
        RumLogger.info(TAG, "View [%s] sampling status: %b", viewName, isSampled);

        // The timestamp is corrected wall-clock milliseconds, while the duration later uses the
        // monotonic start stored above.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", ClockSync.correctedTimeMillis());
        attributes.put("view.id", viewId);
        attributes.put("view.name", viewName);
        attributes.put("view.view_type", pageType);
        attributes.put("view.type", "pv");
        attributes.put("view.referrer", lastView);
        attributes.put("screen.is_custom", false);
        attributes.put("view.load_event", loadTime);
        attributes.put("event_type", "view");
        attributes.put("rum.sampled", isSampled);  // Add sampling status

        addCommonAttributes(attributes);

        // The span stays open in activeViews until finishView or closeBufferedView finalizes it.
        TraceSpan viewSpan = OtelTracer.createSpan(viewName, attributes, false);

        activeViews.put(uniqueKey, viewSpan);

        // Persist the current view id, name and sampling status
        saveViewInfo(viewId, viewName, isSampled);
    }

    /**
     * Same as startView, except the start time, timestamp and load time come from the caller and a
     * non-empty extra map takes the place of the common attributes.
     */
    public void startViewAt(String uniqueKey, String viewName, String pageType, long loadTime, long timestamp, long startMonoNs, Map<String, Object> extra) {
        viewStartTimes.put(uniqueKey, startMonoNs);
        
        String lastView = swapLastView(viewName);
        String viewId = UUID.randomUUID().toString();
        
        // Determine if current view should be sampled
        boolean isSampled = isSampled();
        
        // Save viewId and sampling status
        ViewTracker.setViewId(viewId);
        ViewTracker.viewName = viewName;
        ViewTracker.setEnabled(isSampled);
        sampledViews.put(uniqueKey, isSampled);

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", timestamp);
        attributes.put("view.id", viewId);
        attributes.put("view.name", viewName);
        attributes.put("view.view_type", pageType);
        attributes.put("view.type", "pv");
        attributes.put("view.referrer", lastView);
        attributes.put("screen.is_custom", false);
        attributes.put("view.load_event", loadTime);
        attributes.put("event_type", "view");
        attributes.put("rum.sampled", isSampled);

        // Provided extras are used instead of the common attributes
        if (extra != null && !extra.isEmpty()) {
            // putAll runs after the view fields, so an extra key such as "view.name" overrides the
            // computed value.
            attributes.putAll(extra);
        } else {
            addCommonAttributes(attributes);
        }

        TraceSpan viewSpan = OtelTracer.createSpan(viewName, attributes, false);
        activeViews.put(uniqueKey, viewSpan);
        
        saveViewInfo(viewId, viewName, isSampled);
    }

    /**
     * Close the specified view and calculate time_spent
     *
     * @param uniqueKey View unique key
     */
    public void closeView(String uniqueKey) {
        // Passes a load time of 0, so the load_event set at start is kept, and no extras.
        finishView(uniqueKey, 0, null);
    }

    /**
     * Close the specified view, calculate time_spent and set load_event if provided.
     */
    public void finishView(String uniqueKey, long loadTime, Map<String, Object> extra) {
        // Calculate time_spent (milliseconds)
        long timeSpent = 0;
        // Example: a start at 1_000_000_000 ns and an end at 3_500_000_000 ns give 2_500_000_000 /
        // 1000 / 1000 = 2500 ms; the start entry is removed even when the span lookup below fails.
        if (viewStartTimes.get(uniqueKey) != null) {
            long startTime = viewStartTimes.get(uniqueKey);
            long endTime = ClockSync.monotonicNanos();
            // Convert nanoseconds to milliseconds
            timeSpent = (endTime - startTime) / 1000 / 1000;
            
            // Clean up start time record
            viewStartTimes.remove(uniqueKey);
        }
        
        // With no span for the key this logs and returns; any sampledViews entry for the key stays
        // in place.
        if(!activeViews.containsKey(uniqueKey)){
            RumLogger.error(TAG, "closeView get key not exist:" + uniqueKey);
            return;
        }
        
        TraceSpan viewSpan = activeViews.get(uniqueKey);
        if (extra != null) {
            // Every extra is written as a string through toString, so the Integer 42 becomes "42";
            // entries with a null key or value are skipped.
            for (Map.Entry<String, Object> entry : extra.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key != null && value != null) {
                    OtelTracer.setStringAttribute(viewSpan, key, value.toString());
                }
            }
        }
        
        // Set view.time_spent attribute
        OtelTracer.setLongAttribute(viewSpan, "view.time_spent", timeSpent);
        
        RumLogger.warning(TAG, "<closeView> uniqueKey: %s, loadTime: %d", uniqueKey, loadTime);
        // Only a positive load time overwrites the load_event value set when the view started.
        if (loadTime > 0) {
            OtelTracer.setLongAttribute(viewSpan, "view.load_event", loadTime);
        }
        
        // Log sampling status before closing the view
        Boolean isSampled = sampledViews.get(uniqueKey);
        RumLogger.info(TAG, "View [%s] closed, sampled=%b", uniqueKey, isSampled);

        // The span is finalized before its bookkeeping entries are removed.
        OtelTracer.finalizeSpan(viewSpan);
        activeViews.remove(uniqueKey);
        sampledViews.remove(uniqueKey);
    }

    /**
     * On a missing span this removes both the start time and the sampling entry before returning,
     * unlike finishView.
     */
    public void closeBufferedView(
            String uniqueKey, 
            long loadTime,
            long endMonoNs,
            Map<String, Object> extra) {
        TraceSpan viewSpan = activeViews.get(uniqueKey);
        if (viewSpan == null) {
            viewStartTimes.remove(uniqueKey);
            sampledViews.remove(uniqueKey);
            RumLogger.error(TAG, "closeBufferedView get key not exist:" + uniqueKey);
            return;
        }

        long timeSpent = 0;
        // remove returns the start time and clears it in one step.
        Long startTime = viewStartTimes.remove(uniqueKey);
        if (startTime != null) {
            // Clamped at zero: a start of 5_000_000 ns and an end of 2_000_000 ns give -3 ms,
            // which is stored as 0.
            timeSpent = Math.max(0, (endMonoNs - startTime) / 1000 / 1000);
        }

        if (extra != null) {
            for (Map.Entry<String, Object> entry : extra.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key != null && value != null) {
                    OtelTracer.setStringAttribute(viewSpan, key, value.toString());
                }
            }
        }

        OtelTracer.setLongAttribute(viewSpan, "view.time_spent", timeSpent);
        if (loadTime > 0) {
            OtelTracer.setLongAttribute(viewSpan, "view.load_event", loadTime);
        }

        OtelTracer.finalizeSpan(viewSpan);
        activeViews.remove(uniqueKey);
        sampledViews.remove(uniqueKey);
    }

    /**
     * Emits a one-off span named "app.lifecycle" that is not stored in activeViews, so it needs no
     * close call.
     */
    public void trackAppState(String state) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", ClockSync.correctedTimeMillis());
        attributes.put("event_type", "application");
        attributes.put("application.state", state);
        // Application state events are always marked as sampled
        attributes.put("rum.sampled", true);

        OtelTracer.createSpan("app.lifecycle", attributes, true);
    }

    public void dispatchViewEvent(String uniqueKey, int loadTime, boolean isLaunch, String viewName, String pageType, Map<String, Object> extra) {
        if (isLaunch) {
            // The load time must be recorded before startView, because startView reads it from
            // loadTimes.
            recordLoadTime(uniqueKey, loadTime);
            startView(viewName, pageType, uniqueKey);
        } else {
            // A non-launch event closes the view with the given load time and extras, and never
            // starts one.
            finishView(uniqueKey,loadTime,extra);
        }
    }
    
    /**
     * Determine if the current view should be sampled
     */
    public final boolean isSampled() {
        // CaptureViewService.capture is read from a static field; while it is null, every view
        // counts as sampled.
        CaptureViewService viewCapture = CaptureViewService.capture;
        if(viewCapture == null){
            // If not initialized, default to sampled
            RumLogger.error(TAG, "CaptureViewService not initialized, default to sampled");
            return true;
        }

        double samplingRate = viewCapture.getSamplingRate();
        // The decision comes from Utils.shouldSample with the configured rate, so two starts can
        // get different results.
        boolean sampled = Utils.shouldSample(samplingRate);
        
        // Log sampling decision
        RumLogger.info(TAG, "View sampling calculation: rate=%.2f, result=%b",
                samplingRate, sampled);
        
        return sampled;
    }
    
    /**
     * Returns after only an error log when the config, context or service id is missing; nothing
     * is written in that case.
     */
    public final void saveViewInfo(String viewId, String viewName, boolean isSampled) {
        SdkConfig options = SdkConfig.AppConfigHolder.getInstance();
        if (options == null) {
            RumLogger.error(TAG, "saveViewInfo: Options instance is null");
            return;
        }

        Context ctx = options.getContext();
        if (ctx == null) {
            RumLogger.error(TAG, "saveViewInfo: Context is null");
            return;
        }
        String serviceId = options.getServiceId();
        if (TextUtils.isEmpty(serviceId)) {
            RumLogger.error(TAG, "saveViewInfo: ServiceId is null or empty");
            return;
        }

        SharedPreferences sharedPreferences = getPreferences(ctx,serviceId);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("view.id", viewId);
            editor.putString("view.name", viewName);
            editor.putBoolean("last_view_sampled", isSampled);  // Save sampling status
            // apply commits to memory at once and writes to disk asynchronously, without reporting
            // failure.
            editor.apply();
        }
    }

    /**
     * Example: the first call with "Home" returns "root", and a following call with "Cart" returns
     * "Home".
     */
    public final String swapLastView(String viewName) {
        String lastView;
        RumLogger.warning(TAG,"getLastView: %s",lastViewName);
        if(TextUtils.isEmpty(lastViewName)){
            lastView = "root";
            lastViewName = viewName;
        } else {
            lastView = lastViewName;
            lastViewName = viewName;
        }
        return lastView;
    }

    /**
     * Adds session, user, custom-property and network fields, each only when non-empty; a null map
     * is ignored.
     */
    public final void addCommonAttributes(Map<String, Object> attributes) {
        if (attributes == null) {
            return;
        }

        String sessionId = SessionManager.sessionId;
        if (!TextUtils.isEmpty(sessionId)) {
            attributes.put("session.id", sessionId);
        }

        SdkConfig options = SdkConfig.AppConfigHolder.getInstance();
        if (options != null) {
            putIfNotEmpty(attributes, "user.id", options.getUserId());
            putIfNotEmpty(attributes, "user.name", options.getUserName());
            putIfNotEmpty(attributes, "user.tags", options.getUserTags());
            putIfNotEmpty(attributes, "properties", options.getProperties());
        }

        NetworkData networkData = NetworkMonitor.getNetworkData();

        if (networkData != null) {
            String model = networkData.getConnectionType();
            putIfNotEmpty(attributes, "net.model", model);

            String ip = networkData.getLocalAddress();
            putIfNotEmpty(attributes, "net.ip", ip);
        }
    }

    /**
     * Both key and value must be non-empty, so null or "" values leave the map unchanged.
     */
    public final void putIfNotEmpty(Map<String, Object> attributes, String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            attributes.put(key, value);
        }
    }

    /**
     * Returns null for a null context or an empty service id; otherwise it opens the preferences
     * file named serviceId + "_rum", caching it per service id.
     */
    public final SharedPreferences getPreferences(Context ctx, String serviceId) {
        if (ctx == null || TextUtils.isEmpty(serviceId)) {
            return null;
        }
        SharedPreferences localPreferences = this.preferences;
        String localServiceId = this.serviceId;
        // Double-checked lookup: the volatile fields are copied to locals first, then checked
        // again under the lock before reopening.
        if (localPreferences == null || !TextUtils.equals(localServiceId, serviceId)) {
            synchronized (this) {
                // A different service id reopens the preferences for that service and replaces the
                // cached pair.
                if (this.preferences == null || !TextUtils.equals(this.serviceId, serviceId)) {
                    this.preferences =
                            ctx.getSharedPreferences(serviceId + "_rum", Context.MODE_PRIVATE);
                    this.serviceId = serviceId;
                }
                // Reading the field inside the lock makes the returned preferences match the
                // service id just checked.
                localPreferences = this.preferences;
            }
        }
        return localPreferences;
    }
}
