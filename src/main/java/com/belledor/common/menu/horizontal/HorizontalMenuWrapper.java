/*
 * Sets up a CentralRecyclerView as a horizontal menu. The constructor fixes horizontal orientation
 * and the scales for the active and inactive items. wrap must then be called to build and install
 * the adapter. It splits the screen width evenly among the visible item count and, for an endless
 * menu, jumps straight to a computed start position.
 */
package com.belledor.common.menu.horizontal;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;

import com.belledor.common.menu.base.BaseMenuHolder;
import com.belledor.common.menu.base.BaseMenuWrapper;
import com.belledor.common.view.CentralRecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class HorizontalMenuWrapper extends BaseMenuWrapper<BaseMenuHolder, HorizontalMenuItem> {

    /**
     * Number of items that fit across the screen width. Each item gets screenWidth / count pixels.
     */
    public final static int ITEMS_LITTLE = 3;
    public final static int ITEMS_MANY = 5;
    public final static int ITEMS_HUGE = 11;
    public final static int ITEMS_XHUGE = 15;

    /**
     * Scale factors passed to the recycler, one for the active item and one for all others.
     */
    protected static final float SCALE_ACTIVE = 1f;
    protected static final float SCALE_INACTIVE = .6f;

    private int mLayoutId = 0;      //if = 0 then default layout is used

    @IntDef({ITEMS_LITTLE, ITEMS_MANY, ITEMS_HUGE, ITEMS_XHUGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemsCount {}

    public HorizontalMenuWrapper(@NonNull CentralRecyclerView recyclerView) {
        super(recyclerView, LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setItemScale(SCALE_ACTIVE, SCALE_INACTIVE);
    }
    public HorizontalMenuWrapper(@NonNull CentralRecyclerView recyclerView, int layoutId) {
        super(recyclerView, LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setItemScale(SCALE_ACTIVE, SCALE_INACTIVE);
        mLayoutId = layoutId;
    }

    public void wrap(@ItemsCount int itemsCount, boolean infinity, HorizontalMenuItem[] items) {
        wrap(itemsCount, infinity, Arrays.asList(items));
    }

    public void wrap(@ItemsCount int itemsCount, boolean infinity, List<HorizontalMenuItem> items) {
        int screenWidth = mRecyclerView.getContext().getResources().getDisplayMetrics().widthPixels;
        // Integer division drops the remainder: 1080 / 11 = 98, which leaves 2 px unfilled.
        int itemWidth = screenWidth / itemsCount;
        // A layout id of 0 keeps the adapter's default layouts for each type.
        if (mLayoutId == 0) {
            mAdapter = new HorizontalMenuAdapter(mRecyclerView, itemWidth, infinity, items);
        } else mAdapter = new HorizontalMenuAdapter(mRecyclerView, itemWidth, infinity, items, mLayoutId);
        mRecyclerView.setAdapter(mAdapter);
        if (infinity) {
            // 500 / size * size rounds 500 down to a multiple of the item count, then half the
            // visible count is subtracted. With 7 items and ITEMS_MANY: 500 / 7 = 71, 71 * 7 =
            // 497, 497 - 2 = 495. The list must not be empty, because size 0 divides by zero.
            mRecyclerView.scrollImmediate(500 / items.size() * items.size() - itemsCount / 2);
        }
    }

}
