/*
 * Shows a web page under a title image, both taken from the launching Intent's titleImgResId and
 * url extras; the back button calls popActivity.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import jp.co.solnevan.rirekisyocamera.android.R;

/** 設定＞Webページ表示 */
public class SettingWebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_webview);

		// Data
		Intent intent = getIntent();
		int titleImgResId = intent.getIntExtra("titleImgResId", 0);
		String url = intent.getStringExtra("url");

		// View
		((ImageView)findViewById(R.id.SdtTitleImg)).setImageResource(titleImgResId);
		WebView webView = (WebView)findViewById(R.id.SdtWebView);
		// Setting a WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app. JavaScript is enabled for every page loaded here.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
			case R.id.SdtBackBtn:
				popActivity();
				break;
		}
	}
}
