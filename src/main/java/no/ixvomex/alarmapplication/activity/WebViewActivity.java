/*
 * Puts the web_view layout into the base screen's stub and sets the title and home icon. It then
 * loads the intent's "url" extra into the full_webview with JavaScript turned on.
 */
package no.ixvomex.alarmapplication.activity;

import android.os.Bundle;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import no.ixvomex.alarmapplication.R;

/**
 * Shows the page of the "url" extra in a full-screen WebView, below the partner's title bar.
 */
public class WebViewActivity extends BaseActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stub has to be inflated before full_webview can be found below, because that view
		// only exists once web_view is in the layout.
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.web_view);
		stub.inflate();

		setTitle(R.string.title_vitus);
		setHomeIcon(R.drawable.ic_home_vitus);

		webView = (WebView) findViewById(R.id.full_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
