package com.bravonor.frontpage.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The agent dock's chat: the agent's chat page in a WebView. An agent with no chat page closes at
 * once.
 */
public final class AgentChatActivity extends Activity {
	WebView web;

	@Override public void onCreate(Bundle state) {
		ThemeSurface.prepare(this);
		super.onCreate(state);
		int agent = getIntent().getIntExtra("agent", -1);
		String url = AgentDock.chatUrl(agent);
		if (url == null) { finish(); return; }
		setTitle(AgentDock.NAMES[agent]);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		// Links keep to the chat view instead of leaving for the browser.
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(url);
	}

	@Override protected void onDestroy() {
		if (web != null) web.destroy();
		super.onDestroy();
	}
}
