/*
 * Holds view state shared by view beans: referrer id and url, type and timing strings, load and
 * on-screen durations, and a closed flag.
 */
package com.tordenix.rum.core.model.view;

import com.tordenix.rum.core.utils.Utils;

public class ViewBean extends BaseBean {

    public String parentScreenId;

    public String lastScreenId;
    public String lastScreenUrl;
    public String viewLoadingType;
    public String viewType;
    public String viewViewType;
    public String viewTimeSpent;
    public String viewFirstPaint;


    public Long screenLoadDuration;
    public Long screenDuration;
    /**
     * Starts false and, in the shown code, is set true only by ActiveViewBean.close; isClose()
     * unboxes it.
     */
    public Boolean isClose = false;

    /**
     * Read from Utils.getCurrentNanoTime when the bean is constructed; package-private so
     * ActiveViewBean.close can subtract it to get screenDuration.
     */
    long startTime = Utils.getCurrentNanoTime();

    public String getViewLoadingType() {
        return viewLoadingType;
    }

    public void setViewLoadingType(String viewLoadingType) {
        this.viewLoadingType = viewLoadingType;
    }




    public void setScreenLoadDuration(Long screenLoadDuration) {
        this.screenLoadDuration = screenLoadDuration;
    }

    public Long getScreenLoadDuration() {
        return screenLoadDuration;
    }

    public Long getScreenDuration() {
        return screenDuration;
    }

    public void setScreenDuration(Long screenDuration) {
        this.screenDuration = screenDuration;
    }

    public boolean isClose() {
        return isClose;
    }
}
