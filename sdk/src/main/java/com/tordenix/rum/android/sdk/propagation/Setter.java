package com.tordenix.rum.android.sdk.propagation;

import org.jetbrains.annotations.Nullable;

/**
 * @param <C> the type of the carrier.
 */
public interface Setter<C> {
  /**
   * Implementations must accept a null carrier, since the parameter is marked nullable.
   */
  void set(@Nullable C carrier, String key, String value);
}
