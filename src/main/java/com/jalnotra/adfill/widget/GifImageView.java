package com.jalnotra.adfill.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.widget.ImageView;

import java.io.InputStream;

/*
 * Image view of the AdFill banner: shows an ad image read from a stream. A gif shows its first
 * frame only.
 */
public class GifImageView extends ImageView {

	public enum DisplayMode {
		COVER
	}

	private int showWidth = 0;
	private int showHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;

	public GifImageView(Context context) {
		super(context);
	}

	// COVER fills the view and crops what does not fit
	public void setDisplayMode(DisplayMode mode) {
		if (mode == DisplayMode.COVER)
			setScaleType(ScaleType.CENTER_CROP);
	}

	// size the image is scaled to
	public void setShowDimension(int width, int height) {
		showWidth = width;
		showHeight = height;
	}

	// size of the view itself
	public void setViewDimension(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Asks for a new layout pass so that onMeasure picks up the new fixed size.
		requestLayout();
	}

	/**
	 * Decodes the whole stream into one bitmap, so a gif shows only its first frame. If decoding
	 * fails the bitmap is null and the view is cleared. Scaling happens only when both show
	 * dimensions are positive.
	 */
	public void setGifImage(InputStream is) {
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		if (bitmap != null && showWidth > 0 && showHeight > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, showWidth, showHeight, true);
		setImageBitmap(bitmap);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A fixed size applies only when both view dimensions are positive. Otherwise the normal
		// measuring is used.
		if (viewWidth > 0 && viewHeight > 0)
			setMeasuredDimension(viewWidth, viewHeight);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				roundPx, roundPx, paint);
		// The order matters: the rounded rect is drawn first as a mask, and SRC_IN keeps bitmap
		// pixels only where that mask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
