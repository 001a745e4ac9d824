/*
 * Shows a bundled HTML page in a WebView that has a ZalsalinAgentJsInterface attached, and
 * forwards resume, pause and stop to ZalsalinClickAgent.
 */
package com.zalsalin.statistics.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalsalin.looklook.R;
import com.zalsalin.statistics.ZalsalinAgentJsInterface;
import com.zalsalin.statistics.ZalsalinClickAgent;

public class WebviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_import_position);
		WebView webview = (WebView)findViewById(R.dimen.weibosdk_dialog_left_margin);
		// No reference is kept; it is built before loadUrl, so anything it sets on the view is in
		// place when the page starts loading.
		new ZalsalinAgentJsInterface(this, webview, new WebChromeClient());
		webview.loadUrl("file:///android_asset/demo.html");
	}
	
	@Override
	protected void onPause() {
		// Lifecycle reporting to ZalsalinClickAgent, as in the other activities.
		super.onPause();
		ZalsalinClickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ZalsalinClickAgent.onResume(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ZalsalinClickAgent.onStop(this);
	}

}
