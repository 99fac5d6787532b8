package com.soldevel.android.grocerygadget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.app.SplashScreen;

/** Test helper: starts the app from its launcher and reads what a screen shows. */
public final class Screens {
	private Screens() {}

	/** Runs the main looper (and waits for the app's worker threads) until the activity starts another one. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return null;
	}

	/** The launcher, as a user starts the app: the splash screen installs the database and opens the lists screen. */
	public static ActivityController<ShoppingListsActivity> start() throws InterruptedException {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = nextStarted(splash);
		return Robolectric.buildActivity(ShoppingListsActivity.class, next).setup();
	}

	/** Lays the window out on a 480x800 screen. */
	public static View layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	/** The text of every shown TextView (buttons included), one per line, in layout order. */
	public static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(layout(activity), out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the screen into a PNG file (needs @GraphicsMode(NATIVE)). */
	public static void png(Activity activity, String file) throws Exception {
		View root = layout(activity);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
}
