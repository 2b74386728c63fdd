/*
 * Holder for file poster items. It has Picasso load the item's Uri into the image view, showing
 * the item's placeholder resource until the image is ready.
 */
package com.belledor.common.menu.posters;

import android.view.View;

import com.belledor.common.menu.base.BaseMenuItem;
import com.squareup.picasso.Picasso;

public class PostersMenuHolderFile extends PostersMenuHolder {


    public PostersMenuHolderFile(View itemView) {
        super(itemView);
    }


    @Override
    public void bindItem(BaseMenuItem item) {
        super.bindItem(item);
        PostersMenuItemFile menuItem = (PostersMenuItemFile) item;
        // Picasso's into on the same view replaces any earlier request for it, so a recycled
        // holder shows the newest item.
        Picasso.with(imageView.getContext()).load(menuItem.getImageUri())
                .placeholder(menuItem.getDummyResourceId()).into(imageView);
    }

}
