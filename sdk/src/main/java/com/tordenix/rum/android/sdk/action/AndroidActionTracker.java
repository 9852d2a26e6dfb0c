package com.tordenix.rum.android.sdk.action;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Android implementation of action tracking strategy.
 * Provides Android-specific logic for handling user interactions, view hierarchy traversal,
 * and action property extraction.
 *
 * <p>This class handles finding touch targets in the view hierarchy, determining if views
 * are interactive or scrollable, and extracting action properties from Android Views.</p>
 */
public class AndroidActionTracker implements ActionTrackingStrategy {
    public static final String LOG_TAG = "AndroidActionTrackingStrategy";

    public static final String RECYCLER_VIEW_ANDROIDX = "androidx.recyclerview.widget.RecyclerView";
    public static final String NESTED_SCROLL_VIEW_ANDROIDX = "androidx.core.widget.NestedScrollView";
    public static final String RECYCLER_VIEW_SUPPORT = "android.support.v7.widget.RecyclerView";
    public static final String NESTED_SCROLL_VIEW_SUPPORT = "android.support.v4.widget.NestedScrollView";

    /**
     * These stay null until loadSupportClasses runs. supportDetected also stays null when AndroidX
     * is found, because the Support Library is then never probed.
     */
    public static Boolean androidxDetected = null;
    public static Boolean supportDetected = null;

    public static Class<?> recyclerViewClass = null;
    public static Class<?> nestedScrollViewClass = null;

    static {
        // Initialize class references using reflection
        loadSupportClasses();
    }

    /**
     * Load RecyclerView and NestedScrollView classes using reflection.
     * Tries AndroidX first, then falls back to Support Library.
     */
    public static void loadSupportClasses() {
        try {
            // NestedScrollView is loaded first. If it loads but the AndroidX RecyclerView does
            // not, the AndroidX class stays assigned unless the Support Library lookup replaces
            // it.
            nestedScrollViewClass = Class.forName(NESTED_SCROLL_VIEW_ANDROIDX);
            recyclerViewClass = Class.forName(RECYCLER_VIEW_ANDROIDX);
            androidxDetected = true;
            RumLogger.info(LOG_TAG, "AndroidX libraries detected");
        } catch (ClassNotFoundException e) {
            androidxDetected = false;
            try {
                nestedScrollViewClass = Class.forName(NESTED_SCROLL_VIEW_SUPPORT);
                recyclerViewClass = Class.forName(RECYCLER_VIEW_SUPPORT);
                supportDetected = true;
                RumLogger.info(LOG_TAG, "Support Library detected");
            } catch (ClassNotFoundException ex) {
                supportDetected = false;
                RumLogger.warning(LOG_TAG, "Neither AndroidX nor Support Library detected for RecyclerView/NestedScrollView");
            }
        }
    }

    /**
     * Find touch target view in the view hierarchy using breadth-first search.
     * 
     * The last matching view in breadth-first order is returned.
     * 
     * @param root The root view to start searching from
     * @param event The motion event containing touch coordinates
     * @param findScrollable If true, find scrollable container; if false, find interactive element
     * @return The target view or null if not found
     */
    @Override
    public View findTouchTarget(View root, MotionEvent event, boolean findScrollable) {
        if (root == null || event == null) {
            return null;
        }

        float rawX = event.getRawX();
        float rawY = event.getRawY();

        // Breadth-first order with a plain overwrite means deeper matches replace shallower ones.
        // Among siblings, the higher child index wins, so an inner clickable view beats a
        // clickable container.
        Queue<View> queue = new LinkedList<>();
        queue.offer(root);
        View result = null;

        while (!queue.isEmpty()) {
            View current = queue.poll();

            // A miss prunes the whole subtree. Children drawn outside their parent's bounds are
            // never reached.
            if (!isPointInView(current, rawX, rawY)) {
                continue;
            }

            boolean isTarget = findScrollable ? isScrollable(current) : isInteractive(current);
            if (isTarget) {
                result = current;
            }

            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    // Non-visible children are skipped together with their descendants. The root
                    // is queued without this check.
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        queue.offer(child);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Check if a view is interactive (clickable and enabled).
     * 
     * @param view The view to check
     * @return true if the view is interactive, false otherwise
     */
    @Override
    public boolean isInteractive(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        return view.isClickable() && view.isEnabled();
    }

    /**
     * Check if a view is scrollable by examining multiple criteria.
     * 
     * Supports common scrollable views (ScrollView, AbsListView), RecyclerView,
     * NestedScrollView, and views with scroll container flag.
     * 
     * @param view The view to check
     * @return true if the view is scrollable, false otherwise
     */
    @Override
    public boolean isScrollable(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (view instanceof ScrollView || view instanceof AbsListView) {
            return true;
        }

        if (recyclerViewClass != null && recyclerViewClass.isInstance(view)) {
            return true;
        }

        if (nestedScrollViewClass != null && nestedScrollViewClass.isInstance(view)) {
            return true;
        }

        // The scroll-container flag only counts on a ViewGroup. A plain View with the flag set is
        // not treated as scrollable.
        if (view.isScrollContainer() && view instanceof ViewGroup) {
            return true;
        }

        return false;
    }

    /**
     * Extract action properties from a view including class name and resource ID.
     * 
     * @param view The view to extract properties from
     * @return Map containing action properties
     */
    @Override
    public Map<String, Object> getActionProperties(View view) {
        Map<String, Object> properties = new HashMap<>();
        if (view == null) {
            return properties;
        }

        // getCanonicalName is null for anonymous and local classes, hence the simple-name
        // fallback.
        String className = view.getClass().getCanonicalName();
        if (className == null) {
            className = view.getClass().getSimpleName();
        }
        properties.put("action.target_name", className);

        int viewId = view.getId();
        if (viewId != View.NO_ID) {
            String resolvedName = resolveResourceName(view.getContext(), viewId);
            // The value may be the hex form when the id has no resource entry, for example an id
            // created at runtime.
            properties.put("action.target.resource_id", resolvedName);
        }

        return properties;
    }

    /**
     * Get target name for a view, preferring resource ID name over class name.
     * 
     * @param view The view to get target name for
     * @return Target name string
     */
    @Override
    public String getTargetName(View view) {
        if (view == null) {
            return "unknown";
        }

        int viewId = view.getId();
        if (viewId != View.NO_ID) {
            String resolvedName = resolveResourceName(view.getContext(), viewId);
            // A "0x" prefix means the lookup fell back to formatHexId. In that case the class name
            // is used instead.
            if (!resolvedName.startsWith("0x")) {
                return resolvedName;
            }
        }

        String className = view.getClass().getCanonicalName();
        if (className == null) {
            className = view.getClass().getSimpleName();
        }
        return className;
    }

    /**
     * Check if a point is within the view's bounds.
     * 
     * @param view The view to check
     * @param x The x coordinate (raw screen coordinate)
     * @param y The y coordinate (raw screen coordinate)
     * @return true if the point is within the view's bounds
     */
    public final boolean isPointInView(View view, float x, float y) {
        // Screen coordinates are used so they line up with getRawX and getRawY. Both edges are
        // inclusive: with left 100 and width 50, x from 100 to 150 hits, so a point on a shared
        // edge matches both neighbours.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Resolve resource ID to name, with fallback to hex format.
     * 
     * @param context The context for resource lookup
     * @param viewId The view ID to resolve
     * @return Resolved resource name or hex format
     */
    public final String resolveResourceName(Context context, int viewId) {
        try {
            if (context != null) {
                // Only the entry part of the name is returned, without package or type. This
                // throws NotFoundException for ids that are not resources.
                return context.getResources().getResourceEntryName(viewId);
            }
        } catch (Resources.NotFoundException e) {
            // Fall through to hex format
        }
        return formatHexId(viewId);
    }

    /**
     * Format view ID as hexadecimal string.
     * 
     * @param viewId The view ID to format
     * @return Hex string in format "0x00000000"
     */
    public final String formatHexId(int viewId) {
        // For example, 42 becomes "0x0000002a". Negative ids print as their 32-bit pattern, so -1
        // becomes "0xffffffff".
        return String.format("0x%08x", viewId);
    }
}
