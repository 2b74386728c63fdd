package stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the TV's wallpaper service. Robolectric 4.18.1's own wallpaper shadow names a class
 * of SDK 36 and cannot load on SDK 35, so robolectric.properties puts this one in its place: it
 * keeps the bitmap that was set.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {
    public static Bitmap sBitmap;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        sBitmap = bitmap;
    }
}
