/*
 * A seek bar built from nested frames, where the width of the progress frame relative to the
 * foreground frame shows a position within a total duration. Dragging the thumb resizes the
 * progress frame directly and reports positions through a SeekBar listener, passing null for the
 * seek bar. setProgress from code resizes the frame only while no drag is in progress. activate
 * and deactivate fade the whole view and grow or shrink the thumb point.
 */
package com.belledor.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.belledor.common.R;
import com.belledor.common.base.MediatorLayout;

public class ProgressView extends FrameLayout {

    protected FrameLayout mProgressLayout;
    protected FrameLayout mThumbLayout;
    protected FrameLayout mThumbPointLayout;
    protected FrameLayout mForegroundLayout;

    protected long mTotalDuration;
    protected long mCurrentDuration;

    protected SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    /**
     * True between a thumb press and its release or cancel. While set, programmatic progress
     * leaves the bar width alone.
     */
    protected boolean mDown = false;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected boolean mActivated = true;

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeInternal();
    }

    protected void initializeInternal() {
        LayoutInflater.from(getContext()).inflate(R.layout.mediator_layout_progress, this, true);

        mProgressLayout = (FrameLayout) findViewById(R.id.progress_progress);
        mThumbLayout = (FrameLayout) findViewById(R.id.progress_thumb);
        mThumbPointLayout = (FrameLayout) findViewById(R.id.progress_thumb_point);
        mForegroundLayout = (FrameLayout) findViewById(R.id.progress_foreground);

        mThumbLayout.setOnTouchListener(new View.OnTouchListener() {
            private float mLastX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are taken only when the total is zero or more; otherwise they fall
                // through to other handlers.
                if (mTotalDuration >= 0) {
                    float eventX = event.getX();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (mOnSeekBarChangeListener != null) mOnSeekBarChangeListener.onStartTrackingTouch(null);
                            // Kept from the press only. X is in the thumb's own coordinates, so
                            // each move is measured against that point.
                            mLastX = eventX;
                            activatePoint();
                            mDown = true;
                            break;
                        // A parent that takes the drag over ends it as a lift does.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (mOnSeekBarChangeListener != null) mOnSeekBarChangeListener.onStopTrackingTouch(null);
                            deactivatePoint();
                            mDown = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A finger right of the press point gives a negative dX, which widens
                            // the bar by that many pixels.
                            float dX = mLastX - eventX;
                            mProgressLayout.getLayoutParams().width -= (int) dX;
                            mProgressLayout.requestLayout();
                            // The new width, as requestLayout applies later. Example: a total of
                            // 200000 with the bar at 300 px of 600 gives 100000.
                            int duration = (int) ((float) mTotalDuration * mProgressLayout.getLayoutParams().width / mForegroundLayout.getWidth());
                            // Reported as fromUser true, using the width just set rather than a
                            // laid out size.
                            if (mOnSeekBarChangeListener != null) mOnSeekBarChangeListener.onProgressChanged(null, duration, true);
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void activatePoint() {
        mThumbPointLayout.animate().scaleX(1.6f).scaleY(1.6f).setDuration(150).start();
    }

    private void deactivatePoint() {
        mThumbPointLayout.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }

    public long getMax() {
        return mTotalDuration;
    }

    public void setMax(int max) {
        // The int is widened and stored as the total.
        mTotalDuration = max;
    }

    public void setProgress(float fraction) {
        // Example: a total of 200000 and a fraction of 0.25 give 50000.
        setProgress((int) (mTotalDuration * fraction), false);
    }

    private void setProgress(long duration, boolean fromUser) {
        mCurrentDuration = duration;
        if (!mDown) {
            // Example: 50000 of 200000 on a 600 px foreground gives 150 px.
            mProgressLayout.getLayoutParams().width = (int) ((mCurrentDuration / (float) mTotalDuration) * mForegroundLayout.getWidth());
            mProgressLayout.requestLayout();
        }
        // Reported as not from the user, and only when there is a positive total. The stored
        // position is updated either way.
        if (mOnSeekBarChangeListener != null && mTotalDuration > 0)
            mOnSeekBarChangeListener.onProgressChanged(null, (int) mCurrentDuration, fromUser);
    }

    public long getProgress() {
        return mCurrentDuration;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    public void activate() {
        mActivated = true;
        // The view fades to the active alpha, and the thumb point grows as it does on a press.
        this.animate().alpha(MediatorLayout.ALPHA_ACTIVE).setDuration(MediatorLayout.ANIMATION_DURATION_SHORT).start();
        activatePoint();
    }

    public void deactivate() {
        mActivated = false;
        this.animate().alpha(MediatorLayout.ALPHA_INACTIVE).setDuration(MediatorLayout.ANIMATION_DURATION_SHORT).start();
        deactivatePoint();
    }

}
