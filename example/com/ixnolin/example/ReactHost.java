/*
 * The React Native app's part, which cannot run on this JVM (native maps, no JS instance): a ReactApplicationContext
 * resumed with the current activity whose JS modules (the event emitter) record what is emitted, the promise the
 * bridge would hand to a @ReactMethod (recording how it settles), the Arguments shadow that builds JavaOnlyMap /
 * JavaOnlyArray, and the commands (su, mount) on the device's PATH. Used by the example and the tests.
 */
package com.ixnolin.example;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class ReactHost extends ReactApplicationContext {

    /** Each emit(..) the module made: the JS module method's arguments (event name, payload). */
    public final List<List<Object>> emitted = new ArrayList<>();

    public ReactHost(Activity activity) {
        super(activity.getApplication());
        onHostResume(activity);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            emitted.add(Arrays.asList(args));
            return null;
        }));
    }

    /** The module the package registers under this name, as the JS side finds it. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(ReactPackage reactPackage, String name) {
        for (NativeModule module : reactPackage.createNativeModules(this)) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /** Calls a @ReactMethod with the promise the bridge would pass. */
    public static Result call(Consumer<Promise> method) {
        Result result = new Result();
        method.accept(result);
        return result;
    }

    /** How a promise settled: resolved with value, or rejected with code, message and error. */
    public static final class Result implements Promise {
        public boolean resolved;
        public boolean rejected;
        public Object value;
        public String code;
        public String message;
        public Throwable error;

        @Override
        public void resolve(Object value) {
            resolved = true;
            this.value = value;
        }

        private void fail(String code, String message, Throwable error) {
            rejected = true;
            this.code = code;
            this.message = message != null || error == null ? message : error.getMessage();
            this.error = error;
        }

        @Override public void reject(String code, String message) { fail(code, message, null); }
        @Override public void reject(String code, Throwable error) { fail(code, null, error); }
        @Override public void reject(String code, String message, Throwable error) { fail(code, message, error); }
        @Override public void reject(Throwable error) { fail(null, null, error); }
        @Override public void reject(Throwable error, WritableMap userInfo) { fail(null, null, error); }
        @Override public void reject(String code, WritableMap userInfo) { fail(code, null, null); }
        @Override public void reject(String code, Throwable error, WritableMap userInfo) { fail(code, null, error); }
        @Override public void reject(String code, String message, WritableMap userInfo) { fail(code, message, null); }
        @Override public void reject(String code, String message, Throwable error, WritableMap userInfo) { fail(code, message, error); }
        @Override public void reject(String message) { fail(null, message, null); }

        @Override
        public String toString() {
            return resolved ? "resolved " + value : rejected ? "rejected " + code + ": " + message : "pending";
        }
    }

    /** Arguments builds native maps (no reactnativejni here): the host's maps are JavaOnlyMap / JavaOnlyArray. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /**
     * The device's commands: the tests run with PATH set (by surefire) to this one directory, so that a command
     * the module runs (Runtime.exec("su"), "mount") is the one put here, and one not put here is not found.
     */
    public static File commands() {
        File dir = new File(System.getenv("PATH"));
        if (!dir.getName().equals("device-bin")) {
            throw new AssertionError("PATH is not the device's command directory: " + dir);
        }
        return dir;
    }

    /** Puts a command on the device: a shell script (absolute commands and builtins only). */
    public static void command(String name, String script) throws IOException {
        File file = new File(commands(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes(StandardCharsets.UTF_8));
        file.setExecutable(true);
    }

    public static void clearCommands() {
        File[] files = commands().listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }
}
