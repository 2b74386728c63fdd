/*
 * Holder for drawable poster items. After the base bind it sets the item's Drawable object
 * directly on the image view.
 */
package com.belledor.common.menu.posters;

import android.view.View;

import com.belledor.common.menu.base.BaseMenuItem;

public class PostersMenuHolderDrawable extends PostersMenuHolder {


    public PostersMenuHolderDrawable(View itemView) {
        super(itemView);
    }


    @Override
    public void bindItem(BaseMenuItem item) {
        super.bindItem(item);
        // Requires a PostersMenuItemDrawable, which createHolder pairs with TYPE_DRAWABLE.
        PostersMenuItemDrawable menuItem = (PostersMenuItemDrawable) item;
        imageView.setImageDrawable(menuItem.getDrawable());
    }

}
