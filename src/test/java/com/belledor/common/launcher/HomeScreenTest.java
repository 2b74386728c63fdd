/*
 * Checks the first start of the launcher. It sets the system wallpaper to black, shows a
 * background, an empty favourites carousel, the bottom menu and the clock. It shows ads instead of
 * weather for a free status and stores that status in preferences.
 */
package com.belledor.common.launcher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.belledor.common.R;

import org.junit.Test;

import stubs.ShadowWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class HomeScreenTest extends LauncherTestSupport {
    @Test
    public void startOpensHomeScreenAndGreetsServer() throws Exception {
        // Clearing the captured bitmap first proves that this launch set the wallpaper.
        ShadowWallpaper.sBitmap = null;
        launch();
        assertEquals(Color.BLACK, ShadowWallpaper.sBitmap.getPixel(0, 0));
        assertNotNull(((ImageView) ((ImageSwitcher) mActivity.findViewById(R.id.launcher_bg_image_switcher)).getCurrentView()).getDrawable());
        assertEquals("Добавить|", carousel());
        assertEquals("Утилиты|Все|ТВ|Видео|", texts(mActivity.findViewById(R.id.launcher_horizontal_menu)));
        // Only a non-empty clock text is required, since its value depends on the time.
        assertFalse(texts(mActivity.findViewById(R.id.clock_view)).isEmpty());
        // the stand-in greeted the launcher as free: ads instead of weather, the status stored
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.weather_view).getVisibility());
        // The status goes into preferences named after the package plus `.auth`.
        assertEquals("free", mActivity.getSharedPreferences(mActivity.getPackageName() + ".auth", Context.MODE_PRIVATE)
                .getString("SHARED_PREFERENCES_PAYMENT_STATUS", null));
    }
}
