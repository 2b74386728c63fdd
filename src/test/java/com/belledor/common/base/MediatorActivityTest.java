package com.belledor.common.base;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.pda4.launcher.Pda4LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MediatorActivityTest extends LauncherTestSupport {
    private final List<String> mHeard = new ArrayList<>();

    @Test
    public void serializesReadsBackDeletesAndRemovesCorruptFile() throws Exception {
        MediatorActivity activity = Robolectric.buildActivity(Pda4LauncherActivity.class).get();
        activity.serializeObject(new ArrayList<>(Arrays.asList("a", "b")), "list");
        assertEquals(Arrays.asList("a", "b"), activity.deserializeObject("list"));
        activity.deleteSerialized("list");
        assertNull(activity.deserializeObject("list"));

        FileOutputStream out = activity.openFileOutput("corrupt", 0);
        out.write("not serialized".getBytes());
        out.close();
        assertNull(activity.deserializeObject("corrupt"));
        assertFalse(activity.getFileStreamPath("corrupt").exists());
    }

    private MediatorAsync<String> async(final String result, final long millis) {
        return new MediatorAsync<String>() {
            @Override
            protected String task() throws Exception {
                Thread.sleep(millis);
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
        assertEquals("[done, failed]", mHeard.toString());

        MediatorAsync<String> slow = async("slow", 5000);
        layout.executeAsync(slow);
        layout.cancelAsyncs();
        settle(500);
        assertTrue(slow.isCancelled());
        assertFalse(done.isCancelled());
        assertEquals(2, mHeard.size());
    }
}
