package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Wrapper class around Constructor that will exchange many checked exceptions for null
 *
 */
public class ReflectionConstructor {

    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();

    /**
     * Null only when the class passed in was null; every method here then does nothing and returns
     * null or false.
     */
    private final Constructor<?> mConstructor;

    /**
     * Load a constructor dynamically.
     * @param constructorClass The class containing the constructor.
     * @param parameterTypes The parameter types. This will be used to get the correct Class reference to the needed overload.
     */
    public ReflectionConstructor(Class<?> constructorClass, Class<?> ... parameterTypes) {
        // A null class, such as a failed ReflectionClass.load result, is allowed and leaves the
        // wrapper empty.
        if (constructorClass == null) {
            mConstructor = null;
            return;
        }
        try {
            // getConstructor finds public constructors only. A resolved class lacking this
            // overload fails here with an unchecked IllegalArgumentException, not later at invoke.
            mConstructor = constructorClass.getConstructor(parameterTypes);
        } catch (NoSuchMethodException nsm) {
            throw new IllegalArgumentException(nsm);
        }
    }

    /**
     * Flag if the constructor is available.  If the Class cannot be resolved, the internal reference
     * will be null and this method returns false.  If the reference is null, calling invoke will be fine.
     * It'll just be a nop and return null.
     * @return flag if the constructor is available.
     */
    public boolean hasConstructor() {
        return mConstructor != null;
    }

    /**
     * Invoke the constructor method with the provided parameters.
     * @param parameters The parameters to pass down
     * @return The return value will be the new instance value.  It will not be cast to any type.
     */
    public Object invoke(Object... parameters) {
        if (mConstructor == null) {
            return null;
        }
        try {
            // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException;
            // that and the other reflection failures below are logged and turn into a null result.
            return mConstructor.newInstance(parameters);
        } catch (InvocationTargetException ite) {
            Log.e(LOG_TAG, "error calling constuctor " + this, ite);
        } catch (IllegalAccessException ita) {
            Log.e(LOG_TAG, "error calling constuctor " + this, ita);
        } catch (IllegalArgumentException iaa) {
            Log.e(LOG_TAG, "error calling constuctor " + this, iaa);
        } catch (InstantiationException ie) {
            Log.e(LOG_TAG, "error calling constuctor " + this, ie);
        }
        return null;
    }

    /**
     * Print out the information on this constructor
     * @return the string value of this constructor, this will be the declaring class's name
     */
    @Override
    public String toString() {
        if (mConstructor == null) {
            return "<null>";
        }
        return mConstructor.getDeclaringClass().getName();
    }
}
