/*
 * Builds a group of property animations, mostly alpha fades to the active or inactive level, and
 * plays them all together at the short duration. Builders can be merged with with(Builder) before
 * start(). start() collects each animator's target view so the targets can be redrawn when the set
 * repeats.
 */
package com.belledor.common.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.view.View;

import com.belledor.common.base.MediatorLayout;

import java.util.ArrayList;

public class ViewActivationUtil {

    @NonNull
    public static Builder beginSet() {
        return new Builder();
    }

    /**
     * Listens to its own AnimatorSet; only onAnimationRepeat acts.
     */
    public static class Builder implements Animator.AnimatorListener {

        private ArrayList<Animator> mAnimators;
        private View[] mTargets;

        private Builder() {
            mAnimators = new ArrayList<>();
        }

        public Builder activate(View view) {
            mAnimators.add(ObjectAnimator.ofFloat(view, "alpha", MediatorLayout.ALPHA_ACTIVE));
            return this;
        }

        public Builder deactivate(View view) {
            mAnimators.add(ObjectAnimator.ofFloat(view, "alpha", MediatorLayout.ALPHA_INACTIVE));
            return this;
        }

        /**
         * start() casts every animator to ObjectAnimator and its target to View, so only animators
         * on Views fit here.
         */
        public Builder with(ObjectAnimator animator) {
            mAnimators.add(animator);
            return this;
        }

        public Builder with(Builder other) {
            // Adds the other builder's animator objects, so both builders then hold the same
            // instances.
            mAnimators.addAll(other.mAnimators);
            return this;
        }

        public void start() {
            AnimatorSet animatorSet = new AnimatorSet();
            // Set on the set and on each animator, so all run for the same time.
            animatorSet.setDuration(MediatorLayout.ANIMATION_DURATION_SHORT);
            animatorSet.addListener(this);

            AnimatorSet.Builder builder = null;

            int i = 0;
            // Refilled on each start(), one slot per animator in list order.
            mTargets = new View[mAnimators.size()];
            for (Animator animator : mAnimators) {
                animator.setDuration(MediatorLayout.ANIMATION_DURATION_SHORT);
                mTargets[i++] = (View) ((ObjectAnimator) animator).getTarget();
                // The first animator anchors play() and the rest join with with(), so all start
                // together; an empty list starts an empty set.
                if (builder == null) {
                    builder = animatorSet.play(animator);
                } else {
                    builder.with(animator);
                }
            }

            animatorSet.start();
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // Invalidates every target collected by the latest start().
            for (View target : mTargets) {
                target.invalidate();
            }
        }
    }
}
