package mr.ultrasound.ruitong;

import android.app.Activity;
import android.view.ViewGroup;

import io.dcloud.RuntimeListener;
import io.dcloud.feature.internal.sdk.AppWebview;
import io.dcloud.feature.internal.sdk.SDK;

import mr.ultrasound.medsight.R;

/**
 * Runtime listener for WEBVIEW mode: once the runtime is ready, it creates the app's web view,
 * showing the start page, into the root view given.
 */
public class WebviewModeListener implements RuntimeListener {
	private Activity activity;
	private ViewGroup rootView;
	public AppWebview webview;

	public WebviewModeListener(Activity activity, ViewGroup rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}

	@Override
	public void onRuntimeReady() {
		webview = SDK.createWebview(activity, rootView, activity.getString(R.string.ruitong_start_page));
	}
}
