// Stand-in for the Kiip rewards SDK (me.kiip.sdk.KiipFragmentCompat), an outside rewards service no package
// registry serves. Only the members the app calls; it shows no rewards and makes no network call.
package me.kiip.sdk;

import java.util.Queue;

import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {

	private static Queue<Poptart> defaultQueue;

	private Poptart.OnShowListener onShowListener;
	private Poptart.OnDismissListener onDismissListener;

	public KiipFragmentCompat() {
	}

	public static void setDefaultQueue(Queue<Poptart> queue) {
		defaultQueue = queue;
	}

	public void setOnShowListener(Poptart.OnShowListener listener) {
		onShowListener = listener;
	}

	public void setOnDismissListener(Poptart.OnDismissListener listener) {
		onDismissListener = listener;
	}

	// A null poptart (no reward) is ignored; one that is shown is also dismissed at once.
	public void showPoptart(Poptart poptart) {
		if (poptart == null)
			return;
		if (onShowListener != null)
			onShowListener.onShow(poptart);
		if (onDismissListener != null)
			onDismissListener.onDismiss(poptart);
	}
}
