/*
 * Launches the launcher activity through LauncherTestSupport and shows LoadingView over it. The
 * test checks that the overlay is the topmost content child with its dimmed background and dots,
 * that it takes a centre-key press, and that hide only detaches it after the main looper has run
 * for a while.
 */
package com.belledor.common.view;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belledor.common.R;
import com.belledor.common.launcher.LauncherTestSupport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LoadingViewTest extends LauncherTestSupport {
    @Test
    public void showLaysDimmedOverlayTakingKeysAndHideRemovesIt() throws Exception {
        launch();
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        // no settling while the dots cycle: Robolectric runs their endless frames back to back
        LoadingView.show(mActivity);
        LoadingView loading = (LoadingView) mActivity.findViewById(LoadingView.LAYOUT_ID);
        // The overlay is added as the last child of the content frame, so it is drawn over
        // everything else and receives the key.
        assertSame(loading, content.getChildAt(content.getChildCount() - 1));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(0xcc000000, ((ColorDrawable) loading.getBackground()).getColor());
        assertEquals(LoadingView.DOTS_COUNT, ((ViewGroup) loading.findViewById(R.id.loading_dots_container)).getChildCount());
        // the key goes to the overlay, not to the home screen under it
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(loading.isPressed());

        LoadingView.hide(mActivity);
        // hide does not detach the view at once. It stays attached until the looper runs, and
        // settle(2000) runs the looper and lets the detach finish.
        assertNotNull(loading.getParent());
        settle(2000);
        assertNull(loading.getParent());
    }
}
