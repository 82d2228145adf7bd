package com.ixnolin.faceet.core.utils;

public final class LoggerUtil {
    private static final String FACEET_PREFIX = "[SDK - ";
    private static final String FACEET_POSTFIX = "]";

    /**
     * Make tag from class name
     *
     * @param cls class
     */
    public static <E> String getTag(Class<E> cls) {
        // Example: ImageUtils gives "[SDK - ImageUtils]". Same-named classes in different packages
        // share a tag.
        return FACEET_PREFIX + cls.getSimpleName() + FACEET_POSTFIX;
    }
}
