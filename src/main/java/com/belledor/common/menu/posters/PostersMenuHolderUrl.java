/*
 * Holder for URL poster items. Picasso fetches the item's image URL into the image view and shows
 * the item's placeholder while it loads.
 */
package com.belledor.common.menu.posters;

import android.view.View;

import com.belledor.common.menu.base.BaseMenuItem;
import com.squareup.picasso.Picasso;

public class PostersMenuHolderUrl extends PostersMenuHolder {


    public PostersMenuHolderUrl(View itemView) {
        super(itemView);
    }


    @Override
    public void bindItem(BaseMenuItem item) {
        super.bindItem(item);
        // createHolder pairs this holder with TYPE_URL, so the cast matches the item.
        PostersMenuItemUrl menuItem = (PostersMenuItemUrl) item;
        Picasso.with(imageView.getContext()).load(menuItem.getImageUrl())
                .placeholder(menuItem.getDummyResourceId()).into(imageView);
    }

}
