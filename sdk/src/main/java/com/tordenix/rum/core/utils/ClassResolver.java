/*
 * Loads and initializes a class by its fully qualified name, throwing ClassNotFoundException when
 * it is absent.
 */
package com.tordenix.rum.core.utils;

public class ClassResolver {
    public static Class<?> resolve(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
}
