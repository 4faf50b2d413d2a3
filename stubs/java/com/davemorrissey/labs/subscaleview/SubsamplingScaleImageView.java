// Stand-in for com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView: the app was written
// against a modified fork (setImageFile, onImageReady, sourceToViewRect, getLastClick) that no registry
// serves. Own small view: the file is decoded whole (BitmapFactory, sampled down when very large) and
// shown fitted (centre-inside); pinch-zoom and pan move it with a Matrix; "source" coordinates are the
// file's pixels. A single tap goes to performClick, so the app's OnClickListener/OnTouchListener work.
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class SubsamplingScaleImageView extends View {

    // Longest side, in pixels, of the bitmap kept in memory
    private static final int MAX_BITMAP_SIDE = 2048;

    private Bitmap bitmap;
    private int sWidth;
    private int sHeight;

    // view = source * scale + translate
    private float scale;
    private float minScale;
    private float maxScale;
    private float vTranslateX;
    private float vTranslateY;
    private boolean ready;
    private boolean readyNotified;

    private PointF lastClick;

    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public SubsamplingScaleImageView(Context context) {
        super(context);
        init(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Unlike the library's view, which zooms on a double tap by default, a double tap does not
        // zoom here.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (ready && !scaleDetector.isInProgress()) {
                    vTranslateX -= distanceX;
                    vTranslateY -= distanceY;
                    fitTranslate();
                    invalidate();
                }
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!ready) {
                    return false;
                }
                float newScale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // keep the source point under the fingers where it is
                vTranslateX = focusX - (focusX - vTranslateX) * newScale / scale;
                vTranslateY = focusY - (focusY - vTranslateY) * newScale / scale;
                scale = newScale;
                fitTranslate();
                invalidate();
                return true;
            }
        });
    }

    /** Decodes the image file and shows it fitted in the view; onImageReady follows once the view has a size. */
    public void setImageFile(String path) {
        // Decodes on the calling thread, unlike the library's view, which loads its image on a
        // background task.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The whole image is sampled down in powers of two until both sides fit in 2048. For
        // example, 5000x3000 is decoded at inSampleSize 4 as 1250x750. The library's view instead
        // keeps full detail by loading tiles as the user zooms in.
        while (bounds.outWidth / options.inSampleSize > MAX_BITMAP_SIDE
                || bounds.outHeight / options.inSampleSize > MAX_BITMAP_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);

        ready = false;
        readyNotified = false;
        if (decoded == null) {
            Log.w("SubsamplingScaleImage", "could not decode " + path);
            bitmap = null;
            sWidth = 0;
            sHeight = 0;
            invalidate();
            return;
        }
        bitmap = decoded;
        sWidth = bounds.outWidth > 0 ? bounds.outWidth : decoded.getWidth();
        sHeight = bounds.outHeight > 0 ? bounds.outHeight : decoded.getHeight();
        fitToView();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    /** Centre-inside fit; the first time for an image, the image is ready. */
    private void fitToView() {
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        minScale = Math.min(getWidth() / (float) sWidth, getHeight() / (float) sHeight);
        maxScale = Math.max(2f, minScale * 2f);
        scale = minScale;
        vTranslateX = (getWidth() - sWidth * scale) / 2f;
        vTranslateY = (getHeight() - sHeight * scale) / 2f;
        ready = true;
        if (!readyNotified) {
            readyNotified = true;
            onImageReady();
        }
    }

    /** Centres the image on an axis where it is smaller than the view, otherwise keeps the view covered. */
    private void fitTranslate() {
        float scaledWidth = sWidth * scale;
        float scaledHeight = sHeight * scale;
        if (scaledWidth <= getWidth()) {
            vTranslateX = (getWidth() - scaledWidth) / 2f;
        } else {
            vTranslateX = Math.max(getWidth() - scaledWidth, Math.min(0f, vTranslateX));
        }
        if (scaledHeight <= getHeight()) {
            vTranslateY = (getHeight() - scaledHeight) / 2f;
        } else {
            vTranslateY = Math.max(getHeight() - scaledHeight, Math.min(0f, vTranslateY));
        }
    }

    /** Called once an image is set and shown at its fitted scale. */
    protected void onImageReady() {
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ready) {
            return;
        }
        matrix.setScale(scale * sWidth / bitmap.getWidth(), scale * sHeight / bitmap.getHeight());
        matrix.postTranslate(vTranslateX, vTranslateY);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            lastClick = new PointF(event.getX(), event.getY());
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** While zoomed in, a parent such as a ViewPager leaves horizontal drags to this view until an edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!ready) {
            return false;
        }
        if (direction < 0) {
            return vTranslateX < -0.5f;
        }
        return vTranslateX + sWidth * scale > getWidth() + 0.5f;
    }

    /** Last touch-up point, in view coordinates; null before the first touch. */
    public PointF getLastClick() {
        return lastClick;
    }

    public PointF viewToSourceCoord(PointF vxy) {
        return viewToSourceCoord(vxy.x, vxy.y);
    }

    /** Null until the image is ready. */
    public PointF viewToSourceCoord(float vx, float vy) {
        if (!ready) {
            return null;
        }
        return new PointF((vx - vTranslateX) / scale, (vy - vTranslateY) / scale);
    }

    public PointF sourceToViewCoord(PointF sxy) {
        return sourceToViewCoord(sxy.x, sxy.y);
    }

    /** Null until the image is ready. */
    public PointF sourceToViewCoord(float sx, float sy) {
        if (!ready) {
            return null;
        }
        return new PointF(sx * scale + vTranslateX, sy * scale + vTranslateY);
    }

    /** Null until the image is ready. */
    public RectF sourceToViewRect(RectF sRect) {
        if (!ready) {
            return null;
        }
        return new RectF(sRect.left * scale + vTranslateX, sRect.top * scale + vTranslateY,
                sRect.right * scale + vTranslateX, sRect.bottom * scale + vTranslateY);
    }

    public int getSWidth() {
        return sWidth;
    }

    public int getSHeight() {
        return sHeight;
    }
}
