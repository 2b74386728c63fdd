/*
 * Holder for text menu items that shows the item's string in a TextView found by a fixed id.
 */
package com.belledor.common.menu.horizontal;

import android.view.View;
import android.widget.TextView;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuHolder;
import com.belledor.common.menu.base.BaseMenuItem;

public final class HorizontalMenuHolderText extends BaseMenuHolder {

    public TextView textView;

    public HorizontalMenuHolderText(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.mediator_horizontal_menu_item_text_view);
    }

    @Override
    public final void bindItem(BaseMenuItem item) {
        super.bindItem(item);
        // The base bind runs first here, unlike in the icon holder. The cast requires a
        // HorizontalMenuItemText.
        HorizontalMenuItemText menuItem = (HorizontalMenuItemText) item;
        textView.setText(menuItem.getText());
    }

}
