// Plain stand-in for the DCloud web-app runtime's web view type, which no package registry
// serves. Own minimal code, not the runtime's: a holder of one android WebView.
package io.dcloud.feature.internal.sdk;

import android.webkit.WebView;

/**
 * A web view of the runtime.
 */
public class AppWebview {
	private WebView mWebView;

	AppWebview(WebView webView) {
		mWebView = webView;
	}

	/**
	 * The android WebView showing the page.
	 */
	public WebView obtainWebview() {
		return mWebView;
	}
}
