/*
 * Poster item shown from a drawable resource id, with its type fixed, as final, to TYPE_RES.
 */
package com.belledor.common.menu.posters;

import android.support.annotation.DrawableRes;

public abstract class PostersMenuItemRes extends PostersMenuItem {


    @DrawableRes
    public abstract int getDrawableResourceId();


    @Override
    public final int getType() {
        return TYPE_RES;
    }

}
