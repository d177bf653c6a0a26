package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionField {

    private static final String LOG_TAG = ReflectionField.class.getSimpleName();

    /**
     * Null only when the class passed in was null.
     */
    private final Field mField;

    /**
     * Load a field dynamically.
     * @param fieldClass The class containing the field.
     * @param fieldName The field name.
     */
    public ReflectionField(Class<?> fieldClass, String fieldName) {
        if (fieldClass == null) {
            mField = null;
            return;
        }
        try {
            // getField sees public fields only, inherited ones included. An unknown name on a
            // resolved class throws IllegalArgumentException here.
            mField = fieldClass.getField(fieldName);
        } catch (NoSuchFieldException nsf) {
            throw new IllegalArgumentException(nsf);
        }
    }

    /**
     * Flag if the field is available.  If the Class cannot be resolved, the internal reference
     * will be null and this method returns false.
     * @return flag if the field is available.
     */
    public boolean hasField() {
        return mField != null;
    }

    /**
     * Set the field on the provided object to the value given.
     * @param thisObject The object instance for the field to be set on.
     * @param args The new value.
     */
    public void setObject(Object thisObject, Object ... args) {
        if (mField == null) {
            return;
        }
        try {
            mField.set(thisObject, args[0]);
        } catch (IllegalAccessException iaa) {
            Log.e(LOG_TAG, "error setting field " + this, iaa);
        }
    }

    /**
     * Get the field value and process the result as the provided object type.
     * @param thisObject The object instance for the field to be gotten from.
     * @param returnClass The class type to ensure the value from the field is.  That it can be cast into.
     * @param defaultValue The default value, if the value cannot be cast to the returnClass.
     */
    public <Type> Type getObjectOfType(Object thisObject, Class<Type> returnClass, Type defaultValue) {
        if (mField == null) {
            return null;
        }
        Object fieldValue = null;
        try {
            // For a static field thisObject is ignored. An access failure is logged and leaves
            // fieldValue null.
            fieldValue =  mField.get(thisObject);
        } catch (IllegalAccessException iaa) {
            Log.e(LOG_TAG, "error getting field " + this, iaa);
        }
        // A null value passes through as null, not defaultValue; defaultValue is returned only when a non-null
        // value has another type.
        if (fieldValue == null || returnClass.isInstance(fieldValue)) {
            return returnClass.cast(fieldValue);
        }
        return defaultValue;
    }

    /**
     * Get the field value as a string.
     * @param thisObject The object instance for the field to be gotten from.
     * @param defaultValue The default value, if the value cannot be cast to a string.
     */
    public String getString(Object thisObject, String defaultValue) {
        return getObjectOfType(thisObject, String.class, defaultValue);
    }

    /**
     * Get the field value as a int.
     * @param thisObject The object instance for the field to be gotten from.
     * @param defaultValue The default value, if the value is null or not an integer.
     */
    public int getInt(Object thisObject, int defaultValue) {
        // Passing null as the default makes a null value and a wrong type both fall to defaultValue.
        // There is no widening or narrowing: a Long or Short field gives defaultValue.
        Integer intValue = getObjectOfType(thisObject, Integer.class, null);
        if (intValue != null) {
            return intValue.intValue();
        }
        return defaultValue;
    }

    /**
     * Print out the information on this field
     * @return the string value of this field, this will be the field name
     */
    @Override
    public String toString() {
        if (mField == null) {
            return "<null>";
        }
        return mField.getName();
    }
}
