package com.tordenix.rum.android.sdk.propagation;

import org.jetbrains.annotations.Nullable;

/**
 * @param <C> the type of the carrier.
 */
public interface TextMapGetter<C> {

  /**
   * Callers must handle a null result.
   */
  @Nullable
  String get(@Nullable C carrier, String key);

  /**
   * Unlike get, this method does not mark the carrier nullable.
   */
  Iterable<String> keys(C carrier);
}
