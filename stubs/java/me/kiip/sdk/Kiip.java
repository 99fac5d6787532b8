// Stand-in for the Kiip rewards SDK (me.kiip.sdk.Kiip), an outside rewards service no package
// registry serves. Only the members the app calls; it shows no rewards and makes no network call.
package me.kiip.sdk;

import android.content.Context;

public class Kiip {

	public interface Callback {
		void onFailed(Kiip manager, Exception exception);

		void onFinished(Kiip manager, Poptart poptart);
	}

	private static Kiip instance;

	private String email;

	private Kiip() {
	}

	public static Kiip init(Context context, String appKey, String appSecret) {
		return new Kiip();
	}

	public static void setInstance(Kiip kiip) {
		instance = kiip;
	}

	public static Kiip getInstance() {
		return instance;
	}

	// Every request finishes at once without a reward: the poptart is null.
	public void startSession(Callback callback) {
		if (callback != null)
			callback.onFinished(this, null);
	}

	public void endSession(Callback callback) {
		if (callback != null)
			callback.onFinished(this, null);
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void saveMoment(String momentId, Callback callback) {
		if (callback != null)
			callback.onFinished(this, null);
	}
}
