package com.galribex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's landing page (extra adview_url) in a WebView. Web links stay in the page; other
 * links (market:, tel:, deeplinks) go to the app that takes them, and file downloads to
 * DownloadService.
 */
public class AdviewWebView extends Activity implements DownloadListener {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("adview_url");
		// Without a URL the activity closes before any WebView exists, which is why onKeyDown and
		// onDestroy check webView for null.
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new LinkClient());
		webView.setDownloadListener(this);
		setContentView(webView);
		webView.loadUrl(url);
	}

	/**
	 * Only the URL is passed on, so DownloadService gets no package, name or icon and titles its
	 * notice with the URL.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Intent download = new Intent(this, DownloadService.class);
		download.putExtra("adview_url", url);
		startService(download);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	final class LinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Web links return false, so the WebView loads them itself.
			if (url.startsWith("http://") || url.startsWith("https://"))
				return false;
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}
}
