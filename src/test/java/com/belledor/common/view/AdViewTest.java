package com.belledor.common.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belledor.common.R;
import com.belledor.common.base.MediatorApplication;
import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.server.BaseServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import stubs.LauncherStart;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdViewTest extends LauncherTestSupport {
    private static final Set<String> URLS = new HashSet<>(Arrays.asList(
            "http://shop.example/sale", "http://travel.example/", "http://blink.example/"));

    /** Ads saved and shown in turn; a choice opens and reports; restored at the next start. */
    @Test
    public void adsTurnReportClicksAndComeBackAfterRestart() throws Exception {
        launch();
        File dir = MediatorApplication.getInstance().getAdsDir();
        assertEquals(new HashSet<>(Arrays.asList("sale.png", "travel.png", "blink.gif")), new HashSet<>(Arrays.asList(dir.list())));
        dpad("U");
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < 3; i++)
            opened.add(choose());
        assertEquals(URLS, opened);
        assertEquals("111", "" + mServer.getClicks(1) + mServer.getClicks(2) + mServer.getClicks(3));

        // the next start, with no server, rebuilds the list from the preferences
        mController.pause().stop().destroy();
        BaseServer.SERVER_URL = "127.0.0.1:1";
        launch();
        dpad("U");
        assertTrue(URLS.contains(choose()));
    }

    /** An image whose download failed is fetched again with the next list. */
    @Test
    public void failedImageIsFetchedWithNextList() throws Exception {
        // the stand-in's data without one image, which comes back after the first list
        final Path data = Files.createTempDirectory("stubs");
        final Path source = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator)
                if (!file.endsWith("blink.gif"))
                    Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        StubServer server = new StubServer(data.toFile());
        try {
            LauncherStart.pointAt(server);
            launch();
            File dir = MediatorApplication.getInstance().getAdsDir();
            assertFalse(new File(dir, "blink.gif").exists());
            Files.copy(source.resolve("ads/blink.gif"), data.resolve("ads/blink.gif"));
            // the list comes again after 100 turns
            for (int turn = 0; turn < 100; turn++)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settle(1500);
            assertTrue(new File(dir, "blink.gif").isFile());
        } finally {
            server.stop();
        }
    }

    /** Before any image, the empty image view keeps its scale. */
    @Test
    public void emptyImageKeepsItsScale() throws Exception {
        BaseServer.SERVER_URL = "127.0.0.1:1";
        launch();
        View ad = mActivity.findViewById(R.id.ad_view);
        View image = ad.findViewById(R.id.mediator_ad_gif_view);
        ad.draw(new Canvas(Bitmap.createBitmap(ad.getWidth(), ad.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(0, image.getWidth());
        assertEquals(1f, image.getScaleX(), 0);
    }

    /** The next ad's turn, fitted to its place, then centre on it: the URL the chooser opens. */
    private String choose() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View ad = mActivity.findViewById(R.id.ad_view);
        View image = ad.findViewById(R.id.mediator_ad_gif_view);
        ad.draw(new Canvas(Bitmap.createBitmap(ad.getWidth(), ad.getHeight(), Bitmap.Config.ARGB_8888)));
        // drawn at its own size (no test image has the place's) and scaled to fill the place
        assertNotEquals(ad.getWidth(), image.getWidth());
        assertEquals(ad.getWidth(), image.getWidth() * image.getScaleX(), 1);
        dpad("C");
        Intent chooser = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }
}
