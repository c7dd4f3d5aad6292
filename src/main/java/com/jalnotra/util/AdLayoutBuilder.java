package com.jalnotra.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.obj.AdData;
import com.jalnotra.obj.DeviceInfo;

/**
 * Interstitial layout. Its only child (getChildAt(0)) is the RelativeLayout holding the creative:
 * the AdWebView 20004 for type 4 (html), the ImageView 20001 with title 20005 and subtitle 20006
 * below it for type 2, and the WebView 20001 (image page) for every other type. The close button
 * sits in the LinearLayout 20003 at the creative's top right corner.
 */
public final class AdLayoutBuilder extends RelativeLayout {

	private AdData adData = null;
	private AdWebView adWebView = null;
	private WebView webView = null;
	private LinearLayout closeLayout = null;
	private ImageView closeButton = null;

	public AdLayoutBuilder(Context context, DeviceInfo request, AdData adData) {
		super(context);
		this.adData = adData;
	}

	/**
	 * Scales a creative of width x height to fit five sixths of the screen each way, keeping its
	 * aspect ratio; e.g. 600x500 on a 1080x1920 screen gives 900x750. A size of 0 takes the whole
	 * five sixths.
	 */
	public final int[] calcSize(int width, int height) {
		int[] screen = AdUtil.getScreenSize(getContext(), true);
		// Multiplying before dividing keeps integer precision: 1080 * 5 / 6 = 900 and 1920 * 5 / 6
		// = 1600.
		int maxWidth = screen[0] * 5 / 6;
		int maxHeight = screen[1] * 5 / 6;
		if (width <= 0 || height <= 0)
			return new int[] { maxWidth, maxHeight };
		// The smaller ratio wins, so the creative fits both ways; a creative smaller than the box
		// is scaled up as well.
		double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
		// The casts truncate, so a side may come out one pixel short of the exact scaled size.
		return new int[] { (int) (width * scale), (int) (height * scale) };
	}

	/**
	 * Rebuilds the layout for a creative of size[0] x size[1]. imagePath is the cached image that
	 * type 2 shows; title and subtitle are shown under it when not empty.
	 */
	public final void build(int[] size, String imagePath, boolean showClose, String title, String subtitle, Integer adType) {
		// Old views and references are dropped first, so a getter returns null for a view this
		// type doesn't build, e.g. getAdWebView after a type 2 build.
		removeAllViews();
		adWebView = null;
		webView = null;
		closeLayout = null;
		closeButton = null;
		RelativeLayout content = new RelativeLayout(getContext());
		content.setId(20002);
		RelativeLayout.LayoutParams creativeLp = new RelativeLayout.LayoutParams(size[0], size[1]);
		creativeLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		int creativeId;
		// adType is unboxed here, so it must not be null.
		switch (adType) {
		case 4:
			adWebView = new AdWebView(getContext());
			adWebView.setId(20004);
			adWebView.init(getContext(), adData);
			content.addView(adWebView, creativeLp);
			creativeId = 20004;
			break;
		case 2:
			ImageView image = new ImageView(getContext());
			image.setId(20001);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			if (imagePath != null)
				image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			content.addView(image, creativeLp);
			addText(content, title, 20005, 20001, 16);
			// addText skips a null or empty title, so the subtitle is placed below the image then,
			// not below a title that isn't there.
			addText(content, subtitle, 20006, (title != null && title.length() > 0) ? 20005 : 20001, 13);
			content.setBackgroundColor(Color.WHITE);
			creativeId = 20001;
			break;
		default:
			webView = new WebView(getContext());
			webView.setId(20001);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			content.addView(webView, creativeLp);
			creativeId = 20001;
			break;
		}
		if (showClose) {
			// The close button's side is a tenth of the creative's shorter side, e.g. 75 px for
			// 900x750, with 18 px padding all round.
			int side = Math.min(size[0], size[1]) / 10;
			closeLayout = new LinearLayout(getContext());
			closeLayout.setId(20003);
			closeLayout.setPadding(side / 4, side / 4, side / 4, side / 4);
			closeButton = new ImageView(getContext());
			closeButton.setId(20007);
			closeButton.setBackgroundDrawable(new BitmapDrawable(getClass().getResourceAsStream("/assets/close_ad_btn.png")));
			closeLayout.addView(closeButton, new LinearLayout.LayoutParams(side, side));
			RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Only one branch ran, so creativeId names the one creative view in content.
			closeLp.addRule(RelativeLayout.ALIGN_TOP, creativeId);
			closeLp.addRule(RelativeLayout.ALIGN_RIGHT, creativeId);
			content.addView(closeLayout, closeLp);
		}
		RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(content, contentLp);
	}

	private void addText(RelativeLayout content, String text, int id, int below, int sp) {
		if (text == null || text.length() == 0)
			return;
		TextView tv = new TextView(getContext());
		tv.setId(id);
		tv.setText(text);
		tv.setTextSize(sp);
		tv.setTextColor(Color.BLACK);
		tv.setPadding(8, 4, 8, 4);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, below);
		// Text is stretched to the edges of view 20001; addText is only called for type 2, where
		// that id is the image.
		lp.addRule(RelativeLayout.ALIGN_LEFT, 20001);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, 20001);
		content.addView(tv, lp);
	}

	public final AdWebView getAdWebView() {
		return adWebView;
	}

	public final WebView getWebView() {
		return webView;
	}

	public final LinearLayout getCloseLayout() {
		return closeLayout;
	}

	public final ImageView getCloseButton() {
		return closeButton;
	}
}
