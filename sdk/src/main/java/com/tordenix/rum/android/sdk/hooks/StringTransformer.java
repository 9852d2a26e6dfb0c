package com.tordenix.rum.android.sdk.hooks;

public interface StringTransformer {
    String transform(String raw);
    String getValue();
}
