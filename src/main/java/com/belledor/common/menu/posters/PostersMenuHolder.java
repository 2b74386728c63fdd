/*
 * Base holder for poster items that finds the ImageView the type-specific subclasses draw into.
 * Binding is left to them and to BaseMenuHolder.
 */
package com.belledor.common.menu.posters;

import android.view.View;
import android.widget.ImageView;

import com.belledor.common.R;
import com.belledor.common.menu.base.BaseMenuHolder;

public class PostersMenuHolder extends BaseMenuHolder {

    public ImageView imageView;

    public PostersMenuHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.mediator_posters_menu_item_image_view);
    }

}
