/*
 * Holder for positions with no stored item or an unknown type. It runs only the base bind and sets
 * no image.
 */
package com.belledor.common.menu.posters;

import android.view.View;

import com.belledor.common.menu.base.BaseMenuItem;

public class PostersMenuHolderEmpty extends PostersMenuHolder {

    public PostersMenuHolderEmpty(View itemView) {
        super(itemView);
    }

    @Override
    public void bindItem(BaseMenuItem item) {
        super.bindItem(item);
    }

}
