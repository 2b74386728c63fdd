/*
 * Icon menu item whose type is fixed to TYPE_ICON; subclasses supply only the drawable resource.
 */
package com.belledor.common.menu.horizontal;

import android.support.annotation.DrawableRes;

public abstract class HorizontalMenuItemIcon extends HorizontalMenuItem {

    @DrawableRes
    public abstract int getDrawableResourceId();

    @Override
    public int getType() {
        return TYPE_ICON;
    }

}
