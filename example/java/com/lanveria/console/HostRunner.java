package com.lanveria.console;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the host. The framework keeps a few old org.apache.http classes; the app's own Apache
 * HttpClient (the served httpclient, which stands for the legacy library the app was built on)
 * is loaded in their place, as a library the app brings.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes under org.apache.http. are left to the normal class loader instead of
		// Robolectric's, so the app's own library is the one used.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
