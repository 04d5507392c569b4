package com.sytanix.app.support;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner for code that sends through Apache HttpClient (the composer's upload).
 * The android-all jar holds a few old org.apache.http classes (SSLSocketFactory among them) that
 * the sandbox would prefer over the httpclient jar's own, breaking https; this runner takes the
 * whole org.apache.http package from the test class path instead.
 */
public class ApacheHttpRunner extends RobolectricTestRunner {
    public ApacheHttpRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // Sandboxes are shared by equal configurations, and equality ignores packages:
                // naming a class too keeps this configuration in a sandbox of its own.
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
