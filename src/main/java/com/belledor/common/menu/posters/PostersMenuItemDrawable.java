/*
 * Poster item shown from a Drawable object. Its type is final, so subclasses cannot change the
 * holder it gets.
 */
package com.belledor.common.menu.posters;

import android.graphics.drawable.Drawable;

public abstract class PostersMenuItemDrawable extends PostersMenuItem {


    public abstract Drawable getDrawable();


    @Override
    public final int getType() {
        return TYPE_DRAWABLE;
    }

}
