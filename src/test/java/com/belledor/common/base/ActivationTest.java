package com.belledor.common.base;

import com.belledor.common.R;
import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.view.DialogView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ActivationTest extends LauncherTestSupport {
    /** Settings > Activation: Send with no e-mail shows an error; one typed on the keyboard is sent. */
    @Test
    public void emailTypedOnKeyboardIsSent() throws Exception {
        LauncherStart.makeTelevision();
        launch();
        dpad("DC DDC");
        DialogView activation = DialogView.getShownDialog();
        assertTrue(texts(activation), texts(activation).startsWith(mActivity.getString(R.string.activation)));

        // Send with the field empty: the stand-in refuses it and an error stacks on the dialog.
        dpad("DC");
        settle(1000);
        assertEquals(mActivity.getString(R.string.info) + "|" + mActivity.getString(R.string.error) + "|OK|",
                texts(DialogView.getShownDialog()));
        dpad("C");
        assertEquals(activation, DialogView.getShownDialog());

        // Up to the field, centre opens the keyboard: "1", symbols, "@", "2", then Enter.
        dpad("UC C DDDDC UUURC UC DDDDRRRRC");
        assertTrue(texts(activation), texts(activation).contains("1@2"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            dpad("DC");
            settle(1000);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("code sent to 1@2"));
        assertTrue(texts(DialogView.getShownDialog()).contains(mActivity.getString(R.string.code_sent)));
        // OK on the info closes the activation dialog under it too.
        dpad("C");
        assertNull(DialogView.getShownDialog());
    }
}
