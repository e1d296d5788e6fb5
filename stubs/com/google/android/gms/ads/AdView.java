// Stand-in for the Google Mobile Ads banner: the ad service can't be had here (see README).
// It takes its AdSize in dp, shows a plain placeholder once an ad is asked for, and logs each
// call under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "Ads";
	private AdSize adSize;
	private String adUnitId;
	private boolean loaded;
	private final Paint textPaint = new Paint();

	public AdView(Context context) {
		super(context);
		textPaint.setColor(0xFF000000);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(20 * context.getResources().getDisplayMetrics().density);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		Log.i(TAG, "loadAd " + adUnitId + " test devices " + request.testDevices);
		invalidate();
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void destroy() {
		loaded = false;
		Log.i(TAG, "destroy");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
				resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (loaded) {
			canvas.drawText("Ad", getWidth() / 2f, (getHeight() + textPaint.getTextSize()) / 2f, textPaint);
		}
	}
}
