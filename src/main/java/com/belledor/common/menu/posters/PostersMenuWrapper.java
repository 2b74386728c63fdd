/*
 * Drives a horizontal poster carousel whose centred item is scaled up with 3D scaling and
 * rotation, paired with a TextSwitcher that shows that item's title. One family of wrap overloads
 * builds a PostersMenuAdapter that pulls items through an ItemsLoader and reports loading through
 * an OnLoadListener. The other family wraps a ready list in a PostersMenuListAdapter. Each wrap
 * replaces the adapter and resets mLastPosition to -1. When the centred holder changes, onChange
 * calls switchTitle, which compares the new position with the last one to choose the title's slide
 * direction. activate and deactivate extend the base animation builder to scale the title with the
 * menu.
 */
package com.belledor.common.menu.posters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuWrapper;
import com.belledor.common.util.ViewActivationUtil;
import com.belledor.common.view.CentralRecyclerView;

import java.util.List;

public class PostersMenuWrapper extends BaseMenuWrapper<PostersMenuHolder, PostersMenuItem> {

    /**
     * The centred poster is drawn at 1.5 times size and the others at normal size; the title runs
     * at full size when active and 0.6 when inactive.
     */
    protected static final float SCALE_INACTIVE = 1f;
    protected static final float SCALE_ACTIVE = 1.5f;
    protected static final float TEXT_SCALE_INACTIVE = 0.6f;
    protected static final float TEXT_SCALE_ACTIVE = 1f;

    private int mLayoutResourceId;
    private TextSwitcher mTextSwitcher;
    private Animation mInAnimationGreater;
    private Animation mOutAnimationGreater;
    private Animation mInAnimationLesser;
    private Animation mOutAnimationLesser;
    private Animation mInAnimationEquals;
    private Animation mOutAnimationEquals;
    /**
     * Position of the last title shown; -1 means none since the last wrap, which makes the next
     * title fade instead of slide.
     */
    private int mLastPosition;

    public PostersMenuWrapper(@NonNull CentralRecyclerView centralRecyclerView, @NonNull TextSwitcher textSwitcher, @LayoutRes int layoutId) {
        super(centralRecyclerView, LinearLayoutManager.HORIZONTAL);
        mTextSwitcher = textSwitcher;

        mLayoutResourceId = layoutId;

        mRecyclerView.setItemScale(SCALE_ACTIVE, SCALE_INACTIVE);
        mRecyclerView.setScale3D(true);
        mRecyclerView.setRotateViews(true);

        Context context = centralRecyclerView.getContext();

        // With fromLeft true, lesser animations bring the new title in from the left and push the
        // old one out to the right; greater ones do the opposite.
        mInAnimationLesser = AnimationUtils.makeInAnimation(context, true);
        mInAnimationGreater = AnimationUtils.makeInAnimation(context, false);

        mOutAnimationGreater = AnimationUtils.makeOutAnimation(context, false);
        mOutAnimationLesser = AnimationUtils.makeOutAnimation(context, true);

        mOutAnimationEquals = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        mInAnimationEquals = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    }

    public PostersMenuWrapper(@NonNull View parentView, @IdRes int centralRecyclerViewId, @IdRes int textSwitcherId, @LayoutRes int layoutId) {
        this((CentralRecyclerView) parentView.findViewById(centralRecyclerViewId), (TextSwitcher) parentView.findViewById(textSwitcherId), layoutId);
    }

    public void wrap(int totalItemCount, ItemsLoader itemsLoader, OnLoadListener onLoadListener) {
        wrap(totalItemCount, itemsLoader, onLoadListener, false);
    }

    public void wrap(int totalItemCount, ItemsLoader itemsLoader, OnLoadListener onLoadListener, boolean isLooped) {
        // Items come from itemsLoader rather than a list, so totalItemCount gives the menu its
        // size before any item is loaded.
        mAdapter = new PostersMenuAdapter(this, mRecyclerView, totalItemCount, isLooped, mLayoutResourceId, itemsLoader, onLoadListener);
        mRecyclerView.setAdapter(mAdapter);
        mLastPosition = -1;
    }

    public void wrap(List<PostersMenuItem> items) {
        wrap(items, false);
    }

    public void wrap(List<PostersMenuItem> items, boolean isLooped) {
        wrap(items, isLooped, mLayoutResourceId);
    }

    public void wrap(List<PostersMenuItem> items, boolean isLooped, int layoutId) {
        mAdapter = new PostersMenuListAdapter(getCentralRecyclerViev(), isLooped, items, layoutId);
        mRecyclerView.setAdapter(mAdapter);
        mLastPosition = -1;
        // Only a looped list is scrolled back to position 0 once the adapter is set.
        if (isLooped)
            mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onChange(PostersMenuHolder newHolder) {
        super.onChange(newHolder);
        switchTitle(newHolder);

    }

    /**
     * Example: last position 3, new position 5 uses the greater pair, so the title slides in from
     * the right; new position 2 uses the lesser pair; a new position equal to 3, or a last
     * position of -1, fades instead.
     */
    public void switchTitle(PostersMenuHolder newHolder) {
        String text = "";
        if (newHolder != null) {
            int position = newHolder.getAdapterPosition();
            if (mLastPosition == -1 || mLastPosition == position) {
                mTextSwitcher.setInAnimation(mInAnimationEquals);
                mTextSwitcher.setOutAnimation(mOutAnimationEquals);
            } else {
                if (position > mLastPosition) {
                    mTextSwitcher.setInAnimation(mInAnimationGreater);
                    mTextSwitcher.setOutAnimation(mOutAnimationGreater);
                } else {
                    mTextSwitcher.setInAnimation(mInAnimationLesser);
                    mTextSwitcher.setOutAnimation(mOutAnimationLesser);
                }
            }
            // A holder without an item still updates mLastPosition but shows an empty title.
            if (newHolder.item != null)
                text = ((PostersMenuItem) newHolder.item).getText();
            mLastPosition = position;
        } else {
            mTextSwitcher.setInAnimation(mInAnimationEquals);
            mTextSwitcher.setOutAnimation(mOutAnimationEquals);
        }
        mTextSwitcher.setText(text);
    }

    @Override
    public ViewActivationUtil.Builder activate() {
        // Adds the text switcher to the base builder and scales it to full size along with the
        // menu.
        return super.activate()
                .activate(mTextSwitcher)
                .with(ObjectAnimator.ofFloat(mTextSwitcher, "scaleX", TEXT_SCALE_ACTIVE))
                .with(ObjectAnimator.ofFloat(mTextSwitcher, "scaleY", TEXT_SCALE_ACTIVE));
    }

    @Override
    public ViewActivationUtil.Builder deactivate() {
        return super.deactivate()
                .deactivate(mTextSwitcher)
                .with(ObjectAnimator.ofFloat(mTextSwitcher, "scaleX", TEXT_SCALE_INACTIVE))
                .with(ObjectAnimator.ofFloat(mTextSwitcher, "scaleY", TEXT_SCALE_INACTIVE));
    }

    public interface OnLoadListener {
        void onItemsLoadingStart();
        void onItemsLoadingDone();
    }

    public interface ItemsLoader {
        /**
         * Fetches limit items starting at offset and may throw.
         */
        PostersMenuItem[] loadItemsAsync(int offset, int limit) throws Exception;
    }
}
