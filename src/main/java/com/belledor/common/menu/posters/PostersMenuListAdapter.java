/*
 * Builds the item views for a poster menu backed by a fixed list of PostersMenuItem objects. Each
 * view is inflated from the layout passed in and measured once against exact size specs. Its width
 * is set from that measurement and its height fills the parent. The type each item reports picks
 * which PostersMenuHolder subclass shows it, and binding hands the item to that holder.
 */
package com.belledor.common.menu.posters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuAdapter;
import com.belledor.common.view.CentralRecyclerView;

import java.util.List;

public class PostersMenuListAdapter extends BaseMenuAdapter<PostersMenuItem> {

    /**
     * Computed in a field initializer, which runs after the super constructor, so mRecyclerView is
     * already set by then; both specs are EXACTLY, so every inflated item measures to the same
     * size.
     */
    private int mWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mRecyclerView.getResources().getDimensionPixelSize(R.dimen.mediator_poster_menu_item_width), View.MeasureSpec.EXACTLY);
    private int mHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mRecyclerView.getResources().getDimensionPixelSize(R.dimen.mediator_poster_menu_item_width), View.MeasureSpec.EXACTLY);

    private int mLayoutId;

    public PostersMenuListAdapter(CentralRecyclerView centralRecyclerView, boolean isLooped, List<PostersMenuItem> items, int layoutId) {
        super(centralRecyclerView, isLooped, items);
        mLayoutId = layoutId;
    }

    @Override
    public CentralRecyclerView.ViewHolder createHolder(ViewGroup parent, int type) {
        View view = inflate(mLayoutId, parent);
        view.measure(mWidthMeasureSpec, mHeightMeasureSpec);
        // Width is the measured width plus 2 pixels.
        view.setLayoutParams(new RelativeLayout.LayoutParams(view.getMeasuredWidth() + 2, ViewGroup.LayoutParams.MATCH_PARENT));
        PostersMenuHolder holder;
        // Any type not matched here, including one an unknown item reports, gets an empty holder,
        // so unknown types never fail.
        switch (type) {
            case PostersMenuItem.TYPE_URL:
                holder = new PostersMenuHolderUrl(view);
                break;
            case PostersMenuItem.TYPE_RES:
                holder = new PostersMenuHolderRes(view);
                break;
            case PostersMenuItem.TYPE_DRAWABLE:
                holder = new PostersMenuHolderDrawable(view);
                break;
            case PostersMenuItem.TYPE_FILE:
                holder = new PostersMenuHolderFile(view);
                break;
            default:
                holder = new PostersMenuHolderEmpty(view);
                break;
        }
        return holder;
    }

    @Override
    public int getItemType(int position) {
        PostersMenuItem item = getItem(position);
        // A position with no item reports type 0 rather than throwing.
        return item == null ? 0 : item.getType();
    }

    @Override
    public void bindHolder(CentralRecyclerView.ViewHolder holder, int position, PostersMenuItem item) {
        ((PostersMenuHolder) holder).bindItem(item);
        // Runs after bindItem, so it overrides any clickability the holder set while binding.
        holder.itemView.setClickable(false);
    }
}
