/*
 * On a television with a paid status, checks an app listed in the carousel that is not installed.
 * Centring it asks in Russian whether to install it, and confirming starts the package installer
 * on a downloaded apk. After the installed Zoo app is deleted, choosing it gives an error dialog
 * instead.
 */
package com.belledor.common.launcher.view;

import android.content.Intent;
import android.graphics.Color;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.view.DialogView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

import stubs.LauncherStart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InstallTest extends LauncherTestSupport {
    /** A missing paid app offers its install (applink download, installer); another missing app is an error. */
    @Test
    public void missingPaidAppInstallsOtherMissingAppIsAnError() throws Exception {
        mStatus = "paid";
        LauncherStart.makeTelevision();
        launch();
        ShadowPackageManager pm = shadowOf(mActivity.getPackageManager());
        LauncherStart.installApp(pm, "com.example.zoo", "Zoo", Color.RED);
        dpad("DLC");
        assertEquals("Cinema|TV Guide|Zoo|", carousel());
        dpad("C");
        assertEquals("Приложение не установлено|Установить его сейчас?|Установить|Отмена|", texts(DialogView.getShownDialog()));
        dpad("C");
        // The download has to finish before the next started activity can be read, hence the wait.
        settle(3000);
        Intent installer = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The centred entry is Cinema, the first in the carousel, so the file handed to the
        // installer must equal the cinema apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/apk/com.example.cinema.apk").toPath()),
                Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

        pm.deletePackage("com.example.zoo");
        // From Cinema, two steps right reach Zoo (Cinema, TV Guide, Zoo), which is now missing and
        // gives the error dialog rather than an install offer.
        dpad("RRC");
        assertEquals("Ошибка|Ошибка|OK|", texts(DialogView.getShownDialog()));
    }
}
