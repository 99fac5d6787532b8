// Stand-in for the Kiip rewards SDK (me.kiip.sdk.Notification), an outside rewards service no package
// registry serves. Only the members the app calls; it shows no rewards and makes no network call.
package me.kiip.sdk;

public class Notification {

	public interface OnShowListener {
		void onShow(Notification notification);
	}

	public interface OnClickListener {
		void onClick(Notification notification);
	}

	public interface OnDismissListener {
		void onDismiss(Notification notification);
	}

	private OnShowListener onShowListener;
	private OnClickListener onClickListener;
	private OnDismissListener onDismissListener;

	public void setOnShowListener(OnShowListener listener) {
		onShowListener = listener;
	}

	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		onDismissListener = listener;
	}
}
