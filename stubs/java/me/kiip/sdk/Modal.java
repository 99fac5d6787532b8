// Stand-in for the Kiip rewards SDK (me.kiip.sdk.Modal), an outside rewards service no package
// registry serves. Only the members the app calls; it shows no rewards and makes no network call.
package me.kiip.sdk;

public class Modal {

	public interface OnShowListener {
		void onShow(Modal modal);
	}

	public interface OnDismissListener {
		void onDismiss(Modal modal);
	}

	private OnShowListener onShowListener;
	private OnDismissListener onDismissListener;

	public void setOnShowListener(OnShowListener listener) {
		onShowListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		onDismissListener = listener;
	}
}
