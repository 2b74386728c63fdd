/*
 * Checks the app update flow: setting the reported app version to an older one makes the launcher
 * offer an update. The dialog's centre button installs the downloaded package. A server that
 * cannot be reached turns a download into an error dialog, and moving right then pressing centre
 * cancels. The steps depend on one another in order, because each `pause().resume()` brings the
 * offer back for the next case.
 */
package com.belledor.common.base;

import android.Manifest;
import android.content.Intent;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.server.BaseServer;
import com.belledor.common.server.model.outcoming.HelloRequest;
import com.belledor.common.view.DialogView;
import com.belledor.common.view.LoadingView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.LauncherStart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends LauncherTestSupport {
    @After
    public void restoreVersion() {
        // Puts the shared static version back after each test, so a later test does not start with
        // an outdated version and get an update dialog it does not expect.
        HelloRequest.INSTANCE.app_version = HelloRequest.APP_VERSION;
    }

    /** An older app is offered the update; Update installs it, a failed download is an error, Cancel closes. */
    @Test
    public void updateOfferedDownloadedFailedAndCancelled() throws Exception {
        // Only a version older than the server's triggers the offer; the `@After` method undoes
        // this.
        HelloRequest.INSTANCE.app_version = "0.9";
        // the user allowed storage: Update asks for it again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        assertEquals("Доступна новая версия|Пожалуйста, обновите приложение. Версия приложения: 1.0. Версия на сервере: 1.0.|"
                + "Что нового:|Faster start, new wallpapers.|Обновить|Отмена|", texts(DialogView.getShownDialog()));
        // The centre key presses the dialog's focused button, here Update; the one-second settle
        // gives the download time to finish.
        dpad("C");
        settle(1000);
        // The install request is read from the application, not the activity, and must be the
        // package-archive type with the same bytes as the server's stub package.
        Intent installer = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/apk/update.apk").toPath()),
                Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertNull(DialogView.getShownDialog());

        // Resuming makes the offer show again, which the next centre press relies on.
        mController.pause().resume();
        settle(1000);
        // Points the server somewhere nothing answers, so the second Update must fail.
        BaseServer.SERVER_URL = "127.0.0.1:1";
        dpad("C");
        settle(1000);
        assertEquals("Ошибка|Ошибка при загрузке обновления|OK|", texts(DialogView.getShownDialog()));
        dpad("C");
        assertNull(DialogView.getShownDialog());

        // Points back at the running test server, so the next resume shows the offer again instead
        // of an error.
        LauncherStart.pointAt(mServer);
        mController.pause().resume();
        settle(1000);
        // Right moves focus to Cancel and centre presses it, so no installer may start.
        dpad("RC");
        assertNull(DialogView.getShownDialog());
        assertNull(shadowOf(mActivity.getApplication()).getNextStartedActivity());

        // an update file that cannot be opened: the loading goes and the next hello offers it again
        File update = MediatorApplication.getInstance().getUpdateFile();
        // Replaces the update file with a directory of the same name, so the download cannot write
        // to it.
        update.delete();
        assertTrue(update.mkdir());
        mController.pause().resume();
        settle(1000);
        dpad("C");
        settle(2000);
        // The loading view must not stay on screen after the failure.
        assertNull(mActivity.findViewById(LoadingView.LAYOUT_ID));
        mController.pause().resume();
        settle(1000);
        assertTrue(texts(DialogView.getShownDialog()).startsWith("Доступна новая версия|"));
    }
}
