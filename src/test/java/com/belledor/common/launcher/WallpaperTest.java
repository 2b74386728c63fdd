/*
 * Checks the wallpaper menu: right previews the next wallpaper and centre saves its code, which
 * the next launch restores. Back, from either the list or the confirm button, restores the old
 * background and leaves the saved code unchanged. The helpers read the shown background bitmap and
 * the saved code from public preferences.
 */
package com.belledor.common.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.belledor.common.base.MediatorApplication;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Native graphics, so the decoded backgrounds hold their pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest extends LauncherTestSupport {
    @Test
    public void okSavesCentreWallpaperRestoredAtStart() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        // Bitmaps are compared by pixels with `sameAs`, which the class's native graphics mode
        // makes possible.
        Bitmap old = background();
        openWallpapers();
        // The preview is shown on focus alone, before any confirm, so the background must already
        // differ.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        settle(500);
        Bitmap preview = background();
        assertFalse(preview.sameAs(old));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("bricks", savedCode());

        // Restarting proves the saved code, not the open screen, brings back the previewed
        // wallpaper.
        mController.pause().stop().destroy();
        launch();
        assertTrue(background().sameAs(preview));
    }

    @Test
    public void backRestoresOldWallpaperFromListAndOkButton() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        String code = savedCode();
        Bitmap old = background();
        // The same check runs twice: Back from the list, then Back after down has moved focus to
        // the confirm button.
        for (boolean toOk : new boolean[]{false, true}) {
            openWallpapers();
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            if (toOk) press(KeyEvent.KEYCODE_DPAD_DOWN);
            press(KeyEvent.KEYCODE_BACK);
            settle(500);
            assertTrue(background().sameAs(old));
            assertEquals(code, savedCode());
        }
    }

    /**
     * Opens the settings menu from the bottom menu, then moves down to the wallpaper entry and
     * opens it.
     */
    private void openWallpapers() throws InterruptedException {
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private Bitmap background() {
        ImageSwitcher switcher = (ImageSwitcher) mActivity.findViewById(R.id.launcher_bg_image_switcher);
        // The cast expects the background to be a `BitmapDrawable`.
        return ((BitmapDrawable) ((ImageView) switcher.getCurrentView()).getDrawable()).getBitmap();
    }

    private static String savedCode() {
        // Null means no wallpaper code has been saved yet.
        return MediatorApplication.getInstance().getPublicPreferences().getString("launcher_bg_code", null);
    }
}
