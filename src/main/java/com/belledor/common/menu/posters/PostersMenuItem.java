/*
 * Base for poster items. getType picks the holder the adapter creates, and each subtype fixes it
 * and declares the data that holder needs.
 */
package com.belledor.common.menu.posters;

import android.support.annotation.IntDef;

import com.belledor.common.menu.base.BaseMenuItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class PostersMenuItem extends BaseMenuItem {


    /**
     * Values start at 1, because the adapter uses 0 for a position with no item, which maps to the
     * empty holder.
     */
    public static final int TYPE_URL = 1;
    public static final int TYPE_RES = 2;
    public static final int TYPE_DRAWABLE = 3;
    public static final int TYPE_FILE = 4;



    @IntDef({TYPE_URL, TYPE_RES, TYPE_DRAWABLE, TYPE_FILE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PostersMenuItemType {}


    @PostersMenuItemType
    public abstract int getType();


    public abstract String getText();

}
