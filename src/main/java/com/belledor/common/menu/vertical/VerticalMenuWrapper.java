/*
 * Sets a CentralRecyclerView up as a vertical menu and fills it with VerticalMenuItem rows. Each
 * wrap overload turns arrays into lists and uses the wrapper's layout unless one is passed. All of
 * them end in the list-and-layout overload, which builds a new VerticalMenuAdapter, installs it
 * and sets the item scales.
 */
package com.belledor.common.menu.vertical;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuWrapper;
import com.belledor.common.view.CentralRecyclerView;

import java.util.Arrays;
import java.util.List;

public class VerticalMenuWrapper extends BaseMenuWrapper<VerticalMenuHolder, VerticalMenuItem> {

    private int mLayoutResourceId;

    public VerticalMenuWrapper(@NonNull CentralRecyclerView centralRecyclerView) {
        this(centralRecyclerView, R.layout.mediator_layout_vertical_menu_item);
    }

    public VerticalMenuWrapper(@NonNull CentralRecyclerView centralRecyclerView, int layoutId) {
        super(centralRecyclerView, LinearLayoutManager.VERTICAL);
        mLayoutResourceId = layoutId;
    }

    public void wrap(List<VerticalMenuItem> items) {
        wrap(items, mLayoutResourceId);
    }

    public void wrap(VerticalMenuItem[] items) {
        wrap(Arrays.asList(items), mLayoutResourceId);
    }

    public void wrap(VerticalMenuItem[] items, int layoutId) {
        wrap(Arrays.asList(items), layoutId);
    }

    public void wrap(List<VerticalMenuItem> items, int layoutId) {
        mAdapter = new VerticalMenuAdapter(mRecyclerView, items, layoutId);
        mRecyclerView.setAdapter(mAdapter);
        // Set on every wrap: the centred item at scale 1 and the others at 0.7, matching the
        // active-then-inactive order used for the poster menu.
        mRecyclerView.setItemScale(1f, 0.7f);
    }
}
