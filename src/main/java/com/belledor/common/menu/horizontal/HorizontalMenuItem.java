/*
 * Base for horizontal menu items. The adapter uses the item's type as the view type that chooses a
 * holder.
 */
package com.belledor.common.menu.horizontal;

import android.support.annotation.IntDef;

import com.belledor.common.menu.base.BaseMenuItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class HorizontalMenuItem extends BaseMenuItem {


    /**
     * These are the view types createHolder switches on, so a new type needs its own case there.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_ICON = 2;



    @IntDef({TYPE_TEXT, TYPE_ICON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HorizontalMenuItemType {}



    /**
     * Each shown subclass fixes this to one constant.
     */
    @HorizontalMenuItemType
    public abstract int getType();

}
