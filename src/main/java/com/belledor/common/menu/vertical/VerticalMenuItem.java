/*
 * Holds a menu label as either a string or a resource id, because each constructor sets only one.
 * bindToHolder returns false, so the holder does its default text binding.
 */
package com.belledor.common.menu.vertical;

import com.belledor.common.menu.base.BaseMenuItem;

public class VerticalMenuItem extends BaseMenuItem {

    private String mString;
    private int mResourceId;

    public VerticalMenuItem(int res) {
        mResourceId = res;
    }

    public VerticalMenuItem(String text) {
        mString = text;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public String getText() {
        return mString;
    }

    public boolean bindToHolder(VerticalMenuHolder holder) {
        return false;
    }
}
