/*
 * A RelativeLayout that draws its children twice: once as usual and once mirrored below the lowest
 * child bottom. A white-to-transparent gradient is multiplied over the mirror so it fades out.
 * Children are drawn into an offscreen bitmap the size of the view, which is then copied to the
 * screen both straight and through a flip matrix. treeChanged recomputes the lowest bottom, the
 * matrix and the gradient on a size change, when a child's bounds change and when a child is
 * removed. Listeners added for each child invalidate the layout on any layout, draw or scroll so
 * the mirror keeps up.
 */
package com.belledor.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class ReflectingLayout extends RelativeLayout {

    /**
     * Gap in pixels between the lowest child bottom and the top of the mirror.
     */
    protected final int DISTANCE = 4;

    protected Bitmap mBitmap;
    protected Matrix mFlipMatrix;
    protected Paint mBitmapPaint;
    protected Canvas mCanvas;
    protected Paint mShaderPaint;

    protected View.OnLayoutChangeListener mOnLayoutChangeListener;
    protected ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    protected ViewTreeObserver.OnDrawListener mOnDrawListener;
    protected ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    protected LinearGradient mLinearGradient;
    protected PorterDuffXfermode mXfermode;

    protected int mWidth;
    protected int mHeight;

    protected int mMaxChildBottom;

    public ReflectingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ReflectingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReflectingLayout(Context context) {
        this(context, null);
    }

    private void init() {
        setAddStatesFromChildren(true);
        setWillNotDraw(false);

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mShaderPaint = new Paint();
        mShaderPaint.setAntiAlias(true);
        mShaderPaint.setFilterBitmap(true);

        // MULTIPLY scales the mirrored pixels by the gradient, so the mirror fades from 0xaa
        // strength to nothing.
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

        mFlipMatrix = new Matrix();

        mCanvas = new Canvas();

        mOnLayoutChangeListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                // Only a real move or resize recomputes the mirror geometry; an unchanged layout
                // pass is ignored.
                if (leftWas != left || topWas != top || rightWas != right || bottomWas != bottom) {
                    treeChanged();
                    invalidate();
                }
            }
        };

        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // These three listeners only invalidate this layout, so the bitmap and the mirror
                // are redrawn.
                invalidate();
            }
        };

        mOnDrawListener = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                invalidate();
            }
        };

        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                invalidate();
            }
        };

        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(final View parent, final View child) {
                // Hooked on each added child, so a change in any one of them refreshes the whole
                // reflection.
                child.addOnLayoutChangeListener(mOnLayoutChangeListener);
                ViewTreeObserver viewTreeObserver = child.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
                viewTreeObserver.addOnDrawListener(mOnDrawListener);
                viewTreeObserver.addOnScrollChangedListener(mOnScrollChangedListener);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // The child is detached by now, so the listeners leave the tree through this
                // layout, which shares it.
                child.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                ViewTreeObserver viewTreeObserver = parent.getViewTreeObserver();
                viewTreeObserver.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                viewTreeObserver.removeOnDrawListener(mOnDrawListener);
                viewTreeObserver.removeOnScrollChangedListener(mOnScrollChangedListener);
                // Removing a child can raise or lower the lowest bottom, so the mirror line is
                // recomputed.
                treeChanged();
            }
        });

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    void treeChanged() {
        mMaxChildBottom = getMaxChildBottom();
        mFlipMatrix.reset();
        // The gradient runs from the top of the mirror to the bottom of the view. It uses the
        // stored height, so it only fits once onSizeChanged has run.
        mLinearGradient = new LinearGradient(0, mMaxChildBottom + DISTANCE, 0,
                mHeight, 0xaaffffff, 0x00FFFFFF, Shader.TileMode.CLAMP);
        mFlipMatrix.setScale(1, -1);
        // Maps y to 2b + D - y. With b 300 and D 4, row 300 lands at 304 just under the gap, and
        // row 250 lands at 354.
        mFlipMatrix.postTranslate(0, mMaxChildBottom * 2 + DISTANCE);
        mShaderPaint.setShader(null);
        mShaderPaint.setXfermode(mXfermode);
        mShaderPaint.setShader(mLinearGradient);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is skipped, since Bitmap.createBitmap rejects zero width or height.
        if (w != 0 && h != 0) {
            mWidth = w;
            mHeight = h;
            // Each size change allocates a new bitmap matching the view and points mCanvas at it.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
            treeChanged();
        }
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Children are drawn into the bitmap on every pass, so it is cleared first to stop old
        // frames from showing through.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        super.dispatchDraw(mCanvas);
        // Until the first non-zero size there is no bitmap, and nothing reaches the screen.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawBitmap(mBitmap, mFlipMatrix, mBitmapPaint);
            // Covers only the area below the gap, so the straight copy above it is left untouched.
            canvas.drawRect(0, mMaxChildBottom + DISTANCE, mWidth, mHeight, mShaderPaint);
        }
    }

    private int getMaxChildBottom() {
        // An empty layout gives 0, which puts the mirror line at DISTANCE from the top.
        int maxChildBottom = 0;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            int childBottom = getChildAt(i).getBottom();
            if (childBottom > maxChildBottom) {
                maxChildBottom = childBottom;
            }
        }
        return maxChildBottom;
    }

}
