/*
 * Holder for resource poster items that sets the item's drawable resource on the image view after
 * the base bind. The cast requires a PostersMenuItemRes.
 */
package com.belledor.common.menu.posters;

import android.view.View;

import com.belledor.common.menu.base.BaseMenuItem;

public class PostersMenuHolderRes extends PostersMenuHolder {


    public PostersMenuHolderRes(View itemView) {
        super(itemView);
    }


    @Override
    public void bindItem(BaseMenuItem item) {
        super.bindItem(item);
        PostersMenuItemRes menuItem = (PostersMenuItemRes) item;
        imageView.setImageResource(menuItem.getDrawableResourceId());
    }

}
