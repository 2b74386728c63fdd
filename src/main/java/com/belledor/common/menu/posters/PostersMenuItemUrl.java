/*
 * Poster item whose image comes from a URL, with a drawable resource id as the placeholder during
 * loading. Its type is fixed to TYPE_URL.
 */
package com.belledor.common.menu.posters;

import android.support.annotation.DrawableRes;

public abstract class PostersMenuItemUrl extends PostersMenuItem {


    public abstract String getImageUrl();

    @DrawableRes
    public abstract int getDummyResourceId();


    @Override
    public final int getType() {
        return TYPE_URL;
    }

}
