package com.tordenix.rum.core;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations receive the shared options, and the argument is annotated non-null.
 */
public interface Integration {

    /**
     * Registers the integration.
     *
     * @param options the SDK options
     */
    void register(@NotNull Options options);

}
