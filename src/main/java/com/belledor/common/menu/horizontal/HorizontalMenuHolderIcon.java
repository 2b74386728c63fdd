/*
 * Holder for icon menu items that puts the item's drawable resource into an ImageView found by a
 * fixed id.
 */
package com.belledor.common.menu.horizontal;

import android.view.View;
import android.widget.ImageView;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuHolder;
import com.belledor.common.menu.base.BaseMenuItem;

public final class HorizontalMenuHolderIcon extends BaseMenuHolder {

    public ImageView imageView;

    public HorizontalMenuHolderIcon(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.mediator_horizontal_menu_item_image_view);
    }

    @Override
    public final void bindItem(BaseMenuItem item) {
        // The cast throws for any item that is not a HorizontalMenuItemIcon. The image is set
        // before the base bind runs.
        HorizontalMenuItemIcon menuItem = (HorizontalMenuItemIcon) item;
        imageView.setImageResource(menuItem.getDrawableResourceId());
        super.bindItem(item);
    }

}
