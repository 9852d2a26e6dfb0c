/*
 * Starts a StringBuilder that already holds the given seed text.
 */
package com.tordenix.rum.android.sdk.g;

public final class TextBuilders {

    public static StringBuilder newBuilder(String seed){
        return new StringBuilder().append(seed);
    }
}
