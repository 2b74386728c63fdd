/*
 * Keeps one child of a RecyclerView centred on its scroll axis, snaps back to it after each
 * scroll, and styles every child by its distance from the centre. The nested Adapter maps adapter
 * positions to item indexes. In finite mode it adds two padding views at the ends so the first and
 * last items can reach the centre. In infinite mode it wraps a fixed 1000 positions around the
 * items. While drawing, drawChild records the child covering the centre in mCentralView, fires the
 * centre-change listener, and sets alpha, scale and optional Y rotation through each child's
 * ViewHolder, found as the item view's tag. A LinearLayoutManager must be set before the adapter,
 * and scroll requests made before layout are held in fields and replayed from one-shot global
 * layout listeners.
 */
package com.belledor.common.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.belledor.common.util.ViewActivationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CentralRecyclerView extends RecyclerView {
    /**
     * Item indexes are 0-based and stored as SparseArray keys. In finite mode adapter position p
     * shows item p - 1, and positions 0 and count + 1 are padding. In infinite mode p shows item p
     * % count.
     */
    public abstract static class Adapter<IT> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Subclasses' getItemType must not return -1. onCreateViewHolder would build a
         * PaddingHolder for it, and binding that position as an item would fail the cast to
         * ViewHolder.
         */
        private static final int TYPE_PADDING = -1;

        protected CentralRecyclerView mRecyclerView;
        protected LayoutInflater mLayoutInflater;
        protected boolean mInfinite;
        protected SparseArray<IT> mItems;
        /**
         * Number of real items. With the count-only constructor it can exceed the number of
         * entries in mItems.
         */
        protected int mItemsCount;
        /**
         * Copied once at construction, so the layout manager must already have its final
         * orientation.
         */
        protected int mOrientation;

        protected View inflate(@LayoutRes int resourceId, ViewGroup parent) {
            return mLayoutInflater.inflate(resourceId, parent, false);
        }

        public Adapter(CentralRecyclerView recyclerView, IT[] items, boolean infinite) {
            this(recyclerView, Arrays.asList(items), infinite);
        }

        /**
         * Keys are appended in ascending order 0..n-1, which keeps the SparseArray sorted without
         * searching.
         */
        public Adapter(CentralRecyclerView recyclerView, List<IT> items, boolean infinite) {
            mRecyclerView = recyclerView;
            mInfinite = infinite;
            // Reads the list's layout manager, so setLayoutManager must have been called on the
            // list first or this dereference fails.
            mOrientation = mRecyclerView.mLayoutManager.getOrientation();
            mLayoutInflater = LayoutInflater.from(mRecyclerView.getContext());
            mItems = new SparseArray<>();
            mItemsCount = items.size();
            for (int i = 0; i < items.size(); i++) {
                mItems.append(i, items.get(i));
            }
        }

        /**
         * Leaves mItems empty, so getItem and the item passed to bindHolder are null unless a
         * subclass fills mItems itself.
         */
        public Adapter(CentralRecyclerView recyclerView, int itemsCount, boolean infinite) {
            mRecyclerView = recyclerView;
            mInfinite = infinite;
            mOrientation = mRecyclerView.mLayoutManager.getOrientation();
            mLayoutInflater = LayoutInflater.from(mRecyclerView.getContext());
            mItems = new SparseArray<>();
            mItemsCount = itemsCount;
        }

        /**
         * Padding exists only in finite mode. With 3 items the padding positions are 0 and 4.
         */
        private boolean isPositionAsPadding(int position) {
            return (position == 0 || position == mItemsCount + 1) && !mInfinite;
        }

        /**
         * Finite with 3 items: position 1 gives 0 and 3 gives 2. Infinite with 3 items: 500 gives
         * 2. In infinite mode mItemsCount must be positive, since the modulo by zero would throw.
         */
        private int getPosition(int position) {
            return isPositionAsPadding(position) ? -1 :
                    mInfinite ? position % mItemsCount : position - 1;
        }

        @Override
        public final int getItemViewType(int position) {
            return isPositionAsPadding(position) ? TYPE_PADDING :
                    getItemType(getPosition(position));
        }

        public abstract int getItemType(int position);

        /**
         * Padding views are empty Views. Their size along the axis is set only when bound, in
         * bindPadding.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == TYPE_PADDING) {
                View view = new View(mRecyclerView.getContext());
                view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                holder = new PaddingHolder(view);
            } else {
                // Must return this file's ViewHolder type, because onBindViewHolder casts every
                // non-padding holder to it.
                holder = createHolder(parent, viewType);
            }
            return holder;
        }

        public abstract ViewHolder createHolder(ViewGroup parent, int viewType);

        /**
         * Left empty: RecyclerView calls the final three-argument overload below, which does not
         * call this one.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        /**
         * Half the list size minus 2 lets the first and last items reach the centre. For example,
         * with height 800 the padding is 398, so the first item starts at 398. It therefore
         * strictly covers the centre line at 400, which the strict comparisons in findCentralView
         * and drawChild require.
         */
        private void bindPadding(RecyclerView.ViewHolder holder) {
            if (mOrientation == OrientationHelper.VERTICAL) {
                holder.itemView.getLayoutParams().height = mRecyclerView.getHeight() / 2 - 2;
            } else {
                holder.itemView.getLayoutParams().width = mRecyclerView.getWidth() / 2 - 2;
            }
        }

        /**
         * Resets visibility and the axis size to WRAP_CONTENT before bindHolder, so bindHolder can
         * still override them. Afterwards the item is stored in holder.tag, where findCentralItem
         * and getHolders read it.
         */
        protected void bindElement(ViewHolder holder, int position) {
            holder.itemView.setVisibility(VISIBLE);
            if (mOrientation == OrientationHelper.VERTICAL) {
                holder.itemView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            } else {
                holder.itemView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            }
            // Keyed by item index, not adapter position. Yields null for a missing key.
            IT item = mItems.get(position);
            bindHolder(holder, position, item);
            holder.tag = item;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            if (isPositionAsPadding(position)) {
                bindPadding(holder);
            } else {
                bindElement((ViewHolder) holder, getPosition(position));
            }
        }

        public abstract void bindHolder(ViewHolder holder, int position, IT item);

        public boolean isInfinite() {
            return mInfinite;
        }

        /**
         * Takes an item index, not an adapter position.
         */
        public final IT getItem(int position) {
            return mItems.get(position);
        }

        public final static int INFINITE_ITEMS_COUNT = 1000;

        @Override
        public final int getItemCount() {
            // Finite mode adds the two padding positions, so 3 items give 5 positions.
            return mInfinite ? INFINITE_ITEMS_COUNT : mItemsCount + 2;
        }

        public int getRealItemsCount() {
            return mItemsCount;
        }

        /**
         * Relies on the ViewHolder constructor storing the holder as its view's tag. Padding views
         * carry no tag, so a padding view at the centre yields null.
         */
        public ViewHolder findCentralHolder() {
            View view = mRecyclerView.findCentralView();
            if (view != null) {
                Object tag = view.getTag();
                if (tag != null && tag instanceof ViewHolder) {
                    return (ViewHolder) tag;
                }
            }
            return null;
        }

        /**
         * Returns the item stored by bindElement through an unchecked cast to IT.
         */
        public IT findCentralItem() {
            View view = mRecyclerView.findCentralView();
            if (view != null) {
                Object tag = view.getTag();
                if (tag != null && tag instanceof ViewHolder) {
                    return (IT) ((ViewHolder) tag).getTag();
                }
            }
            return null;
        }

        public void removeItem(IT item) {
            // indexOfValue compares by identity; an item that is not present changes nothing.
            // The items after it move down one key, so keys stay the item indexes.
            int index = mItems.indexOfValue(item);
            if (index != -1) {
                int key = mItems.keyAt(index);
                SparseArray<IT> items = new SparseArray<>();
                for (int i = 0; i < mItems.size(); i++) {
                    // Entries are copied in key order, so the new array stays sorted. Removing key
                    // 1 from keys 0..3 gives keys 0, 1 and 2, holding the old values of keys 0, 2
                    // and 3.
                    if (i != index) items.append(mItems.keyAt(i) > key ? mItems.keyAt(i) - 1 : mItems.keyAt(i), mItems.valueAt(i));
                }
                mItems = items;
                mItemsCount--;
                // In finite mode the item with index key sits at adapter position key + 1, after
                // the leading padding.
                notifyItemRemoved(key + 1);
            }
        }
    }

    /**
     * Padding views never get a tag, so drawChild and the central-holder lookups skip them.
     */
    public static class PaddingHolder extends RecyclerView.ViewHolder {
        public PaddingHolder(View view) {
            super(view);
        }
    }

    /**
     * Stores itself as the item view's tag, which is how the list maps child views back to
     * holders. By default the item view itself is the only resizable view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Bitmap bitmap;
        private Paint paint;
        /**
         * Last values applied by setRotation and setScale. animateScale with a duration starts
         * from this stored scale.
         */
        protected float rotation;
        protected float scale;
        private View[] resizableViews;
        /**
         * The item bound by bindElement. getHolders treats a null tag as not bound.
         */
        protected Object tag;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            setResizableViews(itemView);
        }

        public Object getTag() {
            return tag;
        }

        /**
         * Replaces the set of views scaled by setScale and animateScale. Passing no views leaves
         * an empty array, so scaling then changes nothing.
         */
        public void setResizableViews(View ...views) {
            resizableViews = views;
        }

        /**
         * Packs the alpha, scaled to 0..255 and capped at 255, into all four channels of one
         * pixel. For example, 0.5 gives 127 and colour 0x7F7F7F7F. bitmap must be assigned before
         * this is called.
         */
        protected void setAlpha(float alpha) {
            int v = Math.min(255, (int) (alpha * 255));
            int c = v << 24 | (v << 16) | (v << 8) | v;
            bitmap.setPixel(0, 0, c);
        }

        /**
         * drawChild calls this for every item child on each draw, so values set elsewhere are
         * overwritten on the next frame.
         */
        protected void setScale(float scale) {
            this.scale = scale;
            for (View view : resizableViews) {
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }

        /**
         * Rotates the item view around its vertical axis. Positive values come from children left
         * of centre in drawChild.
         */
        protected void setRotation(float rotation) {
            this.rotation = rotation;
            itemView.setRotationY(rotation);
        }

        /**
         * Returns null when there are no resizable views. Each animator starts from that view's
         * current scale. The stored scale field is not updated.
         */
        @Nullable
        public ViewActivationUtil.Builder animateScale(float scale) {
            ViewActivationUtil.Builder animator = null;
            if (resizableViews != null && resizableViews.length > 0) {
                animator = ViewActivationUtil.beginSet();
                for (View view : resizableViews) {
                    animator
                            .with(ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), scale))
                            .with(ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), scale));
                }
            }
            return animator;
        }

        /**
         * Animates from the stored scale field through setScale. A cancelled ValueAnimator still
         * reports end, so endRunnable runs after a cancel as well.
         */
        public void animateScale(float scale, int duration, final Runnable endRunnable) {
            ValueAnimator animator = ValueAnimator.ofFloat(this.scale, scale);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setScale((float) animation.getAnimatedValue());

                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (endRunnable != null) {
                        endRunnable.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    /**
     * current is the child now covering the centre, and prev is the previous one, which is null on
     * the first change. Calls happen during drawing, from drawChild or getChildDrawingOrder.
     */
    public interface OnCenterViewChangedListener {
        void onCenterViewChanged(CentralRecyclerView recyclerView, View current, View prev);
    }

    protected OnCenterViewChangedListener mOnCenterViewChangedListener;
    /**
     * Half the list's width or height along the axis, in child coordinates. It stays 0 until the
     * list has a non-zero size.
     */
    protected int mParentCenter;
    /**
     * Built in onSizeChanged as a vertical gradient over the full height: transparent at both
     * edges, opaque in the middle. It becomes the shader of mAlphaGradientPaint.
     */
    protected LinearGradient mAlphaLinearGradient;
    protected Paint mAlphaGradientPaint;
    protected int mWidth;
    protected int mHeight;
    /**
     * Set only by setLayoutManager, which rejects any other manager type.
     */
    protected LinearLayoutManager mLayoutManager;
    /**
     * The last child seen covering the centre during drawing. It may be stale after scrolling, so
     * findCentralView checks its bounds again before returning it.
     */
    protected View mCentralView;
    protected int mOrientation;

    /**
     * Enables custom drawing order so that getChildDrawingOrder can draw the central child after
     * its tilted neighbours.
     */
    public void setRotateViews(boolean rotateViews) {
        this.mRotateViews = rotateViews;
        setChildrenDrawingOrderEnabled(rotateViews);
    }

    public void setOnCenterViewChangedListener(OnCenterViewChangedListener onCenterViewChangedListener) {
        mOnCenterViewChangedListener = onCenterViewChangedListener;
    }

    public OnCenterViewChangedListener getOnCenterViewChangedListener() {
        return mOnCenterViewChangedListener;
    }

    public interface OnScrollEndListener {
        void onScrollEnd(CentralRecyclerView recyclerView);
    }

    /**
     * Called each time scrolling comes to rest, including after the snap started by restore.
     */
    protected OnScrollEndListener mOnScrollEndListener;

    public void setOnScrollEndListener(OnScrollEndListener onScrollEndListener) {
        mOnScrollEndListener = onScrollEndListener;
    }

    /**
     * Size of the central item along the axis. It sets the window in which the active scale and
     * the rotation flattening apply.
     */
    protected int mItemSize;
    /**
     * Starts true. When false, non-3D items stay at the inactive scale and the vertical alpha is
     * not squared.
     */
    protected boolean mIsActivated;
    protected float mActiveScale = ACTIVE_SCALE;
    protected float mInactiveScale = INACTIVE_SCALE;
    protected float mActiveTextSize;

    protected static final float ACTIVE_SCALE = 1.25f;
    protected static final float INACTIVE_SCALE = 1.0f;
    /**
     * Centres one item size either side of the list centre. For example, with centre 540 and item
     * size 200 they are 340 and 740.
     */
    protected int mPreviousItemCenter, mNextItemCenter;

    /**
     * Read by drawChild, so new values take effect on the next draw.
     */
    public void setItemScale(float activeScale, float inactiveScale) {
        mActiveScale = activeScale;
        mInactiveScale = inactiveScale;
    }

    public float getActiveScale() {
        return mActiveScale;
    }

    public float getInactiveScale() {
        return mInactiveScale;
    }

    public void setActiveTextSize(float textScale) {
        mActiveTextSize = textScale;
    }

    protected boolean mRotateViews = false;
    protected boolean mScale3D = false;

    public CentralRecyclerView(Context context) {
        this(context, null);
    }

    public CentralRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here, so the snapping scroll listener and the gradient paint are
     * always set up.
     */
    public CentralRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeInternal();
    }

    /**
     * Lists only attached children, in child order, whose holders are item holders with a bound
     * item.
     */
    public List<ViewHolder> getHolders() {
        List<ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            RecyclerView.ViewHolder childHolder = getChildViewHolder(view);
            // padding children are plain RecyclerView holders and are skipped
            if (childHolder instanceof ViewHolder && ((ViewHolder) childHolder).getTag() != null) {
                holders.add((ViewHolder) childHolder);
            }
        }
        return holders;
    }

    /**
     * Smooth-scrolls so the central view's midpoint lands on the list centre. For example, with
     * centre 540 and a view spanning 500..700, the midpoint is 600 and it scrolls by 60. Returns
     * false when no child covers the centre.
     */
    public boolean restore() {
        boolean result = true;
        View view = findCentralView();
        if (view != null) {
            if (mOrientation == OrientationHelper.HORIZONTAL) {
                int viewCenter = (view.getLeft() + view.getRight()) / 2;
                int scrollNeeded = viewCenter - mParentCenter;
                smoothScrollBy(scrollNeeded, 0);
            } else if (mOrientation == OrientationHelper.VERTICAL) {
                int viewCenter = (view.getTop() + view.getBottom()) / 2;
                int scrollNeeded = viewCenter - mParentCenter;
                smoothScrollBy(0, scrollNeeded);
            }
        } else {
            result = false;
        }
        return result;
    }

    protected void initializeInternal() {
        addOnScrollListener(new OnScrollListener() {
            // Cleared whenever scrolling starts or settles, and set to restore's result at idle.
            // The snap started by restore settles too, so its own idle fires onScrollEnd and
            // restores again, until the central view is centred and no further scroll starts.
            private boolean mAutoSet = true;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!mAutoSet) {
                    // We're done scrolling
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (mOnScrollEndListener != null) {
                            mOnScrollEndListener.onScrollEnd(CentralRecyclerView.this);
                        }
                        mAutoSet = restore();
                    }
                }

                // Start scrolling
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    mAutoSet = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Running totals since the last setAdapter. scrollToPosition uses them to turn an
                // absolute target into a relative scroll.
                mScrollX += dx;
                mScrollY += dy;
            }
        });

        mIsActivated = true;

        mAlphaGradientPaint = new Paint();
        mAlphaGradientPaint.setAntiAlias(true);
        // DST_IN keeps the existing pixels and scales them by the alpha of what is drawn with this
        // paint.
        mAlphaGradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Any other manager type, including null, throws an Error. Orientation and centre are read
     * from the manager at the moment it is set.
     */
    @Override
    public void setLayoutManager(LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            super.setLayoutManager(layoutManager);
            mLayoutManager = (LinearLayoutManager) layoutManager;
            mOrientation = mLayoutManager.getOrientation();
            // Before the first layout the size is 0, so mParentCenter keeps its value until
            // onSizeChanged runs.
            changeParentCenter();
            if (mLayoutManager.getOrientation() == OrientationHelper.VERTICAL) {
                // In vertical mode a sideways move of more than 50 px between down and up or
                // cancel is turned into a Back key press, down and up, on the hosting Activity.
                // Returning false leaves the event to normal scrolling. If the context is not an
                // Activity the cast fails and the exception is only printed.
                setOnTouchListener(new OnTouchListener() {
                    private float startX;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startX = event.getX();
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (Math.abs(event.getX() - startX) > 50) {
                                try {
                                    KeyEvent backEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                                    ((Activity) getContext()).dispatchKeyEvent(backEvent);
                                    ((Activity) getContext()).dispatchKeyEvent(KeyEvent.changeAction(backEvent, KeyEvent.ACTION_UP));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return false;
                    }
                });
            }
        } else {
            throw new Error("Only linear layout manager is supported");
        }
    }

    /**
     * If no child covers the centre yet, this retries after the next layout. The listener calls
     * back into this method before removing itself, so retries continue on each layout until a
     * central view exists.
     */
    public void refreshItemSize() {
        View view = findCentralView();
        if (view == null) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    refreshItemSize();
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            // 50 is used only if the orientation is neither horizontal nor vertical.
            int size = 50;
            if (mOrientation == OrientationHelper.HORIZONTAL) {
                size = view.getWidth();
            } else if (mOrientation == OrientationHelper.VERTICAL) {
                size = view.getHeight();
            }
            setItemSize(size);
        }
    }

    /**
     * Uses the current mParentCenter. The neighbour centres are not recomputed when the size
     * changes until this is called again.
     */
    public void setItemSize(int itemSize) {
        mItemSize = itemSize;
        mPreviousItemCenter = mParentCenter - itemSize;
        mNextItemCenter = mParentCenter + itemSize;
    }

    /**
     * Whole-list alpha multiplier that drawChild applies to every child.
     */
    float mAlpha = 1.0f;

    /**
     * In 3D mode this animates the view's own alpha. Otherwise it animates mAlpha and invalidates,
     * so drawChild reapplies it each frame. Both take 100 ms.
     */
    void animateAlpha(float alpha) {
        if (mScale3D) {
            animate().alpha(alpha).setDuration(100).start();
        } else {
            ValueAnimator animator = ValueAnimator.ofFloat(mAlpha, alpha);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    mAlpha = (float) valueAnimator.getAnimatedValue();
                    invalidate();
                }
            });
            animator.setDuration(100);
            animator.start();
        }
    }

    /**
     * In 3D mode drawChild computes the scale every frame from position alone, so no holder
     * animation is added.
     */
    private void addHolderAnimation(ViewActivationUtil.Builder animator, float scale) {
        if (!mScale3D) {
            View centralView = findCentralView();
            if (centralView != null) {
                ViewHolder viewHolder = (ViewHolder) centralView.getTag();
                if (viewHolder != null) {
                    animator.with(viewHolder.animateScale(scale));
                }
            }
        }
    }

    /**
     * Sets the flag at once, so drawChild uses the active rules on the next frame. The builder is
     * returned to the caller.
     */
    public ViewActivationUtil.Builder activate() {
        mIsActivated = true;
        ViewActivationUtil.Builder animator = ViewActivationUtil.beginSet().activate(this);
        addHolderAnimation(animator, mActiveScale);
        return animator;
    }

    public ViewActivationUtil.Builder deactivate() {
        mIsActivated = false;
        ViewActivationUtil.Builder animator = ViewActivationUtil.beginSet().deactivate(this);
        addHolderAnimation(animator, mInactiveScale);
        return animator;
    }

    /**
     * A zero size keeps the previous centre rather than setting it to 0.
     */
    private void changeParentCenter() {
        if (mOrientation == OrientationHelper.HORIZONTAL) {
            int width = getWidth();
            if (width > 0) {
                mParentCenter = width / 2;
            }
        } else if (mOrientation == OrientationHelper.VERTICAL) {
            int height = getHeight();
            if (height > 0) {
                mParentCenter = height / 2;
            }
        }
    }

    /**
     * Rebuilds the gradient for the new height and re-centres with restore, because the centre
     * line has moved. mPreviousItemCenter and mNextItemCenter are not updated here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        changeParentCenter();
        mWidth = w;
        mHeight = h;
        mAlphaLinearGradient = new LinearGradient(
                0, 0, 0, h,
                new int[]{0x00ffffff, 0xffffffff, 0x00ffffff}, null,
                Shader.TileMode.CLAMP);
        mAlphaGradientPaint.setShader(mAlphaLinearGradient);
        restore();
    }

    /**
     * Checks the cached central view first, then scans the visible positions. The comparisons are
     * strict, so a child whose edge lies exactly on the centre does not count. Returns null
     * without a layout manager or when no child spans the centre.
     */
    public View findCentralView() {
        View result = null;
        if (mLayoutManager != null) {
            if (mCentralView != null) {
                if (mOrientation == OrientationHelper.HORIZONTAL && mCentralView.getLeft() < mParentCenter && mParentCenter < mCentralView.getRight()
                        || mOrientation == OrientationHelper.VERTICAL && mCentralView.getTop() < mParentCenter && mParentCenter < mCentralView.getBottom()) {
                    result = mCentralView;
                }
            }
            if (result == null) {
                int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    View view = mLayoutManager.findViewByPosition(i);
                    if (view != null) {
                        if (mOrientation == OrientationHelper.HORIZONTAL && view.getLeft() < mParentCenter && mParentCenter < view.getRight()
                                || mOrientation == OrientationHelper.VERTICAL && view.getTop() < mParentCenter && mParentCenter < view.getBottom()) {
                            return view;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Casts the view tag. A padding view at the centre has no tag and gives null.
     */
    public ViewHolder findCentralHolder() {
        View view = findCentralView();
        ViewHolder viewHolder = null;
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        }
        return viewHolder;
    }

    /**
     * Gives the previous centre for the listener, or null when the child is already the recorded
     * centre.
     */
    protected View checkPrevCentralView(View child) {
        View result;
        if (child == mCentralView) {
            result = null;
        } else {
            result = mCentralView;
        }
        return result;
    }

    /**
     * Runs for every child on each frame. Besides computing alpha, scale and rotation, it updates
     * mCentralView and fires the centre-change listener.
     */
    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int x = mParentCenter;
        int left = child.getLeft();
        int right = child.getRight();
        int top = child.getTop();
        int bottom = child.getBottom();
        float alpha = 1.0f;
        if (mOrientation == OrientationHelper.HORIZONTAL) {
            float ALPHA_BORDER = 0.1f;
            float ALPHA_CENTRAL_VIEW_SIBLING = 0.5f;
            float ALPHA_CENTRAL_VIEW = 1.0f;
            if (left < mParentCenter && mParentCenter < right) {
                if (mCentralView != child && mOnCenterViewChangedListener != null) {
                    mOnCenterViewChangedListener.onCenterViewChanged(this, child, checkPrevCentralView(child));
                }
                mCentralView = child;
            }

            // Horizontal alpha falls from 1 to 0.5 within one child width of the centre, then
            // towards 0.1 at the list edge. With centre 540 and width 200, a child centred at 640
            // has diff 100 and alpha 0.75. At diff 300 the alpha is 0.5 - 100 * 0.4 / 340, about
            // 0.38.
            x = (left + right) / 2;
            int childWidth = right - left;
            int diff = Math.abs(x - mParentCenter);
            if (diff < childWidth) {
                alpha = ALPHA_CENTRAL_VIEW - (diff * (ALPHA_CENTRAL_VIEW - ALPHA_CENTRAL_VIEW_SIBLING)) / childWidth;
            } else {
                alpha = ALPHA_CENTRAL_VIEW_SIBLING - ((diff - childWidth) * (ALPHA_CENTRAL_VIEW_SIBLING - ALPHA_BORDER)) / (mParentCenter - childWidth);
            }
        } else if (mOrientation == OrientationHelper.VERTICAL) {
            if (top < mParentCenter && mParentCenter < bottom) {
                if (mCentralView != child && mOnCenterViewChangedListener != null) {
                    mOnCenterViewChangedListener.onCenterViewChanged(this, child, checkPrevCentralView(child));
                }
                mCentralView = child;
            }
            x = (top + bottom) / 2;
            // Vertical alpha falls linearly from 1 at the centre to 0 at the edge. With height 800
            // a child centred at 600 gets 0.5, or 0.25 once squared while activated.
            alpha = 1.0f - (float) Math.abs(mParentCenter - x) / mParentCenter;
            if (mIsActivated) {
                alpha *= alpha;
            }
        }
        float scale;
        if (mScale3D) {
            // Uses mWidth even in vertical mode. With width 1080 and centre 540, a child at the
            // centre gets a factor of about 1 and so about mActiveScale. At distance 540 the
            // factor is about 0.0009, so about mInactiveScale.
            int distanceSquared = (mParentCenter - x) * (mParentCenter - x);
            scale = ((float) Math.exp(-distanceSquared / (10f * mWidth)) + (1 - Math.abs(mParentCenter - x)) / (float) mParentCenter + 1) / 2;
            scale = mInactiveScale + (mActiveScale - mInactiveScale) * scale * scale;
        } else {
            scale = mInactiveScale;
            if (mIsActivated && mPreviousItemCenter < x && x < mNextItemCenter) {
                // Linear inside the neighbour window. With centre 540, item size 200 and scales
                // 1.25/1.0, a child centred at 590 gets 1.0 + 0.25 * 150 / 200 = 1.1875.
                scale += (mActiveScale - mInactiveScale) * (mItemSize - Math.abs(mParentCenter - x)) / mItemSize;
            }
        }
        // side items are tilted, flattening towards the center
        float rotation = 30.0f;
        // Children at or right of the centre tilt the other way.
        if (x >= mParentCenter) {
            rotation = -rotation;
        }
        if (mRotateViews && (mPreviousItemCenter < x && x < mNextItemCenter)) {
            // Inside the window the tilt shrinks to distance / item size of 30 degrees. For
            // example, a distance of 50 with item size 200 gives 7.5. Outside the window the full
            // 30 degrees applies.
            rotation *= 1 - (float) (mItemSize - Math.abs(mParentCenter - x)) / mItemSize;
        }
        child.setAlpha(mAlpha * alpha);
        // Padding views have no tag and are drawn without scale or rotation.
        ViewHolder holder = (ViewHolder) child.getTag();
        if (holder != null) {
            holder.setScale(scale);
            if (mRotateViews) {
                holder.setRotation(rotation);
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Index of the central child once it has been reached in the current drawing pass, or -1
     * before that.
     */
    private int mReverseOrderIndex = -1;
    /**
     * Reset to false at step 0 of each pass and set at the last step before any central child is
     * found.
     */
    private boolean mStartWithRight = false;

    /**
     * Steps through a drawing pass with state kept between calls, so that the central child is
     * drawn last. Only left and right are compared, so the reordering follows the horizontal axis.
     * With 5 children and child 2 central, the order is 0, 1, 4, 3, 2. When no child covers the
     * centre, children draw in their own order.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        View child = getChildAt(i);
        int left = child.getLeft();
        int right = child.getRight();
        int result;
        if (mReverseOrderIndex == -1) {
            if (i == 0) {
                mStartWithRight = false;
            } else if (i == childCount - 1) {
                mStartWithRight = true;
            }
            if (left < mParentCenter && mParentCenter < right) {
                if (mCentralView != child && mOnCenterViewChangedListener != null) {
                    mOnCenterViewChangedListener.onCenterViewChanged(this, child, checkPrevCentralView(child));
                }
                mCentralView = child;
                // The last child, reached last, is drawn on top in its own place, with nothing to
                // reorder after it.
                mReverseOrderIndex = i < childCount - 1 ? i : -1;
                result = mStartWithRight && i < childCount - 1 ? 0 : childCount - 1;
            } else {
                result = i;
            }
        } else {
            if (i == childCount - 1 && !mStartWithRight || i == 0 && mStartWithRight) {
                result = mReverseOrderIndex;
                mReverseOrderIndex = -1;
            } else {
                // Continues from the far end back towards the central child. If the computed index
                // falls below 0, the step draws its own index.
                result = mStartWithRight ? mReverseOrderIndex - i : childCount - 1 - (i - mReverseOrderIndex);
                if (result < 0) {
                    result = i;
                }
            }
        }
        return result;
    }

    /**
     * Item index waiting for a layout pass, or -1 when none is pending.
     */
    private int mScrollPositionOnNextInvalidate = -1;

    /**
     * Clears the centre cache, scroll totals, pending scrolls and drawing-order state that
     * belonged to the old adapter. After the first layout it re-centres and replays any scroll
     * queued in the meantime.
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (mLayoutManager == null) {
            throw new IllegalArgumentException("Trying to set adapter to CentralRecyclerView without LayoutManager");
        }
        mCentralView = null;
        mScrollY = mScrollX = 0;
        // Integer.MIN_VALUE marks that no deferred scroll is pending.
        mScrollOnNextInvalidate = Integer.MIN_VALUE;
        mScrollPositionOnNextInvalidate = -1;
        mReverseOrderIndex = -1;
        mStartWithRight = false;
        if (adapter == null) {
            super.setAdapter(null);
        } else if (adapter instanceof Adapter) {
            super.setAdapter(adapter);
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    restore();
                    if (mScrollOnNextInvalidate > Integer.MIN_VALUE) {
                        scrollImmediate(mScrollOnNextInvalidate);
                        mScrollOnNextInvalidate = Integer.MIN_VALUE;
                        refreshItemSize();
                    }
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            refreshItemSize();
        } else {
            // Only this file's Adapter type or null is accepted, which lets getAdapter cast
            // without checking.
            throw new IllegalArgumentException("CentralRecyclerView can works only with CentralRecyclerViewAdapter");
        }
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /**
     * Totals kept by the scroll listener in initializeInternal.
     */
    int mScrollX, mScrollY;

    /**
     * Assumes every item has the central view's size. The target offset is (offset + position)
     * times that size, minus the scroll so far. Negative positions are ignored. If sizes are not
     * yet known, the position is stored and retried after the next layout. A successful jump
     * stores -1 instead.
     */
    @Override
    public void scrollToPosition(int position) {
        if (position >= 0) {
            View view = findCentralView();
            if (view != null) {
                int w = view.getWidth();
                int h = view.getHeight();
                if (w > 0 && h > 0) {
                    Adapter adapter = getAdapter();
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    if (adapter != null && layoutManager != null) {
                        int offset = 0;
                        if (adapter.isInfinite()) {
                            // Infinite mode lands in a middle copy of the items: a multiple of the
                            // item count near half the positions, less the items visible before
                            // the centre, along the list's axis. Example with 1000 positions, 3
                            // items, width 1080 and item width 200: 498 - 2 = 496.
                            offset = (adapter.getItemCount() / 2) / adapter.getRealItemsCount() * adapter.getRealItemsCount()
                                    - (mOrientation == OrientationHelper.VERTICAL ? getHeight() / h : getWidth() / w) / 2;
                        }
                        if (mOrientation == OrientationHelper.VERTICAL) {
                            // For example, with height 100, position 3 and mScrollY 120, this
                            // scrolls by 180.
                            scrollBy(0, (offset + position) * h - mScrollY);
                        } else if (mOrientation == OrientationHelper.HORIZONTAL) {
                            scrollBy((offset + position) * w - mScrollX, 0);
                        }
                        // Smoothly corrects any leftover offset so the item ends exactly on the
                        // centre.
                        restore();
                        position = -1;
                    }
                }
            }
            mScrollPositionOnNextInvalidate = position;
            if (position >= 0) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        refreshItemSize();
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Reads the stored field rather than the parameter, so a later call
                        // replaces the target before this layout runs.
                        scrollToPosition(mScrollPositionOnNextInvalidate);
                    }
                });
            }
        }
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    /**
     * Moves one central-item size. The scroll listener then snaps the result to the centre.
     */
    public void next() {
        scroll(1);
    }

    public void prev() {
        scroll(-1);
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
    }

    /**
     * With no central view, only the step count is stored. It is replayed without animation by a
     * layout listener that setAdapter or scrollImmediate registers, if one is pending.
     */
    public void scroll(int diffIndex) {
        View view = findCentralView();
        if (view != null) {
            if (mOrientation == OrientationHelper.VERTICAL) {
                smoothScrollBy(0, view.getHeight() * diffIndex);
            } else if (mOrientation == OrientationHelper.HORIZONTAL) {
                smoothScrollBy(view.getWidth() * diffIndex, 0);
            }
        } else {
            mScrollOnNextInvalidate = diffIndex;
        }
    }

    /**
     * Jumps without animation. If there is no central view, or a horizontal one has zero width,
     * the step count is stored and replayed after the next layout.
     */
    public void scrollImmediate(int diffIndex) {
        View view = findCentralView();
        if (view != null) {
            if (mOrientation == OrientationHelper.VERTICAL) {
                scrollBy(0, view.getHeight() * diffIndex);
            } else if (mOrientation == OrientationHelper.HORIZONTAL) {
                int width = view.getWidth();
                if (width > 0) {
                    scrollBy(view.getWidth() * diffIndex, 0);
                } else {
                    mScrollOnNextInvalidate = diffIndex;
                    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            restore();
                            // The value is cleared after replay, so other pending listeners only
                            // call restore.
                            if (mScrollOnNextInvalidate > Integer.MIN_VALUE) {
                                scrollImmediate(mScrollOnNextInvalidate);
                                mScrollOnNextInvalidate = Integer.MIN_VALUE;
                                refreshItemSize();
                            }
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        } else {
            mScrollOnNextInvalidate = diffIndex;
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    restore();
                    if (mScrollOnNextInvalidate > Integer.MIN_VALUE) {
                        scrollImmediate(mScrollOnNextInvalidate);
                        mScrollOnNextInvalidate = Integer.MIN_VALUE;
                        refreshItemSize();
                    }
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Step count waiting for layout, with Integer.MIN_VALUE meaning none.
     */
    int mScrollOnNextInvalidate = Integer.MIN_VALUE;
    private int mScrollXOnNextInvalidate = 0;
    private int mScrollYOnNextInvalidate = 0;

    /**
     * Switches drawChild to the distance-based scale for all children, makes animateAlpha use the
     * view alpha, and turns off holder scale animations in activate and deactivate.
     */
    public void setScale3D(boolean scale3D) {
        mScale3D = scale3D;
    }
}
