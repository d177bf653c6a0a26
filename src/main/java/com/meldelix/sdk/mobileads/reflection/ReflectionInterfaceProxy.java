package com.meldelix.sdk.mobileads.reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Class used for reflecting and passing called method args into a parameter-dynamic interface.
 * Also this will allow the capability of an interface to write once to allow for multiple
 * signature interfaces.
 *
 */
public abstract class ReflectionInterfaceProxy implements InvocationHandler {

    private final Object mInterfaceImplementation;

    /**
     * Create a proxy class from the interface class provided.  Null is an allowed and valid value, it will
     * be represented as a null object.  The proxy's toString method will represent the implementation's simple
     * classname.
     * @param interfaceType The interface type to create a proxy for
     */
    public ReflectionInterfaceProxy(Class<?> interfaceType) {
        if (interfaceType != null) {
            // Every call on the proxy, including equals, hashCode and toString, is routed to this
            // handler's invoke. The interface's own class loader defines the proxy class.
            mInterfaceImplementation = Proxy.newProxyInstance(interfaceType.getClassLoader(),
                                                              new Class<?>[] { interfaceType },
                                                              this);
        } else {
            mInterfaceImplementation = null;
        }
    }

    /**
     * Getter for the internal proxy object implementation
     * @return the proxy object.
     */
    public Object getInterfaceImplementation() {
        // Null when the constructor got a null interface type; otherwise cast it to that interface
        // before handing it on.
        return mInterfaceImplementation;
    }

    /**
     * Get a method arguments as a specified type
     * @param args The method arguments passed to the method
     * @param index The index in the args the parameter is in.
     * @param returnType The type of Class
     * @param defaultValue The default value for the parameter if it's null or not of correct type
     * @return Return the args value as a Object if it can be cast to the desired return type, otherwise return defaultValue.
     */
    protected <Type> Type getArgOfType(Object[] args, int index, Class<Type> returnType, Type defaultValue) {
        // A missing index and a null or mistyped argument both give defaultValue. index must be zero or
        // more. Primitive arguments arrive boxed, hence the wrapper classes used below.
        if (args != null && args.length > index && returnType.isInstance(args[index])) {
            return returnType.cast(args[index]);
        }
        return defaultValue;
    }

    /**
     * Get a method argument as a boolean
     * @param args The method arguments passed to the method
     * @param index The index in the args the parameter is in.
     * @param defaultValue The default value for the parameter if it's null or not of correct type
     * @return Return the args value as a boolean if it can be cast to a boolean, otherwise return defaultValue.
     */

    protected boolean getBooleanArg(Object[] args, int index, boolean defaultValue) {
        // null as the default lets a missing or mistyped argument fall through to defaultValue.
        Boolean boolValue = getArgOfType(args, index, Boolean.class, null);
        if (boolValue != null) {
            return boolValue.booleanValue();
        }
        return defaultValue;
    }

    /**
     * Get a method argument as a integer
     * @param args The method arguments passed to the method
     * @param index The index in the args the parameter is in.
     * @param defaultValue The default value for the parameter if it's null or not of correct type
     * @return Return the args value as a integer if it can be cast to a integer, otherwise return defaultValue.
     */
    protected int getIntArg(Object[] args, int index, int defaultValue) {
        // Exact Integer only; a Long or Short argument yields defaultValue.
        Integer intValue = getArgOfType(args, index, Integer.class, null);
        if (intValue != null) {
            return intValue.intValue();
        }
        return defaultValue;
    }

    /**
     * Get a method argument as a string
     * @param args The method arguments passed to the method
     * @param index The index in the args the parameter is in.
     * @param defaultValue The default value for the parameter if it's null or not of correct type
     * @return Return the args value as a string if it can be cast to a string, otherwise return defaultValue.
     */
    protected String getStringArg(Object[] args, int index, String defaultValue) {
        return getArgOfType(args, index, String.class, defaultValue);
    }

    /**
     * Inspect the parameter types to verify what type the parameter should be.  The items should be at the same
     * index as the getArg methods.
     * @param types The set of types to inspect.
     * @param index The location in the type defs the parameter could be at.
     * @param parameterType The type of class the item should be at the provided index
     * @return true if the parameter at index is of type parameterType, otherwise false
     */
    protected boolean isParameterOfType(Class<?>[] types, int index, Class<?> parameterType) {
        if (types != null && types.length > index) {
            // Identity comparison: int.class and Integer.class differ, and a subtype does not
            // match, so pass the exact declared type, primitive or not.
            return types[index] == parameterType;
        }
        return false;
    }

    /**
     * Print out the class name of the implementation
     * @return the implementation's classname
     */
    @Override
    public String toString() {
        if (mInterfaceImplementation == null) {
            return "<null>";
        }
        // This names the generated proxy class, not the subclass of this handler.
        return mInterfaceImplementation.getClass().getSimpleName();
    }
}
