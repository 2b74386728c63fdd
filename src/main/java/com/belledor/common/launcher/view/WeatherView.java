/*
 * Shows a temperature, an icon and a "city, description" status, fetched off the UI thread by an
 * AsyncTask and refreshed every ten minutes. update starts a fresh task and re-posts itself. The
 * background step finds the location from the device's IP address and then asks for the current
 * weather at those coordinates. onPostExecute writes the result into the three switchers only when
 * the fetch succeeded.
 */
package com.belledor.common.launcher.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;
import android.widget.TextSwitcher;

import com.belledor.common.base.MediatorLayout;
import com.belledor.common.launcher.R;
import com.belledor.common.util.LangUtil;
import com.belledor.common.util.NetworkUtil;
import com.belledor.common.util.ViewActivationUtil;

import org.json.JSONObject;

public class WeatherView extends MediatorLayout {
    private ImageSwitcher mWeatherImageSwitcher;
    private TextSwitcher mTemperatureTextSwitcher;
    private TextSwitcher mStatusTextSwitcher;
    private Runnable mUpdateRunnable;
    private WeatherAsync mWeatherAsync;

    public WeatherView(Context context) {
        super(context);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initialize() {
        mLayoutInflater.inflate(R.layout.layout_weather, this, true);

        mWeatherImageSwitcher = (ImageSwitcher) findViewById(R.id.weather_image_switcher);
        mTemperatureTextSwitcher = (TextSwitcher) findViewById(R.id.weather_temperature_text_switcher);
        mStatusTextSwitcher = (TextSwitcher) findViewById(R.id.weather_status_text_switcher);

        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };

        update();
    }

    /**
     * Maps an icon code such as "10d" to a drawable: the first two characters give the number (10
     * → rainy), and a trailing "n" marks night, which only changes code 1 (night instead of
     * sunny). Numbers with no case fall back to the sunny icon.
     */
    private int getIcon(String icon) {
        int iconResourceId;
        boolean isNight = icon.endsWith("n");
        int iconNumber = Integer.parseInt(icon.substring(0, 2));
        switch (iconNumber) {
            case 1:
                iconResourceId = isNight ? R.drawable.ic_weather_night : R.drawable.ic_weather_sunny;
                break;
            case 2:
                iconResourceId = R.drawable.ic_weather_partlycloudy;
                break;
            case 3:
            case 4:
                iconResourceId = R.drawable.ic_weather_cloudy;
                break;
            case 9:
                iconResourceId = R.drawable.ic_weather_pouring;
                break;
            case 10:
                iconResourceId = R.drawable.ic_weather_rainy;
                break;
            case 11:
                iconResourceId = R.drawable.ic_weather_lightning;
                break;
            case 13:
                iconResourceId = R.drawable.ic_weather_snowy;
                break;
            case 50:
                iconResourceId = R.drawable.ic_weather_fog;
                break;
            default:
                iconResourceId = R.drawable.ic_weather_sunny;
        }
        return iconResourceId;
    }

    private void update() {

        // A task still in the RUNNING state is asked to cancel, with interruption, before the
        // replacement starts.
        if (mWeatherAsync != null && mWeatherAsync.getStatus() == AsyncTask.Status.RUNNING) {
            mWeatherAsync.cancel(true);
        }

        mWeatherAsync = new WeatherAsync();
        mWeatherAsync.execute();

        // 10 × 60000 ms = 600000 ms, a ten-minute refresh interval.
        postDelayed(mUpdateRunnable, 10 * 60000);
    }

    public ViewActivationUtil.Builder activate() {
        return ViewActivationUtil.beginSet().activate(this);
    }

    public ViewActivationUtil.Builder deactivate() {
        return ViewActivationUtil.beginSet().deactivate(this);
    }

    /**
     * Plain holder that carries the fetched values from the background step to onPostExecute.
     */
    private static class Weather {
        public double temperature;
        public String icon;
        public String status;
    }

    private class WeatherAsync extends AsyncTask<Void, Void, Weather> {

        @Override
        protected Weather doInBackground(Void... params) {
            Weather weather;
            try {
                weather = new Weather();

                // The first request gives city, latitude and longitude for the caller's IP
                // address, with names in the language LangUtil reports.
                JSONObject ipData = NetworkUtil.getJSONObject("http://ip-api.com/json/?fields=city,lat,lon&lang=" + LangUtil.getLang());

                double lat = ipData.getDouble("lat");
                double lon = ipData.getDouble("lon");
                String location = ipData.getString("city");

                // The second request asks for the current weather at those coordinates in metric
                // units, so temp is in degrees Celsius.
                JSONObject data = NetworkUtil.getJSONObject(
                        String.format("http://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric&lang=" + LangUtil.getLang(), lat, lon)
                );

                // Math.round makes the temperature whole, e.g. 3.6 → 4.0, so the later int cast
                // drops nothing.
                weather.temperature = Math.round(data.getJSONObject("main").getDouble("temp"));
                weather.status = location + ", " + data.getJSONArray("weather").getJSONObject(0).getString("description");
                weather.icon = data.getJSONArray("weather").getJSONObject(0).getString("icon");
            } catch (Exception e) {
                e.printStackTrace();
                // Any network or JSON failure yields null, which onPostExecute treats as keeping
                // the current display.
                weather = null;
            }

            return weather;
        }

        @Override
        protected void onPostExecute(Weather weather) {
            if (weather != null) {
                mWeatherImageSwitcher.setImageResource(getIcon(weather.icon));
                // The prefix is "+" only above zero; negative values carry their own minus from
                // the int, and zero gets none: 4 → "+4 °C", -2 → "-2 °C", 0 → "0 °C", with a
                // non-breaking space before the degree sign.
                mTemperatureTextSwitcher.setText(String.format("%s%s\u00a0\u00b0C", weather.temperature == 0 ? "" : weather.temperature > 0 ? "+" : "", (int) weather.temperature));
                // status always begins with the city and ", ", so it is never empty and its first
                // character can be upper-cased.
                mStatusTextSwitcher.setText(weather.status.substring(0, 1).toUpperCase() + weather.status.substring(1));
            }
        }
    }

}
