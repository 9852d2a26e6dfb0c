/*
 * Routes UI interactions reported through static track methods into click events on the action
 * pipeline. Each static method forwards to the one instance held in sInstance, which the
 * constructor and onInstall set and onUninstall clears, so calls arriving while it is null are
 * dropped. Each instance handler then checks isEnabled, derives a text description of the touched
 * element through AopUtils, and records it with the action type "click". Dialog, radio group,
 * list, expandable list, menu and touch inputs each have their own entry point.
 */
package com.tordenix.rum.capture.action;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.core.utils.AopUtils;
import com.tordenix.rum.otel.AlibabaCloudOTel;

public class CaptureActionService extends BaseCaptureService {

    private static final String TAG = "CaptureActionService";
    /**
     * Shared handle for the static track methods; the instance constructed or installed last wins,
     * and null means every tracked interaction is ignored.
     */
    private static CaptureActionService sInstance;
    private final CaptureActionPipeline captureActionPipeline;

    public static CaptureActionService newInstance(Options options, AlibabaCloudOTel otel) {
        return new CaptureActionService(options, otel, new CaptureActionPipeline(options, otel));
    }

    /**
     * The pipeline must be a CaptureActionPipeline or the cast throws ClassCastException;
     * newInstance always passes a matching one.
     */
    public CaptureActionService(Options options, AlibabaCloudOTel otel, ICapturePipeline<?> pipeline) {
        super(options, otel, pipeline);
        this.captureActionPipeline = (CaptureActionPipeline) pipeline;
        sInstance = this;
    }

    @Override
    public String captureName() {
        return "action";
    }

    @Override
    public String captureType() {
        return "action";
    }

    @Override
    public void onInstall(CaptureConfig config) {
        sInstance = this;
    }

    @Override
    public void onUninstall(CaptureConfig config) {
        sInstance = null;
    }

    private void onDialogClicked(DialogInterface dialogInterface, int whichButton) {
        if (!isEnabled()) {
            return;
        }

        // The cast below needs a Dialog, so other DialogInterface implementations produce no
        // event.
        if (!(dialogInterface instanceof Dialog)) {
            return;
        }

        final Dialog dialog = (Dialog) dialogInterface;
        captureActionPipeline.onClickView(AopUtils.getDialogClickView(dialog, whichButton), "click");
    }

    private void onClicked(final View view) {
        if (!isEnabled()) {
            return;
        }

        // A click on a view that is not in pressed state is skipped, so only clicks where
        // isPressed returns true produce an event.
        if (!view.isPressed()) {
            return;
        }

        captureActionPipeline.onClickView(AopUtils.getViewDesc(view), "click");
    }

    private void onRadioGroupClicked(RadioGroup radioGroup, int checkedId) {
        if (!isEnabled())
            return;

        // The group itself is described, not the checked button.
        captureActionPipeline.onClickView(AopUtils.getViewDesc(radioGroup), "click");
    }

    private void onListViewClicked(final AdapterView<?> parent, final View v, final int position) {
        if (!isEnabled())
            return;

        // The clicked row view is described, not the parent list.
        captureActionPipeline.onClickView(AopUtils.getViewDesc(v), "click");
    }

    private void onExpandableListViewGroupClicked(
            final ExpandableListView parent,
            final View v,
            final int parentPosition,
            final int childPosition) {

        if (!isEnabled())
            return;

        captureActionPipeline.onClickView(AopUtils.getViewDesc(v), "click");
    }

    private void onTabHostClicked(final String tabName) {
        if (!isEnabled())
            return;
    }

    private void onMenuItemClicked(final MenuItem item) {
        if (!isEnabled())
            return;

        // A MenuItem is not a View, so it gets its own description helper instead of getViewDesc.
        captureActionPipeline.onClickView(AopUtils.getMenuItem(item), "click");
    }

    private void onViewTouched(View view, MotionEvent motionEvent) {
        // getActionMasked strips the pointer index bits, and only ACTION_UP passes, so a down,
        // move, up sequence yields one event while a secondary finger's ACTION_POINTER_UP yields
        // none.
        if (!isEnabled() || motionEvent.getActionMasked() != MotionEvent.ACTION_UP)
            return;

        captureActionPipeline.onClickView(AopUtils.getViewDesc(view), "click");
    }

    /**
     * Static entry points let callers report interactions without holding a service reference;
     * each returns silently when no instance is registered.
     */
    public static void trackDialogClicked(DialogInterface dialogInterface, int whichButton) {
        if (null == sInstance) {
            return;
        }

        sInstance.onDialogClicked(dialogInterface, whichButton);
    }

    public static void trackClicked(final View view) {
        if (null == sInstance) {
            return;
        }
        sInstance.onClicked(view);
    }

    public static void trackRadioGroupClicked(RadioGroup radioGroup, int checkedId) {
        if (null == sInstance) {
            return;
        }
        sInstance.onRadioGroupClicked(radioGroup, checkedId);
    }

    public static void trackListViewClicked(final AdapterView<?> parent, final View v, final int position) {
        if (null == sInstance) {
            return;
        }
        sInstance.onListViewClicked(parent, v, position);
    }

    public static void trackExpandableListViewOnGroupClicked(final ExpandableListView parent,
                                                             final View v,
                                                             final int parentPosition,
                                                             final int childPosition) {
        if (null == sInstance) {
            return;
        }
        sInstance.onExpandableListViewGroupClicked(parent, v, parentPosition, childPosition);
    }

    public static void trackTabHostClicked(final String tabName) {
        if (null == sInstance) {
            return;
        }
        sInstance.onTabHostClicked(tabName);
    }

    public static void trackMenuItemClicked(final MenuItem item) {
        if (null == sInstance) {
            return;
        }
        sInstance.onMenuItemClicked(item);
    }

    /**
     * Receives every touch event; the filtering down to ACTION_UP happens in onViewTouched.
     */
    public static void trackViewTouched(View view, MotionEvent event) {
        if (null == sInstance) {
            return;
        }
        sInstance.onViewTouched(view, event);
    }
}
