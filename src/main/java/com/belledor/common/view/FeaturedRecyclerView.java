/*
 * Lays children out in one horizontal row and draws them as a carousel. Each child is turned about
 * its Y axis and scaled by its distance from mParentCenter. The drawing order is rewritten so the
 * child spanning that center is drawn last, on top of its neighbours. getChildDrawingOrder records
 * that child in mCentralView and notifies the listener when it changes, carrying
 * mReverseOrderIndex and mStartWithRight from one call to the next within a pass. dispatchDraw
 * clears mReverseOrderIndex once the pass ends.
 */
package com.belledor.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class FeaturedRecyclerView extends CentralRecyclerView {

    private float mScale = 1.1f;
    private float mCenterScaleDiff = 0.6f;
    /**
     * Index of the centered child while the order is being remapped; -1 means slots are still
     * returned unchanged.
     */
    private int mReverseOrderIndex = -1;
    /**
     * Set false when slot 0 is seen and true when the last slot is seen before the centered child;
     * it picks which remapping formula is used.
     */
    private boolean mStartWithRight = false;

    public FeaturedRecyclerView(Context context) {
        this(context, null);
    }

    public FeaturedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeaturedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout manager is fixed to horizontal here, and the custom drawing order below only
        // takes effect once it is enabled.
        super.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        View child = getChildAt(i);
        int left = child.getLeft();
        int right = child.getRight();
        if (mReverseOrderIndex == -1) {
            if (i == 0) {
                mStartWithRight = false;
            } else if (i == childCount - 1) {
                mStartWithRight = true;
            }
            if (left < mParentCenter && mParentCenter < right) { // positive order
                if (mCentralView != child && mOnCenterViewChangedListener != null) {
                    mOnCenterViewChangedListener.onCenterViewChanged(this, child, checkPrevCentralView(child));
                }
                mCentralView = child;
                // The last child, reached last, is drawn on top in its own place, with nothing to
                // reorder after it.
                mReverseOrderIndex = i < childCount - 1 ? i : -1;
                // From the centered child on, its slot draws the last child instead, or the first
                // one when mStartWithRight is set.
                i = mStartWithRight && i < childCount - 1 ? 0 : childCount - 1;
            }
        } else { // reverse order
            int order;
            if ((i == childCount - 1 && !mStartWithRight) || (i == 0 && mStartWithRight)) { // end of reverse order
                // The final slot draws the centered child itself, so it ends up on top, and the
                // remap ends.
                order = mReverseOrderIndex;
                mReverseOrderIndex = -1;
            } else {
                if (mStartWithRight) {
                    order = mReverseOrderIndex - i;
                } else {
                    // Example with 5 children centered at 2: slot 2 gives 4, slot 3 gives 5 - 1 -
                    // (3 - 2) = 3, slot 4 gives 2, so the order is 0, 1, 4, 3, 2.
                    order = childCount - 1 - (i - mReverseOrderIndex);
                }
            }
            // A negative result leaves the slot at its own index.
            if (order >= 0) {
                i = order;
            }
        }
        return i;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int center = (child.getLeft() + child.getRight()) / 2;
        int delta = mParentCenter - center;
        // Bell curve in delta plus a linear term. At delta 0 with mParentCenter 500 it is 1 +
        // 1/500 + 1, so value is about 1. Near delta = mParentCenter it falls towards 0.
        float distributionValue = (float) Math.exp(-delta * delta / (mWidth * 10.0f)) + (1 - Math.abs(delta)) / (float) mParentCenter + 1;
        float value = distributionValue / 2;
        float rotationY = getRotationY(center, value);
        float scale = getScale(center, value);
        child.setRotationY(rotationY);
        child.setScaleX(scale);
        child.setScaleY(scale);
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);

        // Clears the remap state so the next pass starts from plain order even if this one ended
        // mid-remap.
        mReverseOrderIndex = -1;
    }

    private float getRotationY(int center, float value) {
        float rotationY;
        if (center == mParentCenter) {
            rotationY = 0;
        } else {
            rotationY = (1 - value) * 45;
            if (center > mParentCenter) {
                // Children right of center turn the other way. At value 0 the turn is 45 degrees,
                // and near value 1 it is nearly none.
                rotationY = -rotationY;
            }
        }
        return rotationY;
    }

    private float getScale(int center, float value) {
        // Grows from mScale at the edges towards 1.1 + 0.6 = 1.7 at the center. Cubing value makes
        // the growth steep near the middle.
        return mScale + mCenterScaleDiff * value * value * value;
    }
}
