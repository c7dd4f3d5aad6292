package com.jalnotra.util;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalnotra.obj.AdData;
import com.jalnotra.obj.ApiResponse;
import com.jalnotra.obj.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * WebView of HTML ads and image ads. Presses and releases go to the touch handler, which keeps
 * their points in the ad for click reports.
 */
public class AdWebView extends WebView {
	/** Page showing one image; callers replace image_path, bitmap_width and bitmap_height. */
	public static final String HTML_TEMPLATE = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>"
			+ "<style>html,body{margin:0;padding:0;overflow:hidden;background:transparent;}img{display:block;}</style></head>"
			+ "<body><img src=\"image_path\" width=\"bitmap_width\" height=\"bitmap_height\"/></body></html>";

	private AdData adData = null;
	private AdWebViewTouchHandler touchHandler = null;

	public AdWebView(Context context) {
		super(context);
	}

	/** Applies the settings an ad page needs: scripts and storage on, no scroll bars. */
	public static void prepare(AdWebView view) {
		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);
	}

	/** Binds the ad shown in this view and gives it a transparent background. */
	public void init(Context context, AdData adData) {
		this.adData = adData;
		setBackgroundColor(Color.TRANSPARENT);
		prepare(this);
	}

	public void setTouchHandler(AdWebViewTouchHandler handler) {
		this.touchHandler = handler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchHandler != null) {
			// Only presses and releases are forwarded; moves and cancels aren't.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				touchHandler.onAdTouch(event);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				touchHandler.onAdClick(event);
		}
		// Every event still reaches the WebView, so the page handles its own taps and scrolling.
		return super.onTouchEvent(event);
	}

	/**
	 * Receives the presses (onAdTouch) and releases (onAdClick) on an ad web view and stores their
	 * points in the ad: press in adDownX/adDownY, release in adUpX/adUpY.
	 */
	public static class AdWebViewTouchHandler {
		protected AdData adData;

		public AdWebViewTouchHandler(Context context, AdData adData, ApiResponse adConfig, DeviceInfo deviceInfo) {
			this.adData = adData;
		}

		public void onAdTouch(MotionEvent event) {
			if (adData == null)
				return;
			// The casts truncate to whole pixels in view coordinates.
			adData.setAdDownX((int) event.getX());
			adData.setAdDownY((int) event.getY());
		}

		public void onAdClick(MotionEvent event) {
			if (adData == null)
				return;
			adData.setAdUpX((int) event.getX());
			adData.setAdUpY((int) event.getY());
		}

		/** Inflates a deflate-compressed body (zlib-wrapped, or raw deflate). */
		public static byte[] inflate(byte[] data) throws DataFormatException {
			try {
				// The zlib header is tried first; raw deflate data fails that check and is then
				// inflated without a header.
				return inflate(data, false);
			} catch (DataFormatException e) {
				return inflate(data, true);
			}
		}

		private static byte[] inflate(byte[] data, boolean raw) throws DataFormatException {
			Inflater inflater = new Inflater(raw);
			inflater.setInput(data);
			// Twice the input size is only a starting guess; the stream grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
			byte[] buffer = new byte[1024];
			try {
				while (!inflater.finished()) {
					int count = inflater.inflate(buffer);
					// Truncated input or a needed dictionary makes inflate return 0 again and
					// again; breaking out returns what was inflated so far instead of looping
					// forever.
					if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
						break;
					out.write(buffer, 0, count);
				}
			} finally {
				// Frees the inflater's native memory even when inflate throws.
				inflater.end();
			}
			return out.toByteArray();
		}
	}
}
