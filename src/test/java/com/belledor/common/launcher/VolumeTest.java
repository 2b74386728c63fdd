/*
 * Checks the volume keys: each press moves the music stream by 5 of a maximum of 100 and shows an
 * overlay with the level and an icon. The overlay hides after a pause. The level stops at 100 and
 * at 0, so the next step starts from there.
 */
package com.belledor.common.launcher;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.belledor.common.R;
import com.belledor.common.view.ProgressView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.LauncherStart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VolumeTest extends LauncherTestSupport {
    private AudioManager mAudio;

    @Test
    public void volumeKeysShowOverlayAndStepMusicBy5Percent() throws Exception {
        // Volume steps are only checked as percentages because `startAtVolume` sets the maximum to
        // 100.
        startAtVolume(50);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(55, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View overlay = mActivity.findViewById(R.id.mediator_volume_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(55, ((ProgressView) overlay.findViewById(R.id.mediator_volume_progress_view)).getProgress());
        // At 55 the icon is the high one; after two downs, at 45, it is the medium one.
        assertEquals(R.drawable.ic_volume_high, icon());
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(45, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_medium, icon());
        // After 3.5 seconds without keys the overlay is gone.
        settle(3500);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void volumeClampsAtFullAndZero() throws Exception {
        // From 98, up stops at 100, so down gives 95 instead of 93.
        startAtVolume(98);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(95, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));

        mController.pause().stop().destroy();
        // From 2, down stops at 0 with the low icon, and up then gives 5.
        startAtVolume(2);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(R.drawable.ic_volume_low, icon());
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(5, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void startAtVolume(int volume) throws Exception {
        mAudio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The maximum and start level are set before launch, so the launcher reads them at start.
        shadowOf(mAudio).setStreamMaxVolume(100);
        shadowOf(mAudio).setStreamVolume(volume);
        LauncherStart.makeTelevision();
        launch();
    }

    private int icon() {
        ImageSwitcher switcher = (ImageSwitcher) mActivity.findViewById(R.id.mediator_volume_image_switcher);
        // The icon is identified by the resource it was created from, not by its pixels.
        return shadowOf(((ImageView) switcher.getCurrentView()).getDrawable()).getCreatedFromResId();
    }
}
