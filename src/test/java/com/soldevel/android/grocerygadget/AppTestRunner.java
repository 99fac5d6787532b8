package com.soldevel.android.grocerygadget;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the platform starts an app: the manifest's content providers are created before
 * Application.onCreate (Robolectric's default creates them on first use), since the app's
 * Application reaches the database that the providers open.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError { super(testClass); }

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
