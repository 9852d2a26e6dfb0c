/*
 * Watches each OkHttp 2 call as an interceptor. URLs the handler marks as untaken pass straight
 * through. Other calls get a resource span from ResourceManager, keyed by an id from OkHttp2Utils,
 * and trace headers when the handler allows them. The call then proceeds, and its request and
 * response details and timing are recorded before the resource is stopped. An IOException from the
 * chain is held until recording is done and then rethrown. For error statuses the body is read and
 * the response is rebuilt so the caller can still read it.
 */
package com.tordenix.rum.capture.resource.okhttp2;

import android.net.Uri;

import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.capture.resource.UnTakeUrlHandler;
import com.tordenix.rum.capture.resource.trace.TraceInjector;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.tordenix.rum.core.utils.ExceptionUtils;
import com.tordenix.rum.core.utils.Utils;
import com.tordenix.rum.logger.Logger;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.opentelemetry.api.trace.Span;

import java.io.IOException;
import java.net.InetAddress;

/**
 * OkHttp 2 请求拦截器用于处理请求的监控事件
 */
public class Okhttp2ResourceInterceptor implements Interceptor {
    private static final String TAG = "Okhttp2ResourceInterceptor";

    /**
     * Makes two decisions per URL: isUnTakeUrl skips monitoring entirely, and shoudTakeUrl decides
     * whether trace headers are injected.
     */
    private final UnTakeUrlHandler unTakeUrlHandler;

    public Okhttp2ResourceInterceptor(UnTakeUrlHandler unTakeUrlHandler) {
        this.unTakeUrlHandler = unTakeUrlHandler;
    }
    /**
     * 拦截器处理函数, 主要处理请求的监控事件
     * @param chain 该拦截器连接到请求发送给 okHttp 时候, 在最后一个连接器抛出该请求时,
     * 会把当前连接器传递给当前拦截的接口
     * @return  返回 Response 对象供下一个连接器处理
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        Request request = chain.request();
        IOException ex = null;

        String url = request.url().toString();
        // A skipped URL gets no span, no timing and no recorded parameters.
        boolean isUnTakeUrl = unTakeUrlHandler.isUnTakeUrl(url);
        if (isUnTakeUrl) {
            Logger.infof(TAG, "%s, ignore by ResourceUrlHandler", url);
            return chain.proceed(request);
        }

        // 调用 OkHttp2Utils 为请求生成唯一标识
        String id = OkHttp2Utils.identifyRequest(request);
        Logger.infof(TAG, "intercept id: %s", id);
        // 请求前, 开启追踪
        Span resourceSpan = ResourceManager.getInstance().startResource(id, request.url().toString());
        // 注入请求头信息
        if (unTakeUrlHandler.shoudTakeUrl(url)) {
            // A final copy is needed because the anonymous callback can only capture effectively
            // final variables, and request is reassigned below.
            final Request finalRequest = request;
            // The callback gives TraceInjector a builder from the original request (prepare), adds
            // headers to it (set) and builds it (create). The returned request replaces request,
            // so the chain sends the injected headers.
            request = (Request) TraceInjector.inject(request, Uri.parse(request.urlString()), resourceSpan, "w3c",
                new TraceInjector.InjectCallback() {
                    @Override
                    public <T> T prepare() {
                        return (T) finalRequest.newBuilder();
                    }

                    @Override
                    public <T> T create(T requestBuilder) {
                        return (T) ((Request.Builder) requestBuilder).build();
                    }

                    // addHeader appends, so a header with the same name that is already present
                    // stays alongside the injected one.
                    @Override
                    public <T> void set(T requestBuilder, String fieldName, String fieldValue) {
                        ((Request.Builder) requestBuilder).addHeader(fieldName, fieldValue);
                    }
                }
            );
        }

        // Both start times are read back to back before proceed, so they differ only by the clock
        // calls between them.
        long fetchStartTime = Utils.getCurrentNanoTime();
        long requestStartTime = Utils.getCurrentNanoTime();
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            if (isUnTakeUrl) {
                throw e;
            }
            // Holding the error lets the resource still get its parameters, net state and stop
            // call before the exception is rethrown below.
            ex = e;
        }

        // Both response times are taken right after proceed returns, before buildParamsFromChain
        // reads any body, so they are nearly equal.
        long responseStartTime = Utils.getCurrentNanoTime();
        long responseEndTime = Utils.getCurrentNanoTime();

        // 响应体被读取后会替换为新的响应对象
        Response[] responseHolder = new Response[]{response};
        ResourceParams params = buildParamsFromChain(request, responseHolder, ex);
        response = responseHolder[0];
        ResourceManager.getInstance().setTransformContent(id, params);
        ResourceManager.getInstance().setNetState(id,
            buildNetStatusFromChain(request, fetchStartTime, requestStartTime, responseStartTime, responseEndTime));
        // Stop comes only after content and net state are set for the same id.
        ResourceManager.getInstance().stopResource(id);

        if (ex != null) {
            throw ex;
        }
        return response;
    }

    /**
     * 根据请求和响应对象构建自定义资源对象
     * @param request  请求对象
     * @param responseHolder 相应对象, 响应体被读取时替换为新的响应对象
     * @param ex 请求错误时候，需要打印的异常信息对象
     * @return         自定义资源对象
     * @throws IOException
     */
    private ResourceParams buildParamsFromChain(Request request, Response[] responseHolder,
                                                IOException ex) throws IOException {
        String url = request.url().toString();
        Response response = responseHolder[0];

        ResourceParams params = new ResourceParams();
        params.url = url;
        // This header text is kept whole, and its length is also added into the content length
        // below.
        params.requestHeader = request.headers().toString();
        params.resourceMethod = request.method();
        params.requestHeaderMap = request.headers().toMultimap();
        if (ex == null) {
            //响应头
            params.responseHeader = response.headers().toString();
            params.responseHeaderMap = response.headers().toMultimap();
            //Content-Type
            params.responseContentType = response.header("Content-Type");
            //connection
            params.responseConnection = response.header("Connection");
            //Content-Encoding
            params.responseContentEncoding = response.header("Content-Encoding");

            String contentLength = response.header("Content-Length");
            // A missing Content-Length header is treated as 0, which sends the code into the
            // fallback length paths.
            params.responseContentLength = Long.parseLong(contentLength != null ? contentLength : "0");
            params.resourceStatus = response.code();
            // The body stream is consumed here. The response is therefore rebuilt around a new
            // body made from the same bytes, with the same content type.
            if (params.resourceStatus >= 400) {
                String responseBodyString = "";
                ResponseBody body = response.body();
                if (body != null) {
                    byte[] bytes = Utils.toByteArray(body.byteStream());
                    MediaType mediaType = body.contentType();
                    // The charset comes from the body's media type through OkHttp2Utils.
                    responseBodyString = new String(bytes, OkHttp2Utils.getCharset(mediaType));
                    ResponseBody newBody = ResponseBody.create(body.contentType(), bytes);
                    responseHolder[0] = response.newBuilder().body(newBody).build();
                }
                params.responseBody = responseBodyString;
                //没有length的 统计messageBody
                if (params.responseContentLength == 0) {
                    params.responseContentLength = responseBodyString.length();
                    //  加上头部的长度
                    params.responseContentLength += params.responseHeader.length();
                }
            } else if (params.responseContentLength == 0) {
                ResponseBody responseBody = response.body();
                params.responseContentLength = responseBody.contentLength();
                //没有length的 统计messageBody+头部
                //  加上头部的长度
                params.responseContentLength += params.responseHeader.length();
            }
        } else {
            // On failure only the request fields and the error stack and message are filled,
            // because there is no response.
            params.requestErrorStack = ExceptionUtils.getStackTraceString(ex);
            params.requestErrorMsg = ExceptionUtils.getNetworkExceptionDesc(ex);
        }
        return params;
    }

    /**
     * 构建此次请求的网络质量对象
     * @param request 请求信息对象
     * @return        网络质量信息对象
     */
    private NetStatusBean buildNetStatusFromChain(Request request, long fetchStartTime, long requestStartTime,
                                                  long responseStartTime, long responseEndTime) {
        NetStatusBean netStatusBean = new NetStatusBean();
        netStatusBean.requestHost = request.url().getHost();
        // httpUrl().port() returns the scheme's default port when the URL has none, for example
        // 443 for https.
        netStatusBean.requestPort = request.httpUrl().port();
        try {
            // The host name is resolved synchronously on the intercepting thread. A failure is
            // only logged, and resourceHostIP stays unset.
            InetAddress address = InetAddress.getByName(request.url().getHost());
            netStatusBean.resourceHostIP = address.getHostAddress();
        } catch (Exception e) {
            Logger.warnf(TAG, "buildNetStatusFromChain, getByAddress error: %s", e.getMessage());
        }

        // Each reading is divided by 1000. With nanosecond readings, 2,000,000 becomes 2,000,
        // which is microseconds.
        netStatusBean.fetchStartTime = fetchStartTime / 1000L;
        netStatusBean.responseStartTime = responseStartTime / 1000L;
        netStatusBean.responseEndTime = responseEndTime / 1000L;
        netStatusBean.requestStartTime = requestStartTime / 1000L;
        return netStatusBean;
    }
}
