/*
 * A view bean that is filled in at construction and closed when the view ends, recording how long
 * it stayed open.
 */
package com.tordenix.rum.core.model.view;

import com.tordenix.rum.core.utils.Utils;

public class ActiveViewBean extends ViewBean {

    public ActiveViewBean(String name, String sessionId){
        this.viewName = name;
        this.sessionId = sessionId;
    }

    public ActiveViewBean(String viewName, String viewId, String viewReferrer, Long loadDuration, String sessionId){
        this.viewName = viewName;
        this.viewId = viewId;
        this.lastScreenUrl = viewReferrer;
        this.screenLoadDuration = loadDuration;
        this.sessionId = sessionId;
    }

    public void close(){
        this.isClose = true;
        // Duration is the getCurrentNanoTime difference divided by 1000, e.g. a 5,000,000
        // difference gives 5,000; a second close overwrites it with a later value.
        this.screenDuration = (Utils.getCurrentNanoTime() - this.startTime) / 1000;
    }

}
