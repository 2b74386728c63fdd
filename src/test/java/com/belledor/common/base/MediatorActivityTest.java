/*
 * Robolectric tests of the base activity, application and layout: object serialization to private
 * files, start-up when the external folder cannot be made, a refused storage permission not being
 * asked again, and background tasks run and cancelled through a layout. The async helper builds
 * tasks that sleep and then either return a string or throw, and each callback records its result
 * or the exception's message in mHeard, so the tests tell by its contents and size which callbacks
 * ran.
 */
package com.belledor.common.base;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.pda4.launcher.Pda4LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediatorActivityTest extends LauncherTestSupport {
    /**
     * Entries appear in the order the callbacks ran.
     */
    private final List<String> mHeard = new ArrayList<>();

    @Test
    public void serializesReadsBackDeletesAndRemovesCorruptFile() throws Exception {
        // Built without lifecycle calls; only the activity's file and serialization methods are
        // used.
        MediatorActivity activity = Robolectric.buildActivity(Pda4LauncherActivity.class).get();
        activity.serializeObject(new ArrayList<>(Arrays.asList("a", "b")), "list");
        assertEquals(Arrays.asList("a", "b"), activity.deserializeObject("list"));
        activity.deleteSerialized("list");
        assertNull(activity.deserializeObject("list"));

        // Mode 0 is Context.MODE_PRIVATE; these bytes are not a serialized object, so reading must
        // return null and, as asserted below, delete the file.
        FileOutputStream out = activity.openFileOutput("corrupt", 0);
        out.write("not serialized".getBytes());
        out.close();
        assertNull(activity.deserializeObject("corrupt"));
        assertFalse(activity.getFileStreamPath("corrupt").exists());
    }

    /** Without the external folder (no storage right) the app still gets its preferences. */
    @Test
    public void appStartsWhenExternalFolderCannotBeMade() throws Exception {
        // a plain file: no folder can be made under it
        File file = File.createTempFile("external", ".file");
        // The external directory points at a file, so making a folder there fails.
        ShadowEnvironment.setExternalStorageDirectory(file.toPath());
        MediatorApplication app = new MediatorApplication();
        // attachBaseContext is protected, so reflection gives the application its base context
        // before onCreate, as the system would.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        app.verifyInitialized();
        assertNotNull(app.getPublicPreferences());
    }

    /** A refused storage right is not asked for again and again. */
    @Test
    public void refusedStorageRightIsNotAskedAgain() throws Exception {
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertNotNull(request);
        // Answers the last request as denied; the same request object afterwards means no new
        // request was made.
        mActivity.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(request, shadowOf(mActivity).getLastRequestedPermission());
    }

    private MediatorAsync<String> async(final String result, final long millis) {
        return new MediatorAsync<String>() {
            @Override
            protected String task() throws Exception {
                Thread.sleep(millis);
                // A null result means failure: the callback gets an IOException whose message
                // "failed" is recorded.
                if (result == null) throw new IOException("failed");
                return result;
            }

            @Override
            protected void callback(Exception exception, String result) {
                mHeard.add(exception != null ? exception.getMessage() : result);
            }
        };
    }

    @Test
    public void executeAsyncCallsBackAndCancelAsyncsCancelsRunning() throws Exception {
        launch();
        MediatorLayout layout = new MediatorLayout(mActivity) {
        };
        MediatorAsync<String> done = async("done", 0);
        layout.executeAsync(done);
        layout.executeAsync(async(null, 0));
        settle(1000);
        // Both tasks finished within the settle, the success callback before the failure's.
        assertEquals("[done, failed]", mHeard.toString());

        MediatorAsync<String> slow = async("slow", 5000);
        layout.executeAsync(slow);
        // Cancels while the 5-second sleep runs; 500 ms later the slow task is cancelled, its
        // callback adds nothing so the size stays 2, and the finished task is not marked
        // cancelled.
        layout.cancelAsyncs();
        settle(500);
        assertTrue(slow.isCancelled());
        assertFalse(done.isCancelled());
        assertEquals(2, mHeard.size());
    }
}
