/*
 * Text menu item whose type is fixed to TYPE_TEXT; subclasses supply the shown string.
 */
package com.belledor.common.menu.horizontal;

public abstract class HorizontalMenuItemText extends HorizontalMenuItem {

    public abstract String getText();

    @Override
    public int getType() {
        return TYPE_TEXT;
    }

}
