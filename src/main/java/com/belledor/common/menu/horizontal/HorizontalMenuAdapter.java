/*
 * Adapter for a horizontal CentralRecyclerView menu that builds a holder for each item type and
 * gives every bound item view one fixed width. HorizontalMenuWrapper derives that width from the
 * screen and passes it in. A non-zero layout id replaces both default layouts.
 */
package com.belledor.common.menu.horizontal;

import android.view.ViewGroup;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuAdapter;
import com.belledor.common.menu.base.BaseMenuHolder;
import com.belledor.common.view.CentralRecyclerView;

import java.util.List;

public class HorizontalMenuAdapter extends BaseMenuAdapter<HorizontalMenuItem> {

    private int mItemWidth;
    private int mLayoutId = 0;      // = 0 if default layout is used

    public HorizontalMenuAdapter(CentralRecyclerView recyclerView, int itemWidth, boolean infinity,
                                 List<HorizontalMenuItem> items) {
        super(recyclerView, infinity, items);
        mItemWidth = itemWidth;
    }

    public HorizontalMenuAdapter(CentralRecyclerView recyclerView, int itemWidth, boolean infinity,
                                 List<HorizontalMenuItem> items, int layoutId) {
        super(recyclerView, infinity, items);
        mItemWidth = itemWidth;
        mLayoutId = layoutId;
    }

    @Override
    public CentralRecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        // Returns null if the default layouts are used and viewType matches neither type constant.
        BaseMenuHolder holder = null;
        // A custom layout always gets an icon holder, so its items must be HorizontalMenuItemIcon,
        // because that holder casts to it when binding.
        if (mLayoutId == 0) {   //default layout is used
            switch (viewType) {
                case HorizontalMenuItem.TYPE_TEXT:
                    holder = new HorizontalMenuHolderText(inflate(R.layout.mediator_layout_horizontal_menu_item_text, parent));
                    break;
                case HorizontalMenuItem.TYPE_ICON:
                    holder = new HorizontalMenuHolderIcon(inflate(R.layout.mediator_layout_horizontal_menu_item_icon, parent));
                    break;
            }
        } else holder = new HorizontalMenuHolderIcon(inflate(mLayoutId, parent));
        return holder;
    }

    @Override
    public int getItemType(int position) {
        // The view type is the item's own type constant, so createHolder's switch picks the holder
        // that matches it.
        return getItem(position).getType();
    }

    @Override
    public void bindHolder(CentralRecyclerView.ViewHolder holder, int position, HorizontalMenuItem item) {
        super.bindHolder(holder, position, item);
        // Runs after the base bind and overrides the width of the item view's layout params. A
        // 1080 px screen with 5 items gives 216 px here.
        holder.itemView.getLayoutParams().width = mItemWidth;
    }

}
