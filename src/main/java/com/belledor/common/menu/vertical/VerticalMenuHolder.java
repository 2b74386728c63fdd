/*
 * Holds one vertical menu row: a TextView filled from the bound item, plus a click scale
 * animation. onClick animates the row to normal scale and passes mRunnable, whose run() animates
 * it back to the enlarged 1.25.
 */
package com.belledor.common.menu.vertical;

import android.view.View;
import android.widget.TextView;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuHolder;
import com.belledor.common.menu.base.BaseMenuItem;

public class VerticalMenuHolder extends BaseMenuHolder {


    public TextView textView;
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            animateScale(getScale(true), 50, null);
        }
    };

    public VerticalMenuHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.mediator_vertical_menu_item_text_view);
    }

    @Override
    public void bindItem(BaseMenuItem item1) {
        super.bindItem(item1);
        VerticalMenuItem item = (VerticalMenuItem) item1;
        if (item != null) {
            // The item may bind itself; when bindToHolder returns false, non-null text wins over
            // the resource id. A null item leaves the TextView's previous text in place.
            if (!item.bindToHolder(this))
                if (item.getText() == null)
                    textView.setText(item.getResourceId());
                else textView.setText(item.getText());
        }
    }

    public void onClick() {
        animateScale(getScale(false), 50, mRunnable);
    }

    public float getScale(boolean enlarged) {
        return enlarged ? 1.25f : 1f;
    }
}
