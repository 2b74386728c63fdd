/*
 * Base FrameLayout for screens. The constructor takes its activity from
 * MediatorActivity.mCurrentActivity, so that must be set before any layout is built. It copies the
 * control mode, calls the initialize hook and takes focus. While attached, the layout is
 * registered with the activity and listens to global layout passes, which gives subclasses a
 * one-time onGlobalLayoutFirstTime and an onGlobalLayout on every pass. Key events are routed to
 * onKeyDown and onKeyUp. Tasks started through executeAsync are kept so that cancelAsyncs can stop
 * those still running.
 */
package com.belledor.common.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.belledor.common.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base layout for control all controllers
 */
public abstract class MediatorLayout extends FrameLayout {
    public static final int CONTROL_MODE_TOUCHSCREEN = 1;
    public static final int CONTROL_MODE_KEYBOARD = 2;

    public static final float ALPHA_ACTIVE = 1f;
    public static final float ALPHA_INACTIVE = 0.3f;

    public static final int ANIMATION_DURATION_SHORT = 100;
    public static final int ANIMATION_DURATION_LONG = 300;

    /**
     * Точка входа на текущий экран
     */
    protected MediatorActivity mActivity;
    protected Resources mResources;
    protected LayoutInflater mLayoutInflater;
    /**
     * Starts as the activity's mode and is then changed only by switchToKeyboard or
     * switchToTouchscreen.
     */
    protected int mControlMode;
    protected boolean mOnGlobalLayout;
    List<MediatorAsync> mAsyncs = new ArrayList<>();

    /**
     * Fires on every layout pass while this layout is attached, from attach to detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            onGlobalLayoutInternal();
        }
    };

    public MediatorLayout(Context context) {
        this(context, null);
    }

    public MediatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read once here, so the layout keeps this activity even if the current one changes later.
        mActivity = MediatorActivity.mCurrentActivity;

        mResources = this.getResources();
        mLayoutInflater = LayoutInflater.from(mActivity);

        mControlMode = mActivity.getControlMode();

        // Called from the base constructor, so a subclass override runs before that subclass's own
        // field initializers; only the fields set above are ready.
        initialize();

        // получаем фокус
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Taking focus lets key events reach dispatchKeyEvent without a touch.
        this.requestFocus();
    }

    protected void initialize() {

    }

    public boolean isControlledByTouchscreen() {
        return mActivity.isControlledByTouchscreen();
    }

    public boolean isControlledByKeyboard() {
        return mActivity.isControlledByKeyboard();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        MediatorActivity.attachLayout(this);
        // Registration and the listener are paired with onDetachedFromWindow, so a detached layout
        // gets no layout callbacks and is dropped from the activity.
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        MediatorActivity.detachLayout(this);
        getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    private void onGlobalLayoutInternal() {
        // The flag is never reset, so the first-time hook runs once per instance, even if the
        // layout is detached and attached again. On that pass it runs before onGlobalLayout.
        if (!mOnGlobalLayout) {
            onGlobalLayoutFirstTime();
            mOnGlobalLayout = true;
        }

        onGlobalLayout();
    }

    protected void onGlobalLayout() {

    }

    protected void onGlobalLayoutFirstTime() {

    }

    @CallSuper
    protected void switchToKeyboard() {
        // The mode is stored before refreshControlState runs, so overrides of that hook see the
        // new mode.
        mControlMode = CONTROL_MODE_KEYBOARD;

        refreshControlState();
    }

    @CallSuper
    protected void switchToTouchscreen() {
        mControlMode = CONTROL_MODE_TOUCHSCREEN;

        refreshControlState();
    }

    protected void refreshControlState() {

    }

    /**
     * Register current layout as key listener
     */
    public void registerAsKeyListener() {
        mActivity.addKeyListener(this);
        // Focus is requested again so key events go to this layout once it is a listener.
        this.requestFocus();
    }

    public void unregisterAsKeyListener() {
        mActivity.removeKeyListener(this);
        this.clearFocus();
    }

    protected String getString(@StringRes int rId) {
        return mResources.getString(rId);
    }

    protected int getDimensionPixelSize(@DimenRes int rId) {
        return mResources.getDimensionPixelSize(rId);
    }

    protected int getColor(@ColorRes int rId) {

        return mResources.getColor(rId);
    }

    /**
     * Simple dispatchKey event
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        boolean result;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                result = onKeyDown(keyCode, event);
                break;

            case KeyEvent.ACTION_UP:
                // A key-up that is not being tracked has no break and falls through to default, so
                // the normal view dispatch handles it.
                if (event.isTracking()) {
                    result = onKeyUp(keyCode, event);
                    break;
                }

            default:
                result = super.dispatchKeyEvent(event);
                break;
        }

        return result;
    }

    public void showLoading() {
        LoadingView.show(mActivity);
    }

    public void hideLoading() {
        LoadingView.hide(mActivity);
    }

    public <Result> void executeAsync(MediatorAsync<Result> async) {
        mAsyncs.add(async);
        async.execute();
    }

    public void cancelAsyncs() {
        for (MediatorAsync async : mAsyncs) {
            // Only tasks already RUNNING are cancelled; PENDING or finished ones are left alone. A
            // cancelled AsyncTask calls onCancelled instead of onPostExecute, so its callback is
            // not invoked.
            if (async != null && async.getStatus() == AsyncTask.Status.RUNNING) {
                async.cancel(true);
            }
        }
    }
}
