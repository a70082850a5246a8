// Stand-in for the cropper library's CropImageView: the served 1.0.1 lacks setCircleMode,
// getCroppedCircle and getCropParams, so this small crop view takes its place. It shows the image
// fitted to the view with a square crop window (a circle in circle mode) that a drag moves.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private boolean circleMode;
    // The crop window in the bitmap's pixels: its top-left corner and its side.
    private int cropLeft, cropTop, cropSize;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(0xffffffff);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The window starts as the largest centred square.
        cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        cropLeft = (bitmap.getWidth() - cropSize) / 2;
        cropTop = (bitmap.getHeight() - cropSize) / 2;
        invalidate();
    }

    /**
     * The window is always square, so a fixed aspect ratio is what it already has.
     */
    public void setFixedAspectRatio(boolean fixAspectRatio) {
    }

    public void setCircleMode(boolean circleMode) {
        this.circleMode = circleMode;
        invalidate();
    }

    public Bitmap getCroppedImage() {
        return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropSize, cropSize);
    }

    public Bitmap getCroppedCircle() {
        Bitmap output = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(getCroppedImage(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(cropSize / 2f, cropSize / 2f, cropSize / 2f, paint);
        return output;
    }

    /**
     * The crop in the original bitmap's pixels, as ImageModel keeps it: left and top hold the
     * centre's x and y, right and bottom the side.
     */
    public Rect getCropParams() {
        return new Rect(cropLeft + cropSize / 2, cropTop + cropSize / 2, cropSize, cropSize);
    }

    private float scale() {
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float scale = scale();
            cropLeft = Math.max(0, Math.min(bitmap.getWidth() - cropSize, cropLeft + Math.round((event.getX() - lastX) / scale)));
            cropTop = Math.max(0, Math.min(bitmap.getHeight() - cropSize, cropTop + Math.round((event.getY() - lastY) / scale)));
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        float scale = scale();
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2, dy = (getHeight() - bitmap.getHeight() * scale) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(dx, dy, dx + bitmap.getWidth() * scale, dy + bitmap.getHeight() * scale), null);
        RectF frame = new RectF(dx + cropLeft * scale, dy + cropTop * scale, dx + (cropLeft + cropSize) * scale, dy + (cropTop + cropSize) * scale);
        if (circleMode) canvas.drawOval(frame, framePaint);
        else canvas.drawRect(frame, framePaint);
    }
}
