package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper class around Method that will exchange many checked exceptions for null
 *
 */
public class ReflectionMethod {

    public static final String Instantiate = "instantiate";

    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    /**
     * Null only when the class passed in was null; invoke calls then return null or the given
     * default.
     */
    private final Method mMethod;

    /**
     * Load a method dynamically.
     * @param methodClass The class containing the method.
     * @param methodName The method name.
     * @param parameterTypes The parameter types. This will be used to get the correct Class reference to the needed overload.
     */
    public ReflectionMethod(Class<?> methodClass, String methodName, Class<?> ... parameterTypes) {
        if (methodClass == null) {
            mMethod = null;
            return;
        }
        try {
            // getMethod sees public methods only, inherited ones included. A missing name or
            // overload on a resolved class throws IllegalArgumentException here.
            mMethod = methodClass.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException nsm) {
            throw new IllegalArgumentException(nsm);
        }
    }

    /**
     * Flag if the method is available.  If the Class cannot be resolved, the internal reference
     * will be null and this method returns false.  If the reference is null, calling invoke will be fine.
     * It'll just be a nop and return null.
     * @return flag if the method is available.
     */
    public boolean hasMethod() {
        return mMethod != null;
    }

    /**
     * Invoke the method with the provided parameters.
     * @param thisObject The object instance for the method to be invoked on.
     * @param parameters The parameters to pass down
     * @return The return value of the method.  It will not be cast to any type.
     */
    public Object invokeObject(Object thisObject, Object... parameters) {
        if (mMethod == null) {
            return null;
        }
        try {
            // thisObject is ignored for static methods. Exceptions thrown by the method and access
            // errors are logged and give null; an argument mismatch is not caught and reaches the
            // caller.
            return mMethod.invoke(thisObject, parameters);
        } catch (InvocationTargetException ite) {
            Log.e(LOG_TAG, "error calling method " + this, ite);
        } catch (IllegalAccessException iea) {
            Log.e(LOG_TAG, "error calling method " + this, iea);
        }
        return null;
    }

    /**
     * Invoke the method and process the result as the provided object type.
     * @param thisObject The object instance for the method to be invoked on.
     * @param returnClass The class type to ensure the value from the method is.  That it can be cast into.
     * @param defaultValue The default value, if the value cannot be cast to the returnClass.
     * @param parameters The parameters to pass down
     */
    public <Type> Type invokeObjectOfType(Object thisObject, Class<Type> returnClass, Type defaultValue, Object ... parameters) {
        if (mMethod == null) {
            return null;
        }
        Object methodResult =  invokeObject(thisObject, parameters);
        // A void method, a null result and a logged failure all come back as null rather than
        // defaultValue.
        if (methodResult == null || returnClass.isInstance(methodResult)) {
            return returnClass.cast(methodResult);
        }
        return defaultValue;
    }

    /**
     * Invoke the method and return the value as a string.
     * @param thisObject The object instance for the method to be invoked on.
     * @param defaultValue The default value, if the value cannot be cast to a string.
     * @param parameters The parameters to pass down
     */
    public String invokeString(Object thisObject, String defaultValue, Object ... parameters) {
        return invokeObjectOfType(thisObject, String.class, defaultValue, parameters);
    }

    /**
     * Invoke the method and return the value as a boolean.
     * @param thisObject The object instance for the method to be invoked on.
     * @param defaultValue The default value, if the value is null or not a boolean.
     * @param parameters The parameters to pass down
     */
    public boolean invokeBoolean(Object thisObject, boolean defaultValue, Object ... parameters) {
        // null as the default folds a null result and a non-Boolean result into defaultValue.
        Boolean boolValue = invokeObjectOfType(thisObject, Boolean.class, null, parameters);
        if (boolValue != null) {
            return boolValue.booleanValue();
        }
        return defaultValue;
    }

    /**
     * Invoke the method and return the value as a int.
     * @param thisObject The object instance for the method to be invoked on.
     * @param defaultValue The default value, if the value is null or not an integer.
     * @param parameters The parameters to pass down
     */
    public int invokeInt(Object thisObject, int defaultValue, Object ... parameters) {
        // Exact Integer only; a Long result is not narrowed and yields defaultValue.
        Integer intValue = invokeObjectOfType(thisObject, Integer.class, null, parameters);
        if (intValue != null) {
            return intValue.intValue();
        }
        return defaultValue;
    }

    /**
     * Print out the information on this method
     * @return the string value of this method, this will be the method name
     */
    @Override
    public String toString() {
        if (mMethod == null) {
            return "<null>";
        }
        return mMethod.getName();
    }
}
