/*
 * Contract for finding the view under a motion event, testing whether a view is interactive or
 * scrollable, and naming or describing it.
 */
package com.tordenix.rum.android.sdk.action;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public interface ActionTrackingStrategy {

    View findTouchTarget(View root, MotionEvent event, boolean findScrollable);

    boolean isInteractive(View view);

    boolean isScrollable(View view);

    Map<String, Object> getActionProperties(View view);

    String getTargetName(View view);
}
