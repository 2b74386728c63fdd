/*
 * Shows a DialogView with a title, a prefilled text field and a check box, and drives it by D-pad
 * and by taps. Check-box changes and hidden events are recorded in mEvents. The More button opens
 * a second dialog on top; Back closes that one and leaves the first shown. Tapping the check box
 * and then Close hides the first. The final list is compared whole, so the order of events is
 * checked too.
 */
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
import static org.junit.Assert.assertSame;

public class DialogViewTest extends LauncherTestSupport {
    private final List<String> mEvents = new ArrayList<>();

    private final DialogView.OnHiddenListener mListener = new DialogView.OnHiddenListener() {
        @Override
        public void onHidden(int button, DialogView dialogView, DialogView.Element[] elements, DialogView.Button[] buttons) {
            // Reads elements[1] as a TextField, so every dialog given this listener must place a
            // text field second. button is the index of the pressed button, or -1 when the dialog
            // was closed by Back, as the assertion at the end shows.
            mEvents.add("hidden " + button + " " + ((DialogView.TextField) elements[1]).getValue());
        }
    };

    /** D-pad and taps on a dialog's field, check box and buttons; a dialog from a button stacks. */
    @Test
    public void dialogTakesKeysAndTaps() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        DialogView.TextField field = new DialogView.TextField("Name");
        field.setValue("abc");
        DialogView.show(mActivity, new DialogView.Element[]{new DialogView.LargeText("Title"), field,
                new DialogView.Checkbox("Check", false) {
                    @Override
                    public void onChange(boolean checked) {
                        mEvents.add("checked " + checked);
                    }
                }}, new DialogView.Button[]{
                new DialogView.Button("More") {
                    @Override
                    public boolean onClick(DialogView dialogView) {
                        DialogView.show(mActivity, new DialogView.Element[]{new DialogView.SmallText("Info"), new DialogView.TextField("Other")},
                                new DialogView.Button[0], mListener);
                        return true;
                    }
                },
                new DialogView.Button("Close") {
                    @Override
                    public boolean onClick(DialogView dialogView) {
                        dialogView.hide();
                        return true;
                    }
                }}, mListener);
        settle(300);
        DialogView dialog = DialogView.getShownDialog();
        assertEquals("Title|abc|Check|More|Close|", texts(dialog));

        // Down twice to the buttons, up to the check box and centre; down, right, left and centre on More.
        dpad("DDUC DRLC");
        assertEquals("Info|", texts(DialogView.getShownDialog()));
        press(KeyEvent.KEYCODE_BACK);
        // Back closed only the stacked "Info" dialog, so the first dialog is shown again.
        assertSame(dialog, DialogView.getShownDialog());

        // Child 2 of the elements is the check box, after the title and the field. The D-pad had
        // checked it, so this tap unchecks it.
        tap(((ViewGroup) dialog.findViewById(R.id.mediator_dialog_elements)).getChildAt(2));
        // Child 1 of the buttons is Close, which hides the dialog and reports button 1 with the
        // field's value "abc".
        tap(((ViewGroup) dialog.findViewById(R.id.mediator_dialog_buttons)).getChildAt(1));
        assertNull(DialogView.getShownDialog());
        // The stacked dialog's "Other" field had no value, so its entry is "hidden -1" followed by
        // an empty value after the space.
        assertEquals("[checked true, hidden -1 , checked false, hidden 1 abc]", mEvents.toString());
    }
}
