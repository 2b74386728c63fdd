package stubs;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belledor.common.R;
import com.belledor.common.menu.posters.PostersMenuItem;
import com.belledor.common.server.BaseServer;
import com.belledor.common.view.CentralRecyclerView;
import com.belledor.pda4.launcher.Pda4LauncherActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the Android TV that hosts the launcher. It starts the
 * stand-in servers on loopback, points the app at them, installs the apps that stubs/data lists,
 * launches the launcher activity as the manifest does, and prints the home screen and a
 * screenshot's path. Run: mvn -B -q test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    /** Installs the apps of the stand-in's data on the simulated TV, launchable and leanback. */
    public static void installApps(JSONArray apps) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            installApp(pm, app.getString("package"), app.getString("label"), Color.HSVToColor(new float[]{i * 110, 0.6f, 0.8f}));
        }
    }

    public static void installApp(ShadowPackageManager pm, String pkg, String label, int color) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(component);
        for (String category : new String[]{Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            try {
                pm.addIntentFilterForActivity(component, filter);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        pm.setApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
    }

    /** A TV: television UI mode and no touchscreen. */
    public static void makeTelevision() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Points the app, and the weather hosts through the JVM's http proxy, at the stand-in. */
    public static void pointAt(StubServer server) {
        BaseServer.SERVER_PROTOCOL = "http";
        BaseServer.SERVER_URL = "127.0.0.1:" + server.getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /**
     * Frames follow the simulated clock, as a display's do. Otherwise Robolectric runs them back to
     * back while an animation never ends (loading dots, a GIF), and the looper is never idle.
     */
    public static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper while background requests finish. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void settleQuietly(long millis) {
        try {
            settle(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The launcher's intent, as the system starts it from the manifest's HOME filter. */
    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClassName(RuntimeEnvironment.getApplication(), Pda4LauncherActivity.class.getName());
    }

    /** The titles of all the carousel's items, joined by '|'. */
    public static String carousel(Activity activity) {
        CentralRecyclerView.Adapter adapter = ((CentralRecyclerView) activity.findViewById(R.id.launcher_apps)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getRealItemsCount(); i++)
            out.append(((PostersMenuItem) adapter.getItem(i)).getText()).append('|');
        return out.toString();
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (!id.isEmpty()) {
            System.out.println(indent + id + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
    }

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        try {
            pointAt(server);
            pauseFrames();
            makeTelevision();
            installApps(server.getInstalled());

            Activity activity = Robolectric.buildActivity(Pda4LauncherActivity.class, homeIntent()).setup().get();
            settle(8000);

            // A display draws every frame: the carousel learns its centre item (and title) there, and
            // view animations move on.
            View decor = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            for (int frame = 0; frame < 20; frame++) {
                decor.draw(new Canvas(shot));
                settle(50);
            }
            System.out.println("Home screen:");
            print(decor, "  ");
            System.out.println("Carousel items: " + carousel(activity));

            decor.draw(new Canvas(shot));
            File file = new File("target/launcher-start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }
}
