package com.belledor.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

/**
 * Shows an image file at its own pixel size: a GIF plays its frames in a loop, any other image
 * is drawn still. The parent scales it to fit.
 */
public class PlayGifView extends View {
    private Movie mMovie;
    private Bitmap mBitmap;
    private long mMovieStart;

    public PlayGifView(Context context) {
        super(context);
        initialize();
    }

    public PlayGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PlayGifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setImageFile(File file) {
        mMovie = Movie.decodeFile(file.getAbsolutePath());
        mBitmap = null;
        // A still image gives a movie without duration (or none), so it is drawn as a bitmap.
        if (mMovie == null || mMovie.duration() <= 0) {
            mMovie = null;
            mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        mMovieStart = SystemClock.uptimeMillis();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mMovie != null) {
            width = mMovie.width();
            height = mMovie.height();
        } else if (mBitmap != null) {
            width = mBitmap.getWidth();
            height = mBitmap.getHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            mMovie.setTime((int) ((SystemClock.uptimeMillis() - mMovieStart) % mMovie.duration()));
            mMovie.draw(canvas, 0, 0);
            // Asks for the next frame.
            invalidate();
        } else if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }
}
