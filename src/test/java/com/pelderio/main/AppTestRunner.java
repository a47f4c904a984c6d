/*
 * Changes Robolectric's class loading so the Apache HTTP client classes and the stub server's
 * "stubs." package load outside the instrumented sandbox. The app's requests and the tests' server
 * state then use one copy of those classes in every test.
 */
package com.pelderio.main;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner for the app: Apache HttpClient 4.5 and the stubs server stay outside the sandbox. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration for each test method and only adds exclusions;
        // SSLSocketFactory is named as a class on top of its package.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .doNotAcquirePackage("stubs.")
                .build();
    }
}
