package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

/**
 * Wrapper class around Class that will exchange Class Not Found failures for null
 *
 */
public class ReflectionClass {

    private static final String LOG_TAG = ReflectionClass.class.getSimpleName();

    /**
     * This class does not have any instance methods
     */
    private ReflectionClass() {}

    /**
     * Load a class from string. If the class can't be loaded, method will return null.
     * @param classString The class name to attempt a load with
     * @return The class loaded or null.
     */
    public static Class<?> load(String classString) {
        try {
            // Uses the loader that loaded this wrapper, so only classes visible to it resolve. A
            // missing class is logged and yields null rather than an exception.
            return ReflectionClass.class.getClassLoader().loadClass(classString);
        } catch (ClassNotFoundException classNotFound) {
            Log.e(LOG_TAG, classString + " could not be found");
            return null;
        }
    }
}
