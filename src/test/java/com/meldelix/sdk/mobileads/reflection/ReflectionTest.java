/*
 * Checks the reflection wrappers against a small Target class. ReflectionClass loads a class by
 * name, and ReflectionField, ReflectionMethod and ReflectionConstructor, each built on that class,
 * read, call and construct through it. A class that fails to load gives null, and each wrapper
 * built on that null answers null or false instead of throwing. ReflectionInterfaceProxy passes
 * every call on an interface to its own invoke.
 */
package com.meldelix.sdk.mobileads.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {

    /**
     * Public fields, constructors and method, so that each wrapper has a member to find.
     */
    public static class Target {
        public String name = "start";
        public int count = 3;

        public Target() {
        }

        public Target(String name) {
            this.name = name;
        }

        public String greet(String who) {
            return name + " " + who;
        }
    }

    @Test
    public void setObjectStoresTheValueGiven() {
        Target target = new Target();
        ReflectionField field = new ReflectionField(Target.class, "name");
        field.setObject(target, "changed");
        assertEquals("changed", target.name);
        // getString reads back through reflection what setObject wrote, so its null default is not
        // used.
        assertEquals("changed", field.getString(target, null));
    }

    @Test
    public void loadInvokeReadAndConstruct() {
        Class<?> cls = ReflectionClass.load(Target.class.getName());
        // The constructor is looked up by its parameter types, here a single String, and invoke
        // passes its arguments on to it.
        Object made = new ReflectionConstructor(cls, String.class).invoke("built");
        assertEquals("built hi", new ReflectionMethod(cls, "greet", String.class).invokeString(made, null, "hi"));
        // getInt returns the field's value, 3, because the field is an int; the -1 default is used
        // only when the read fails.
        assertEquals(3, new ReflectionField(cls, "count").getInt(made, -1));
        // A wrongly typed read gives the default.
        assertEquals(-1, new ReflectionField(cls, "name").getInt(made, -1));
    }

    @Test
    public void missingClassGivesNullEverywhere() {
        Class<?> missing = ReflectionClass.load("com.example.NotThere");
        assertNull(missing);
        assertFalse(new ReflectionMethod(missing, "greet").hasMethod());
        assertNull(new ReflectionMethod(missing, "greet").invokeObject(null));
        // With no class, getString returns null rather than the "none" given as default.
        assertNull(new ReflectionField(missing, "name").getString(null, "none"));
        assertNull(new ReflectionConstructor(missing).invoke());
        // With no interface given, getInterfaceImplementation returns null.
        assertNull(new ReflectionInterfaceProxy(null) {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        }.getInterfaceImplementation());
    }

    @Test
    public void proxyRoutesInterfaceCallsToTheHandler() throws Exception {
        ReflectionInterfaceProxy proxy = new ReflectionInterfaceProxy(Callable.class) {
            @Override
            public Object invoke(Object p, Method method, Object[] args) {
                return "called " + method.getName();
            }
        };
        // The returned object implements Callable. Calling call goes to invoke, which receives the
        // Method and answers with its name.
        assertEquals("called call", ((Callable<?>) proxy.getInterfaceImplementation()).call());
    }
}
