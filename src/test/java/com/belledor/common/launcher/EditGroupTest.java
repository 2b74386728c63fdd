/*
 * Checks group editing through the "+" item. It opens a list of all installed apps with check
 * marks, and centre toggles the app under focus. Down then centre confirms, and the group survives
 * a restart. Back leaves the saved group untouched. `checked()` reads the check marks from the
 * carousel's view holders.
 */
package com.belledor.common.launcher;

import android.view.KeyEvent;

import com.belledor.common.menu.posters.PostersMenuItem;
import com.belledor.common.view.CentralRecyclerView;

import org.junit.Test;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;

public class EditGroupTest extends LauncherTestSupport {
    /** "+" lists all apps with check marks; OK saves the group, kept after a restart; Back cancels. */
    @Test
    public void plusEditsGroup() throws Exception {
        LauncherStart.makeTelevision();
        LauncherStart.installApps(mServer.getInstalled());
        launch();
        // Centre on "+" opens the editor with every installed app; right then centre ticks News
        // TV.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Files|News TV|Radio|", carousel());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("News TV|", checked());
        // Down reaches the confirm button; centre saves, so the carousel shows the group plus "+".
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("News TV|Добавить|", carousel());

        mController.pause().stop().destroy();
        launch();
        assertEquals("News TV|Добавить|", carousel());
        // Right moves to "+", which reopens the editor with the saved tick.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("News TV|", checked());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Unticking News TV leaves nothing checked, but Back must discard that change.
        assertEquals("", checked());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("News TV|Добавить|", carousel());
    }

    /** The titles of the shown items whose check mark is on. */
    private String checked() {
        StringBuilder out = new StringBuilder();
        // Only holders the carousel currently has are read, and each is read through its tag as a
        // posters item.
        for (CentralRecyclerView.ViewHolder holder : ((CentralRecyclerView) mActivity.findViewById(R.id.launcher_apps)).getHolders())
            if (holder.itemView.findViewById(R.id.check_image_view).getAlpha() == 1)
                out.append(((PostersMenuItem) holder.getTag()).getText()).append('|');
        return out.toString();
    }
}
