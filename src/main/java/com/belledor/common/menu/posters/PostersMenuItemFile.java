/*
 * Poster item backed by an image Uri, plus a placeholder resource shown while it loads. Its type
 * is fixed to TYPE_FILE.
 */
package com.belledor.common.menu.posters;

import android.net.Uri;
import android.support.annotation.DrawableRes;

public abstract class PostersMenuItemFile extends PostersMenuItem {


    public abstract Uri getImageUri();

    @DrawableRes
    public abstract int getDummyResourceId();


    @Override
    public final int getType() {
        return TYPE_FILE;
    }

}
