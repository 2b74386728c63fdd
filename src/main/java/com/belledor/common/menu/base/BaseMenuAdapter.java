/*
 * Base adapter for menu lists on a CentralRecyclerView: it holds a layout resource id for
 * subclasses and binds each item through BaseMenuHolder.
 */
package com.belledor.common.menu.base;

import android.support.annotation.LayoutRes;

import com.belledor.common.view.CentralRecyclerView;

import java.util.List;

public abstract class BaseMenuAdapter<IT extends BaseMenuItem> extends CentralRecyclerView.Adapter<IT> {
    /**
     * Stays 0 until setLayoutResourceId is called.
     */
    private int mLayoutId;

    public void setLayoutResourceId(@LayoutRes int layoutId) {
        this.mLayoutId = layoutId;
    }

    public int getLayoutResourceId() {
        return mLayoutId;
    }

    /**
     * Holders must be BaseMenuHolder instances, or the cast fails. The item view is made
     * non-clickable, so it does not consume taps itself.
     */
    @Override
    public void bindHolder(CentralRecyclerView.ViewHolder holder, int position, IT item) {
        ((BaseMenuHolder) holder).bindItem(item);
        holder.itemView.setClickable(false);
    }

    /**
     * This constructor takes infinite before items, and the superclass receives them in the
     * opposite order. The two-argument count constructor is never infinite.
     */
    public BaseMenuAdapter(CentralRecyclerView centralRecyclerView, boolean infinite, List<IT> items) {
        super(centralRecyclerView, items, infinite);
    }

    public BaseMenuAdapter(CentralRecyclerView centralRecyclerView, int itemsCount) {
        super(centralRecyclerView, itemsCount, false);
    }

    public BaseMenuAdapter(CentralRecyclerView centralRecyclerView, int itemsCount, boolean infinite) {
        super(centralRecyclerView, itemsCount, infinite);
    }

}
