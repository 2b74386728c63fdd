/*
 * Adapts a list of VerticalMenuItem objects to a CentralRecyclerView as a non-looping menu. Every
 * position reports view type 0, so all rows share one holder class, VerticalMenuHolder. Each
 * holder is inflated from a layout that defaults to the standard vertical item layout. Arrays
 * passed in are wrapped with Arrays.asList, which is backed by the array rather than copied.
 */
package com.belledor.common.menu.vertical;

import android.view.ViewGroup;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuAdapter;
import com.belledor.common.view.CentralRecyclerView;

import java.util.Arrays;
import java.util.List;

public class VerticalMenuAdapter extends BaseMenuAdapter<VerticalMenuItem> {

    private int mResourceId;

    public VerticalMenuAdapter(CentralRecyclerView centralRecyclerView, VerticalMenuItem[] items) {
        this(centralRecyclerView, items, R.layout.mediator_layout_vertical_menu_item);
    }

    public VerticalMenuAdapter(CentralRecyclerView centralRecyclerView, VerticalMenuItem[] items, int resourceId) {
        super(centralRecyclerView, false, Arrays.asList(items));
        mResourceId = resourceId;
    }

    public VerticalMenuAdapter(CentralRecyclerView centralRecyclerView, List<VerticalMenuItem> items, int resourceId) {
        super(centralRecyclerView, false, items);
        mResourceId = resourceId;
    }

    public VerticalMenuAdapter(CentralRecyclerView centralRecyclerView, List<VerticalMenuItem> items) {
        this(centralRecyclerView, items, R.layout.mediator_layout_vertical_menu_item);
    }

    @Override
    public int getItemType(int position) {
        // All items share one view type, so createHolder ignores its type argument.
        return 0;
    }

    @Override
    public VerticalMenuHolder createHolder(ViewGroup parent, int type) {
        return new VerticalMenuHolder(inflate(mResourceId, parent));
    }
}
