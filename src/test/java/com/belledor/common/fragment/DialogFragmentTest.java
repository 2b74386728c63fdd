/*
 * Adds a DialogFragment to a launched activity's content view and checks that its view is
 * attached, shown, and holds the dialog's element and button containers.
 */
package com.belledor.common.fragment;

import android.view.View;

import com.belledor.common.R;
import com.belledor.common.launcher.LauncherTestSupport;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DialogFragmentTest extends LauncherTestSupport {
    @Test
    public void showsDialogLayoutInActivity() throws Exception {
        launch();
        DialogFragment fragment = new DialogFragment();
        // `commitNow` runs the transaction at once, so `getView` is non-null on the next line.
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        assertSame(mActivity.findViewById(android.R.id.content), view.getParent());
        assertTrue(view.isShown());
        assertNotNull(view.findViewById(R.id.mediator_dialog_elements));
        assertNotNull(view.findViewById(R.id.mediator_dialog_buttons));
    }
}
