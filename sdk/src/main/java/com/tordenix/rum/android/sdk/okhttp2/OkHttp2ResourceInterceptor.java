/*
 * Times each OkHttp 2 request and records it as a resource through ResourceManager. Recording
 * happens when the capture service is installed and enabled and the URL filter does not ignore the
 * URL. For a recorded request, it starts a resource under a fresh UUID and may add tracing headers
 * when the filter's result matches. It then proceeds down the chain, stores request and response
 * details plus timings, and ends the resource. A failed request is still recorded, and its
 * IOException is rethrown afterwards. All other requests pass through unchanged.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import android.net.Uri;

import com.tordenix.rum.android.sdk.filter.ResourceUrlFilter;
import com.tordenix.rum.android.sdk.filter.ResourceUrlResult;
import com.tordenix.rum.android.sdk.logging.RumLogger;
import com.tordenix.rum.android.sdk.resource.ResourceRecord;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.trace.RequestHeaderInjector;
import com.tordenix.rum.android.sdk.utils.ExceptionUtils;
import com.tordenix.rum.android.sdk.utils.Utils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;
import com.tordenix.rum.core.model.network.ResourceParams;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class OkHttp2ResourceInterceptor implements Interceptor {
  public final static String tag = "Okhttp2ResourceInterceptor";
  /**
   * Decides whether a URL is ignored and, through getResult, whether tracing headers are injected
   * and with which options.
   */
  public final ResourceUrlFilter urlHandler;

  public OkHttp2ResourceInterceptor(ResourceUrlFilter urlHandler) {
    this.urlHandler = urlHandler;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request originRequest = chain.request();
    Request request = originRequest;

    Response response = null;
    IOException requestException = null;

    String url = request.url().toString();
    boolean isIgnoreUrl = urlHandler.isIgnored(url);

    // The service is looked up on every request, so installing or uninstalling it affects the next
    // call without rebuilding the client.
    OkHttp2CaptureService service = OkHttp2CaptureService.getInstance();
    if (service != null && service.isEnabled()) {
      if (!isIgnoreUrl) {
        String requestId = Utils.randomUuid();
        RumLogger.verbose(tag, "intercept id: %s", requestId);

        ResourceRecord record = ResourceManager.getInstance().startResource(requestId, request.url().toString());

        ResourceUrlResult result = urlHandler.getResult(url);
        if (result.matched) {
          // RequestHeaderInjector works through the generic HeaderInjector callbacks below, which
          // are bound here to OkHttp 2's Request.Builder. The returned request replaces request,
          // so the version with injected headers is the one sent and recorded.
          request = RequestHeaderInjector.inject(
              originRequest,
              Uri.parse(originRequest.urlString()),
              record,
              result.options,
              new RequestHeaderInjector.HeaderInjector() {
                @Override
                public <T> T createBuilder() {
                  return (T) originRequest.newBuilder();
                }

                @Override
                public <T> T build(T builder) {
                  return (T) ((Request.Builder) builder).build();
                }

                @Override
                public <T> void addHeader(T builder, String key, String value) {
                  ((Request.Builder) builder).addHeader(key, value);
                }
              });
        }

        // The four timestamps are taken back to back, two before proceed and two after. Fetch
        // start therefore equals request start, and response start equals response end, to within
        // clock resolution; only the gap across proceed measures the call.
        long fetchStartTime = Clock.nanoTime();
        long requestStartTime = Clock.nanoTime();
        try {
          response = chain.proceed(request);
        } catch (IOException e) {
          // The exception is held rather than thrown so the failed request is still recorded, then
          // it is rethrown at the end.
          requestException = e;
          if (isIgnoreUrl) {
            throw requestException;
          }
        }

        long responseStartTime = Clock.nanoTime();
        long responseEndTime = Clock.nanoTime();

        // When there is an exception, response is null and buildResourceParams fills only the
        // error fields.
        ResourceParams params = buildResourceParams(request, response, requestException);
        ResourceManager.getInstance().updateParams(requestId, params);
        ResourceManager.getInstance().updateNetStatus(requestId,
            buildNetStatusBean(request, fetchStartTime, requestStartTime, responseStartTime, responseEndTime));

        // The resource is ended only after params and net status are attached to it.
        ResourceManager.getInstance().endResource(requestId);
      } else {
        RumLogger.debug(tag, "%s, ignore by ResourceUrlHandler", url);
        return chain.proceed(request);
      }
    } else {
      RumLogger.debug(tag, "%s, service disable", url);
      return chain.proceed(request);
    }

    // Only the recorded path reaches here; the ignored and disabled paths return directly.
    if (requestException == null) {
      return response;
    } else {
      throw requestException;
    }
  }

  /**
   * Request headers, as both text and multimap, and the method are always copied. Response
   * headers, selected header values, content length and status are copied only when exception is
   * null; otherwise the error stack and message are stored.
   */
  public final ResourceParams buildResourceParams(
      Request request,
      Response response,
      IOException exception
  ) throws IOException {
    String url = request.url().toString();
    ResourceParams params = new ResourceParams();
    params.url = url;

    params.requestHeader = request.headers().toString();
    params.resourceMethod = request.method();
    params.requestHeaderMap = request.headers().toMultimap();

    if (exception == null) {
      params.responseHeader = response.headers().toString();
      params.responseHeaderMap = response.headers().toMultimap();
      params.responseContentType = response.header("Content-Type");
      params.responseConnection = response.header("Connection");
      params.responseContentEncoding = response.header("Content-Encoding");
      // A missing Content-Length is recorded as 0. A non-numeric value makes Long.parseLong throw
      // NumberFormatException.
      String contentLength = response.header("Content-Length");
      if (contentLength == null) {
        contentLength = "0";
      }
      params.responseContentLength = Long.parseLong(contentLength);
      params.resourceStatus = response.code();
    } else {
      params.requestErrorStack = ExceptionUtils.getStackTraceString(exception);
      params.requestErrorMsg = ExceptionUtils.getMessage(exception);
    }

    return params;
  }

  /**
   * The host comes from url() and the port from httpUrl(); the four Clock.nanoTime values are
   * stored unchanged.
   */
  public final NetStatusBean buildNetStatusBean(Request request, long fetchStartTime, long requestStartTime,
      long responseStartTime, long responseEndTime) {
    NetStatusBean bean = new NetStatusBean();
    bean.requestHost = request.url().getHost();
    bean.requestPort = request.httpUrl().port();
    bean.fetchStartTime = fetchStartTime;
    bean.responseStartTime = responseStartTime;
    bean.responseEndTime = responseEndTime;
    bean.requestStartTime = requestStartTime;
    return bean;
  }
}
