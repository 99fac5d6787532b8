// Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent), an outside analytics
// service no package registry serves. Only the members the app calls; it records nothing and
// makes no network call.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
