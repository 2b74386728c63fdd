/*
 * View holder that remembers its menu item and lets the item fill the view through onBind.
 */
package com.belledor.common.menu.base;

import android.support.annotation.CallSuper;
import android.view.View;

import com.belledor.common.view.CentralRecyclerView;

public class BaseMenuHolder extends CentralRecyclerView.ViewHolder {
    public BaseMenuItem item;

    public BaseMenuHolder(View view) {
        super(view);
    }

    /**
     * The item is stored even when it is null, but only a non-null item gets onBind; overrides
     * must call this method.
     */
    @CallSuper
    public void bindItem(BaseMenuItem item) {
        this.item = item;
        if (item != null) {
            item.onBind(this);
        }
    }

    public void update() {
        bindItem(item);
    }
}
