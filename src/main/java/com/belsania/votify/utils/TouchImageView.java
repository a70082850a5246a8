/*
 * Shows a drawable fitted and centred in the view, with a zoom factor from 1 to MAX_ZOOM on top
 * and a pan offset. Pinches reach setZoom through the scale detector, one-finger moves while
 * zoomed add to the pan, and a new drawable or view size triggers a rebuild. Every change ends in
 * updateMatrix, which builds the whole matrix again from zoom and pan and clamps the pan so the
 * picture's edges never come inside the view.
 */
package com.belsania.votify.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view for the full-screen images: the picture is fitted to the view, can be pinched
 * between one and four times that size and dragged while zoomed in.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private float zoom = 1f;
	private float panX, panY, lastX, lastY;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(zoom * detector.getScaleFactor());
				return true;
			}
		});
	}

	public void setZoom(float scale) {
		zoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
		if (zoom == 1f) {
			panX = 0;
			panY = 0;
		}
		updateMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Panning happens only on a move while zoomed in and not during a pinch, so the two
		// gestures don't both move the picture.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoom > 1f && !scaleDetector.isInProgress()) {
			panX += event.getX() - lastX;
			panY += event.getY() - lastY;
			updateMatrix();
		}
		// Recorded on every event, the down included, so the next move's delta starts from here.
		lastX = event.getX();
		lastY = event.getY();
		// While zoomed in the view keeps the gesture; otherwise the pager may take a swipe.
		getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
		return true;
	}

	private void updateMatrix() {
		Drawable drawable = getDrawable();
		// Does nothing until a drawable and a laid-out size exist; setImageDrawable and
		// onSizeChanged call again once they do.
		if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) return;
		float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
		// View 1000x800 and image 500x500 at zoom 2 give fit = min(2, 1.6) * 2 = 3.2, an image of
		// 1600x1600, and pan limits of 300 and 400.
		float fit = Math.min(getWidth() / dw, getHeight() / dh) * zoom;
		float maxPanX = Math.max(0, (dw * fit - getWidth()) / 2), maxPanY = Math.max(0, (dh * fit - getHeight()) / 2);
		panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
		panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
		Matrix matrix = new Matrix();
		matrix.postScale(fit, fit);
		matrix.postTranslate((getWidth() - dw * fit) / 2 + panX, (getHeight() - dh * fit) / 2 + panY);
		setImageMatrix(matrix);
	}
}
