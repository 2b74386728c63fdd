/*
 * Maps remote, keyboard and gamepad key codes onto the few D-pad style codes the app handles, so
 * several buttons act as one. Codes with no mapping pass through unchanged.
 */
package com.belledor.common.util;

import android.view.KeyEvent;

public class RC {
    /**
     * Each constant equals the platform key code it names, so a mapped result can be compared with
     * either.
     */
    public static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    public static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int SELECT = KeyEvent.KEYCODE_DPAD_CENTER;
    public static final int BACK = KeyEvent.KEYCODE_BACK;
    public static final int MENU = KeyEvent.KEYCODE_MENU;
    public static final int PAGE_UP = KeyEvent.KEYCODE_PAGE_UP;
    public static final int PAGE_DOWN = KeyEvent.KEYCODE_PAGE_DOWN;

    /**
     * Example: KEYCODE_CHANNEL_UP returns UP and KEYCODE_BUTTON_B returns BACK; PAGE_UP and
     * PAGE_DOWN reach the default and come back as themselves.
     */
    public static int get(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return RIGHT;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return SELECT;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                return BACK;
            case KeyEvent.KEYCODE_MENU:
                return MENU;
            default:
                // Unknown codes are returned as given rather than as a sentinel, so callers can
                // still test for them.
                return keyCode;
        }
    }
}
