// Stand-in for the Kiip rewards SDK (me.kiip.sdk.Poptart), an outside rewards service no package
// registry serves. Only the members the app calls; it shows no rewards and makes no network call.
package me.kiip.sdk;

public class Poptart {

	public interface OnShowListener {
		void onShow(Poptart poptart);
	}

	public interface OnDismissListener {
		void onDismiss(Poptart poptart);
	}

	private Notification notification;
	private Modal modal;

	public Notification getNotification() {
		return notification;
	}

	public Modal getModal() {
		return modal;
	}
}
