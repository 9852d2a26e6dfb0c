package com.tordenix.rum.capture.resource.okhttp2;

import com.tordenix.rum.capture.core.BaseCaptureService;
import com.tordenix.rum.capture.resource.ResourceUrlFilterHandler;
import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.capture.ICapturePipeline;
import com.tordenix.rum.core.config.CaptureConfig;
import com.tordenix.rum.logger.Logger;
import com.tordenix.rum.otel.AlibabaCloudOTel;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

/**
 * OkHTTP 2 请求采集服务
 */
public class CaptureOkHttp2Service extends BaseCaptureService {
    /**
     * Log tag for this service's messages.
     */
    private static final String TAG = "CaptureOkHttp2Service";

    /**
      * 获取当前采集服务的实例
     */
    private static CaptureOkHttp2Service sInstance;
    /**
      * 采集管道
     */
    private final CaptureOkHttp2Pipeline captureOkHttp2Pipeline;

    /**
      * 创建当前采集服务实例对象
     *
     * @param options  采集配置
     * @param otel     Otel 插件
     * @return         采集服务实例
     */
    public static CaptureOkHttp2Service newInstance(Options options, AlibabaCloudOTel otel) {
        // The pipeline is created here because the constructor needs a CaptureOkHttp2Pipeline; any
        // other ICapturePipeline makes the cast below throw ClassCastException.
        return new CaptureOkHttp2Service(options, otel, new CaptureOkHttp2Pipeline(options, otel));
    }

    /**
      * 初始化函数
     *
     * @param options  采集配置
     * @param otel     Otel 插件
     * @param captureOkHttp2Pipeline  采集管道
     */
    public CaptureOkHttp2Service(Options options, AlibabaCloudOTel otel,
                                 ICapturePipeline<?> captureOkHttp2Pipeline) {
        super(options, otel, captureOkHttp2Pipeline);
        this.captureOkHttp2Pipeline = (CaptureOkHttp2Pipeline) captureOkHttp2Pipeline;
    }

    /**
      * 服务名
     *
     * @return 采集服务名称
     */
    @Override
    public String captureName() {
        return "okhttp2";
    }
    /**
      * 返回当前采集服务分类
     * @return 采集服务分类
     */
    @Override
    public String captureType() {
        return "network";
    }
    /**
      * 安装当前采集服务
     *
     * @param captureConfig 采集配置
     */
    @Override
    public void onInstall(CaptureConfig captureConfig) {
        // While installed, trackOkHttp2Client adds the interceptor to clients; after uninstall it
        // returns null.
        sInstance = this;
    }
    /**
      * 卸载当前采集服务
     */
    @Override
    public void onUninstall(CaptureConfig captureConfig) {
        sInstance = null;
    }
    /**
      * OkHTTP2 client请求处理函数
     *
     * @param client  OkhttpClient 实例对象
     * @param request 发起请求时封装的 Request 对象
     * @return 添加拦截器后新建的 Call 对象
     */
    private synchronized Call onOkHttp2Client(OkHttpClient client, Request request) {
        // Reusing a client must not add a second interceptor, or each request would be recorded
        // twice. The method is synchronized so two threads cannot both find none and both add one.
        boolean isSetOkHttp2Interceptor = false;
        for (Interceptor interceptor : client.interceptors()) {
            if (interceptor instanceof Okhttp2ResourceInterceptor) {
                isSetOkHttp2Interceptor = true;
                break;
            }
        }
        if (!isSetOkHttp2Interceptor) {
            // Inserted at index 0, so it runs before the client's other application interceptors
            // and sees the response after them.
            client.interceptors().add(0, new Okhttp2ResourceInterceptor(new ResourceUrlFilterHandler(options)));
        } else {
            Logger.debug(TAG, "Skip OkHttp2ResourceInterceptor setting");
        }

        return client.newCall(request);
    }

    /**
      * 当前Okhttp client 请求追踪函数
     *
     * @param client   OkhttpClient 实例对象
     * @param request  发起请求时封装的 Request 对象
     * @return 新建的 Call 对象, 服务未安装时返回 null
     */
    public static Call trackOkHttp2Client(OkHttpClient client, Request request) {
        // Null means the service is not installed, and the caller must create the Call itself.
        if (null == sInstance) {
            return null;
        }

        return sInstance.onOkHttp2Client(client, request);
    }
}
