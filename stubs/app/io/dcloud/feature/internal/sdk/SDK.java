// Plain stand-in for the DCloud web-app runtime's SDK facade (io.dcloud.feature.internal.sdk.SDK),
// which no package registry serves. Own minimal code, not the runtime's: it makes an android
// WebView showing a page.
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

public class SDK {

	/**
	 * How the runtime is built into the app. WEBVIEW: the app places the runtime's web views in
	 * its own layout.
	 */
	public enum IntegratedMode {
		WEBVIEW
	}

	/**
	 * Makes a web view filling parent, adds it to parent and loads url in it.
	 */
	public static AppWebview createWebview(Activity activity, ViewGroup parent, String url) {
		WebView webView = new WebView(activity);
		parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
		return new AppWebview(webView);
	}
}
