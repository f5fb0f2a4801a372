/*
 * Shows a payment page in a JavaScript-enabled WebView, loading the intent's url by GET when the
 * type extra is empty and otherwise POSTing the postData bytes. The first navigation whose URL
 * carries a returnCode query parameter ends the activity with RESULT_OK and that code as an extra.
 */
package com.galdaza.plugins.cmbpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CmbPayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String returnCode = Uri.parse(url).getQueryParameter("returnCode");
				// URLs without returnCode keep loading inside this WebView.
				if (returnCode == null) {
					return false;
				}
				setResult(RESULT_OK, new Intent().putExtra("returnCode", returnCode));
				finish();
				return true;
			}
		});
		setContentView(webView);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// A missing type extra is null, which does not equal the empty string, so it takes the
		// POST branch.
		if ("".equals(intent.getStringExtra("type"))) {
			webView.loadUrl(url);
		} else {
			webView.postUrl(url, intent.getByteArrayExtra("postData"));
		}
	}
}
