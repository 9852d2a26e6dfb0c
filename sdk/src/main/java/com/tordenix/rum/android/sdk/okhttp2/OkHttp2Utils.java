/*
 * Helpers for OkHttp 2 requests: picking a body charset that falls back to UTF-8, and building a
 * string key from the method, the URL and, when present, the body's content type and length.
 */
package com.tordenix.rum.android.sdk.okhttp2;

import com.tordenix.rum.android.sdk.logging.RumLogger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OkHttp2Utils {
  public static String tag = "OkHttp2Utils";

  public static Charset getCharset(MediaType mediaType) {
    Charset charset = null;
    if (mediaType != null) {
      charset = mediaType.charset(StandardCharsets.UTF_8);
    }
    if (charset == null) {
      charset = StandardCharsets.UTF_8;
    }
    return charset;
  }

  public static String identifyRequest(Request originRequest) {
    String method = originRequest.method();
    String url = originRequest.url().toString();
    RequestBody body = originRequest.body();

    if (body == null) {
      return method + "_" + url;
    }

    long length = 0L;
    try {
      length = body.contentLength();
    } catch (IOException e) {
      RumLogger.warning(tag, "identifyRequest get content length failed, err: %s", e.getMessage());
    }

    String contentType = body.contentType() == null ? "" : body.contentType().toString();
    if (length == 0 && contentType.isEmpty()) {
      return method + "_" + url;
    }

    return method + "_" + url + "_" + contentType + "_" + length;
  }
}
