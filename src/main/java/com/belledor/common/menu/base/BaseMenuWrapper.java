/*
 * Ties a CentralRecyclerView to a menu: it registers itself as the list's item-touch, scroll-end
 * and center-change listener and turns those events into callbacks on the item of the centered
 * holder. Taps and long presses go through a GestureDetector. A finished scroll becomes onSelect,
 * and a new center view becomes onChange for it and onLeave for the previous one. mAdapter is read
 * by most methods; this class only ever sets it, to null, in clear().
 */
package com.belledor.common.menu.base;

import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belledor.common.base.MediatorActivity;
import com.belledor.common.util.ViewActivationUtil;
import com.belledor.common.view.CentralRecyclerView;

public class BaseMenuWrapper<VH extends BaseMenuHolder, IT extends BaseMenuItem> implements CentralRecyclerView.OnCenterViewChangedListener, CentralRecyclerView.OnScrollEndListener, RecyclerView.OnItemTouchListener {
    protected CentralRecyclerView mRecyclerView;
    /**
     * The event methods check it for null and do nothing without it, while removeItem,
     * isItemSelected and findCentralItem use it directly and so need an adapter in place.
     */
    protected CentralRecyclerView.Adapter<IT> mAdapter;
    private GestureDetector mGestureDetector;

    private class MySimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            BaseMenuWrapper.this.onLongPress();
        }
    }

    public BaseMenuWrapper(@NonNull CentralRecyclerView centralRecyclerView, int orientation) {
        mRecyclerView = centralRecyclerView;

        mGestureDetector = new GestureDetector(mRecyclerView.getContext(), new MySimpleGestureListener());
        // Long presses are enabled so a held touch reaches onLongPress instead of ending as a tap.
        mGestureDetector.setIsLongpressEnabled(true);

        mRecyclerView.addOnItemTouchListener(this);
        mRecyclerView.setOnScrollEndListener(this);
        mRecyclerView.setOnCenterViewChangedListener(this);
        // The layout manager is linear in the given orientation and is not reversed.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext(), orientation, false));
    }

    public BaseMenuWrapper(@NonNull MediatorActivity activity, @IdRes int recyclerViewId, int orientation) {
        // The id must name a CentralRecyclerView in the activity's layout, or the cast fails.
        this((CentralRecyclerView) activity.findViewById(recyclerViewId), orientation);
    }

    @Override
    public void onCenterViewChanged(CentralRecyclerView recyclerView, View centralView, View oldCentralView) {
        if (centralView != null) {
            onChange((VH) centralView.getTag());
        }

        if (oldCentralView != null) {
            onLeave((VH) oldCentralView.getTag());
        }
    }

    @Override
    public void onScrollEnd(CentralRecyclerView recyclerView) {
        onSelect();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @SuppressWarnings("unchecked")
    private VH findCentralHolder() {
        return (VH) mAdapter.findCentralHolder();
    }


    /**
     * Acts on the centered holder, not on the one under the finger, so a tap anywhere on the list
     * clicks the central item.
     */
    public void onClick() {
        if (mAdapter != null) {
            VH holder = findCentralHolder();
            if (holder != null) {
                BaseMenuItem item = holder.item;
                if (item != null) {
                    item.onClick(holder);
                }
            }
        }
    }


    public void onLongPress() {
        if (mAdapter != null) {
            VH holder = findCentralHolder();
            if (holder != null) {
                BaseMenuItem item = holder.item;
                if (item != null) {
                    item.onLongClick(holder);
                }
            }
        }
    }

    @CallSuper
    protected void onLeave(VH holder) {
        if (holder != null) {
            BaseMenuItem item = holder.item;
            if (item != null) {
                item.onLeave(holder);
            }
        }
    }

    @CallSuper
    public void onSelect(VH holder) {
        if (holder != null) {
            BaseMenuItem item = holder.item;
            if (item != null) {
                item.onSelect(holder);
            }
        }
    }

    /**
     * Runs when a scroll ends, selecting whichever item then sits at the center.
     */
    public void onSelect() {
        if (mAdapter != null) {
            VH holder = findCentralHolder();
            onSelect(holder);
        }
    }

    @CallSuper
    public void onChange(VH holder) {
        if (holder != null) {
            BaseMenuItem item = holder.item;
            if (item != null) {
                item.onChange(holder);
            }
        }
    }

    public void onChange() {
        if (mAdapter != null) {
            VH holder = findCentralHolder();
            onChange(holder);
        }
    }

    public void next() {
        mRecyclerView.next();
    }

    public void prev() {
        mRecyclerView.prev();
    }

    /**
     * Here the holder tags are read as items, and each holder is rebound with its own tag.
     */
    public void update() {
        for (CentralRecyclerView.ViewHolder holder : mRecyclerView.getHolders()) {
            ((BaseMenuHolder) holder).bindItem(((BaseMenuItem) holder.getTag()));
        }
    }

    public void update(IT item) {
        for (CentralRecyclerView.ViewHolder holder : mRecyclerView.getHolders()) {
            // Matches by identity, not by equals, so only holders bound to this exact instance are
            // rebound; isItemSelected compares with equals instead.
            if (holder.getTag() == item) {
                ((BaseMenuHolder) holder).bindItem(((BaseMenuItem) holder.getTag()));
            }
        }
    }

    public void removeItem(IT item) {
        mAdapter.removeItem(item);
    }

    public ViewActivationUtil.Builder activate() {
        return mRecyclerView.activate();
    }

    public ViewActivationUtil.Builder deactivate() {
        return mRecyclerView.deactivate();
    }

    public void restore() {
        mRecyclerView.restore();
    }

    public boolean isItemSelected(IT item) {
        IT selectedItem = mAdapter.findCentralItem();
        return selectedItem != null && selectedItem.equals(item);
    }

    public void clear() {
        // The adapter is detached from the view before the field is nulled; after that, the event
        // methods do nothing.
        mRecyclerView.setAdapter(null);
        mAdapter = null;
    }

    public IT findCentralItem() {
        return mAdapter.findCentralItem();
    }

    public void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    public CentralRecyclerView getCentralRecyclerViev() {
        return mRecyclerView;
    }
}
