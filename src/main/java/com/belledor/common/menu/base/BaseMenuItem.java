/*
 * Menu entry with empty callbacks for click, long click, change, select, bind and leave; each does
 * nothing unless overridden.
 */
package com.belledor.common.menu.base;

public class BaseMenuItem {
    public void onClick(BaseMenuHolder holder) {}
    public void onLongClick(BaseMenuHolder holder) {}
    public void onChange(BaseMenuHolder holder) {}
    public void onSelect(BaseMenuHolder holder) {}
    public void onBind(BaseMenuHolder holder) {}
    public void onLeave(BaseMenuHolder holder) {}
}
