package com.tordenix.rum.capture.resource;

/**
 * The two checks have opposite senses: isUnTakeUrl true skips, shoudTakeUrl true captures.
 */
public interface UnTakeUrlHandler {

    /**
     * 判断数据是否应该被采集
     *
     * @return true: 不应该采集 and sdk内部URL需要过滤 false: 应该采集
     */
    boolean isUnTakeUrl(String url);

    /**
     * 判断数据是否应该被采集
     *
     * @return true: 应该采集 false: 不应该采集
     */
    boolean shoudTakeUrl(String url);
}
