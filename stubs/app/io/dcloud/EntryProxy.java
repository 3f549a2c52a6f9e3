// Plain stand-in for the DCloud web-app runtime's entry point (io.dcloud.EntryProxy), which no
// package registry serves. Own minimal code, not the runtime's: it starts nothing but the
// android WebView the app asks for, and calls the app's listener back.
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.dcloud.feature.internal.sdk.SDK;

/**
 * The runtime's entry for one activity.
 */
public class EntryProxy {
	private Activity mActivity;
	private RuntimeListener mListener;

	private EntryProxy(Activity activity, RuntimeListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	/**
	 * Binds the runtime to the activity; listener is told when the runtime is ready.
	 */
	public static EntryProxy init(Activity activity, RuntimeListener listener) {
		return new EntryProxy(activity, listener);
	}

	/**
	 * Starts the runtime in the given mode. In WEBVIEW mode the app builds its own web views, so
	 * the listener is called back at once, on the caller's thread. splashView, shown while the app
	 * loads, may be null; this stand-in loads nothing and shows none.
	 */
	public void onCreate(Bundle savedInstanceState, SDK.IntegratedMode mode, View splashView) {
		if (mode == SDK.IntegratedMode.WEBVIEW && mListener != null) {
			mListener.onRuntimeReady();
		}
	}
}
