/*
 * Launches a paid launcher and checks the weather view. It must be visible, read the temperature,
 * place and condition in Russian, and show the cloudy icon resource in its image switcher.
 */
package com.belledor.common.launcher.view;

import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.launcher.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WeatherViewTest extends LauncherTestSupport {
    /** A paid launcher shows the weather of the place the geo service names, in Russian. */
    @Test
    public void paidShowsWeatherOfThePlace() throws Exception {
        mStatus = "paid";
        launch();
        View weather = mActivity.findViewById(R.id.weather_view);
        assertEquals(View.VISIBLE, weather.getVisibility());
        assertEquals("+13\u00a0\u00b0C|Москва, облачно с прояснениями|", texts(weather));
        ImageView icon = (ImageView) ((ImageSwitcher) weather.findViewById(R.id.weather_image_switcher)).getCurrentView();
        // getCreatedFromResId tells which drawable resource the icon was made from, so the exact
        // icon is checked, not just that one is shown.
        assertEquals(R.drawable.ic_weather_cloudy, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
