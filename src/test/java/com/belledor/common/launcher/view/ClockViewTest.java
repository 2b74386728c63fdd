/*
 * Launches the launcher and checks its clock view, which shows the time and a Russian weekday and
 * date. On each 5-second tick of the main looper, the time switcher moves to a different child
 * view, and the texts match the current time.
 */
package com.belledor.common.launcher.view;

import android.os.Looper;
import android.view.View;
import android.widget.TextSwitcher;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.launcher.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class ClockViewTest extends LauncherTestSupport {
    /** The time and the Russian "weekday, day month", written again every 5 s. */
    @Test
    public void showsTimeAndDateRefreshedEveryFiveSeconds() throws Exception {
        launch();
        View clock = mActivity.findViewById(R.id.clock_view);
        TextSwitcher time = (TextSwitcher) clock.findViewById(R.id.clock_time_text_switcher);
        for (int i = 0; i < 2; i++) {
            View shown = time.getCurrentView();
            // Advancing the main looper by 5 s runs one clock refresh. A TextSwitcher puts each
            // new text into its other child, so the current view must differ from the one seen
            // before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNotSame(shown, time.getCurrentView());
            // The "|" characters are not pattern letters, so SimpleDateFormat copies them as
            // written; they match the separator that texts() puts after each shown text.
            assertEquals(new SimpleDateFormat("HH:mm|EEEE, d MMMM|", new Locale("ru")).format(new Date()), texts(clock));
        }
    }
}
