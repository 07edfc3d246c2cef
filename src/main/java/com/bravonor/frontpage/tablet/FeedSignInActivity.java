/*
 * Hosts the sign-in page in a WebView and finishes with RESULT_OK once navigation reaches a path
 * under /feed/ on the host that house accepts. Cookies are flushed first, so the session persists.
 * route filters navigation: accepted-host URLs load in place, other main-frame links go to an
 * external app, and other subframe loads are blocked. The WebView has no file or content access,
 * no mixed content and no popups, and SSL errors cancel the load.
 */
package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class FeedSignInActivity extends Activity {
	/** On the Feed origin, so the session cookie lands where FeedSync reads it. */
	static final String LOGIN = FeedSync.ORIGIN + "/login?next=%2Ffeed%2F";

	WebView web;

	/**
	 * Accepts only https on the Feed origin's host and port (the default port counts as 443) and
	 * no user info. Strings with backslashes or whitespace are refused before parsing.
	 */
	static boolean house(String value) {
		if (value == null || value.contains("\\") || value.matches(".*[\\s].*"))
			return false;
		Uri u = Uri.parse(value), feed = Uri.parse(FeedSync.ORIGIN);
		return "https".equals(u.getScheme()) && feed.getHost().equals(u.getHost()) &&
			(u.getPort() == -1 ? 443 : u.getPort()) == (feed.getPort() == -1 ? 443 : feed.getPort()) && u.getUserInfo() == null;
	}

	/**
	 * True for accepted-host URLs whose path starts with /feed/, the path named in the login
	 * page's next parameter.
	 */
	static boolean signedIn(String url) {
		Uri u = Uri.parse(url);
		return house(url) && u.getPath() != null && u.getPath().startsWith("/feed/");
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFF151515);
		LinearLayout bar = new LinearLayout(this);
		Button back = new Button(this);
		back.setText("Back");
		back.setOnClickListener(v -> finish());
		bar.addView(back);
		TextView title = new TextView(this);
		title.setText("Sign in to refresh the Feed");
		title.setTextColor(0xFFFFFFFF);
		bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
		root.addView(bar);
		web = new WebView(this);
		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		s.setSafeBrowsingEnabled(true);
		s.setSupportMultipleWindows(false);
		s.setJavaScriptCanOpenWindowsAutomatically(false);
		// Third-party cookies are refused, so only first-party cookies are stored.
		CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
				return route(r.getUrl().toString(), r.isForMainFrame());
			}

			@Override
			public void onPageStarted(WebView v, String url, Bitmap icon) {
				// Also covers loads that do not pass through shouldOverrideUrlLoading, such as the
				// first loadUrl.
				if (signedIn(url))
					done();
			}

			@Override
			public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
				// The load is cancelled rather than allowed to proceed past the certificate error.
				h.cancel();
				title.setText("Secure connection failed.");
			}

			@Override
			public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
				if (r.isForMainFrame())
					title.setText("No connection to the house. Check Wi-Fi or Tailscale.");
			}
		});
		root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
		setContentView(root);
		web.loadUrl(LOGIN);
	}

	/**
	 * Returns true when the WebView must not load the URL itself; false lets accepted-host pages
	 * load in place.
	 */
	boolean route(String url, boolean main) {
		if (signedIn(url)) {
			done();
			return true;
		}
		if (house(url))
			return false;
		if (!main)
			return true;
		try {
			// The browsable category limits handlers to apps that accept web links.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(this, "No app is available for this link", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * The finishing check stops a second call, from onPageStarted or route, from repeating the
	 * result. The flush stores the session cookies before the caller resumes.
	 */
	void done() {
		if (isFinishing())
			return;
		CookieManager.getInstance().flush();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops and releases the WebView before the activity is torn down.
		if (web != null) {
			web.stopLoading();
			web.destroy();
		}
		super.onDestroy();
	}
}
