package com.belledor.common.view;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.belledor.common.R;
import com.belledor.common.launcher.LauncherTestSupport;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class KeyboardViewTest extends LauncherTestSupport {
    private final List<String> mEvents = new ArrayList<>();

    private final KeyboardView.KeyboardListener mListener = new KeyboardView.KeyboardListener() {
        @Override
        public void onEnter(KeyboardView keyboardView) {
            mEvents.add("enter " + keyboardView.getText());
        }

        @Override
        public void onBackPressed(KeyboardView keyboardView) {
            mEvents.add("back");
        }

        @Override
        public void onHidden(KeyboardView keyboardView) {
            mEvents.add("hidden");
        }
    };

    /** Types by D-pad with shift and the Russian layout; Enter and Back reach the listener. */
    @Test
    public void typesByDpadAndReportsEnterAndBack() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        KeyboardView.show(mActivity, "Name", "", mListener);
        settle(300);
        // Shift, "H", "I", the language key to Russian, "Я" (shift stays on), then Enter.
        dpad("DDDC URRRRRC URRC DDDLLLLC UC DRRRRC");
        assertEquals("[enter HIЯ, hidden]", mEvents.toString());
        assertNull(mActivity.findViewById(R.id.mediator_keyboard_layout));

        mEvents.clear();
        KeyboardView.show(mActivity, "Name", "x", mListener);
        settle(300);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("[back, hidden]", mEvents.toString());

        // The static hide closes it as well.
        mEvents.clear();
        KeyboardView.show(mActivity, "Name", "x", mListener);
        settle(300);
        KeyboardView.hide(mActivity);
        settle(300);
        assertEquals("[hidden]", mEvents.toString());
    }

    /** Touching the language key from the end of a longer line leaves the D-pad on the shorter line's last key. */
    @Test
    public void touchedLanguageKeyKeepsDpadInShorterLine() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        KeyboardView.show(mActivity, "Name", "", mListener);
        settle(300);
        // the language key twice, to Ukrainian, then the twelfth key of its first letter line
        dpad("DDDDRCC UUU RRRRRRRRRR");
        ((ViewGroup) mActivity.findViewById(R.id.mediator_keyboard_line5_layout)).getChildAt(1).performClick();
        dpad("RC");
        assertEquals("p", ((KeyboardView) mActivity.findViewById(R.id.mediator_keyboard_layout)).getText());
    }
}
