/*
 * Shows a blocking overlay with optional text and five dots that grow and shrink in a staggered
 * loop. The overlay fades in and out over ANIMATION_DURATION_LONG. The static show and hide look
 * the overlay up by LAYOUT_ID, and show adds it to the activity's content view when it is absent.
 * hide only sets mNeedToStop; the loop checks that flag when the last dot's cycle ends, then fades
 * out and runs mHideRunnable. hideAndRemove swaps that runnable so the fade ends by removing the
 * view rather than only hiding it.
 */
package com.belledor.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledor.common.R;
import com.belledor.common.base.MediatorActivity;
import com.belledor.common.base.MediatorLayout;

public class LoadingView extends MediatorLayout {

    public static final int LAYOUT_ID = R.id.mediator_loading_layout;

    public static final int DOTS_COUNT = 5;

    protected TextView mTextView;

    protected LinearLayout mDotsContainer;

    protected FrameLayout[] mDots;

    protected Runnable mHideRunnable;

    protected Runnable mRunAnimationRunnable;

    /**
     * Read only when the last dot finishes a cycle, so a hide waits for the current cycle to end.
     */
    protected boolean mNeedToStop;

    /**
     * Reuses the overlay found by LAYOUT_ID, or else adds a new one filling the content view.
     * bringToFront keeps it above views added later.
     */
    public static void show(MediatorActivity activity) {
        LoadingView loadingView = (LoadingView) activity.findViewById(LAYOUT_ID);
        if (loadingView == null) {
            loadingView = new LoadingView(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(loadingView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        loadingView.bringToFront();
        loadingView.show();
    }

    public static void hide(MediatorActivity activity) {
        LoadingView loadingView = (LoadingView) activity.findViewById(LAYOUT_ID);
        if (loadingView != null) {
            loadingView.hideAndRemove();
        }
    }

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean isFullScreen() {
        // True for the view carrying LAYOUT_ID, which initialize gives any instance without
        // another id.
        return getId() == LAYOUT_ID;
    }

    @Override
    protected void initialize() {
        super.initialize();

        mLayoutInflater.inflate(R.layout.mediator_layout_loading, this, true);

        mTextView = (TextView) findViewById(R.id.loading_text_view);
        mDotsContainer = (LinearLayout) findViewById(R.id.loading_dots_container);
        // The inflated child carries the same id, so it is cleared here. Otherwise the activity
        // lookup by LAYOUT_ID could return that child instead of this view.
        findViewById(R.id.mediator_loading_layout).setId(View.NO_ID);

        if (getId() == View.NO_ID) {
            setId(LAYOUT_ID);
        }

        mDots = new FrameLayout[DOTS_COUNT];
        for (int i = 0; i < DOTS_COUNT; i++) {
            // Each inflate appends one dot, so child i is the one just added. This relies on the
            // container starting with no children.
            mLayoutInflater.inflate(R.layout.mediator_layout_loading_dot, mDotsContainer, true);
            mDots[i] = (FrameLayout) mDotsContainer.getChildAt(i).findViewById(R.id.loading_dot);
        }

        // Runs after the last dot shrinks. It either starts the next cycle or begins the fade out.
        mRunAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                if (mNeedToStop) {
                    hideInternal();
                } else {
                    runAnimation();
                }
            }
        };

        ((FrameLayout.LayoutParams) getChildAt(0).getLayoutParams()).gravity = Gravity.CENTER;

        if (isFullScreen()) {
            // Only the full screen overlay dims what lies beneath it.
            setBackgroundColor(0xcc000000);
        }

        setVisibility(GONE);
        setAlpha(0);
        // Starts gone and transparent. Being clickable, it takes the touches meant for the views
        // below while shown.
        setClickable(true);

        mHideRunnable = new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        };
    }

    public void show() {
        mTextView.setText(null);
        showInternal();
    }

    public void show(String text) {
        mTextView.setText(text);
        showInternal();
    }

    public void hide() {
        mNeedToStop = true;
    }

    /**
     * Must run only after the fade ends; it detaches the view, so the next static show creates a
     * fresh one.
     */
    protected void onHidden() {
        setVisibility(GONE);
        ((ViewGroup) getParent()).removeView(this);
    }

    protected void hideAndRemove() {
        // Replaces the plain hide so the fade out ends in onHidden.
        mHideRunnable = new Runnable() {
            @Override
            public void run() {
                onHidden();
            }
        };
        hide();
    }

    protected void showInternal() {
        if (isFullScreen()) {
            registerAsKeyListener();
        }
        setVisibility(VISIBLE);
        refreshDrawableState();

        // The fade in runs alongside the dot loop.
        animate().alpha(1).setDuration(ANIMATION_DURATION_LONG).start();

        runAnimation();
        // Cleared after the loop starts, so a pending hide is cancelled if no cycle has ended yet.
        mNeedToStop = false;
    }

    protected void hideInternal() {
        unregisterAsKeyListener();
        // mHideRunnable is read when this call runs, so a hideAndRemove made before the cycle ends
        // still leads to removal.
        animate().alpha(0).setDuration(ANIMATION_DURATION_LONG).withEndAction(mHideRunnable).start();
    }

    protected void runAnimation() {
        for (int i = 0; i < DOTS_COUNT; i++) {

            final FrameLayout dot = mDots[i];
            dot.setScaleX(0);
            dot.setScaleY(0);

            // Only the last dot carries the loop runnable. It ends 4 × 150 + 250 + 400 + 250 =
            // 1500 ms after runAnimation, which then restarts all the dots.
            final Runnable runnable = i == DOTS_COUNT - 1 ? mRunAnimationRunnable : null;

            dot.animate()
                    .scaleX(1).scaleY(1)
                    .setStartDelay(i * 150)
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            dot.animate()
                                    .scaleX(0).scaleY(0)
                                    .setStartDelay(400)
                                    .setDuration(250)
                                    .withEndAction(runnable)
                                    .start();
                        }
                    });
        }
    }
}
