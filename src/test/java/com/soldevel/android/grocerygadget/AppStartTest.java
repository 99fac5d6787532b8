/*
 * Starts the app with the stub server running and checks that the first screen shows the seeded
 * shopping list, printing the visible text and saving a screenshot of it.
 */
package com.soldevel.android.grocerygadget;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;

import stubserver.StubServer;

/** The start: the launcher installs the database and shows the shopping lists (README's start command runs this). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	/**
	 * The stub server's port is read from the URI in the grocerygadget.server system property.
	 */
	@Before public void server() throws Exception { StubServer.start(java.net.URI.create(System.getProperty("grocerygadget.server")).getPort()); }
	@After public void stop() { StubServer.stop(); }

	@Test public void launcherShowsTheSeededList() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		String screen = Screens.text(lists);
		System.out.println("---- visible screen ----\n" + screen + "------------------------");
		// The PNG shows real drawing only because this class runs in native graphics mode.
		Screens.png(lists, "target/screen.png");
		assertTrue(screen, screen.contains("My shopping list"));
	}
}
