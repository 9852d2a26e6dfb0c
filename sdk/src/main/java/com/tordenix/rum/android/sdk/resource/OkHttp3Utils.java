package com.tordenix.rum.android.sdk.resource;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;

public class OkHttp3Utils {
    public static String TAG = "OkHttp3Utils";

    /**
     * Falls back to UTF-8 when mediaType is null or declares no charset, so the result is never
     * null.
     */
    public static Charset parseCharset(MediaType mediaType) {
        Charset charset = null;
        if (mediaType != null) {
            charset = mediaType.charset(StandardCharsets.UTF_8);
        }
        // 标准 UTF-8 Charset 即为 StandardCharsets.UTF_8
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }

        return charset;
    }
}
