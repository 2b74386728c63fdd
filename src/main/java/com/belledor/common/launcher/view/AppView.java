/*
 * Drives a remote-controlled launcher screen: a carousel of app posters for one group, a bottom
 * tab row that picks the group or opens a vertical settings menu, ad, weather and clock widgets,
 * and a wallpaper picker. showApplicationGroup fills the carousel from a per-group SQLite table,
 * or from PackageManager for the all group, and reloadApps then checks it against the installed
 * packages. AppLoaderAsync refetches the server's paid and god app lists every 60 seconds and
 * files their categories into the tables. Keys dispatch on mMenuLevel, and each level change goes
 * through setMenuLevel so refreshControlState moves focus.
 */
package com.belledor.common.launcher.view;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.belledor.common.base.MediatorApplication;
import com.belledor.common.base.MediatorLayout;
import com.belledor.common.base.MediatorPreferences;
import com.belledor.common.launcher.LauncherActivity;
import com.belledor.common.launcher.R;
import com.belledor.common.menu.base.BaseMenuHolder;
import com.belledor.common.menu.horizontal.HorizontalMenuItem;
import com.belledor.common.menu.horizontal.HorizontalMenuItemIcon;
import com.belledor.common.menu.horizontal.HorizontalMenuItemText;
import com.belledor.common.menu.horizontal.HorizontalMenuWrapper;
import com.belledor.common.menu.posters.PostersMenuHolder;
import com.belledor.common.menu.posters.PostersMenuItem;
import com.belledor.common.menu.posters.PostersMenuItemDrawable;
import com.belledor.common.menu.posters.PostersMenuItemRes;
import com.belledor.common.menu.posters.PostersMenuWrapper;
import com.belledor.common.menu.vertical.VerticalMenuItem;
import com.belledor.common.menu.vertical.VerticalMenuWrapper;
import com.belledor.common.server.model.incoming.AppsResponse;
import com.belledor.common.server.model.incoming.PaymentStatus;
import com.belledor.common.util.NetworkUtil;
import com.belledor.common.util.RC;
import com.belledor.common.util.StringUtil;
import com.belledor.common.util.ViewActivationUtil;
import com.belledor.common.view.AdView;
import com.belledor.common.view.CentralRecyclerView;
import com.belledor.common.view.DialogView;
import com.belledor.common.view.LoadingView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({"unused", "Convert2Diamond"})
public class AppView extends MediatorLayout {

    // Group codes. Each value is also used verbatim as the name of that group's SQLite table,
    // created in ApplicationsTypesDbHelper.onCreate, and is what mLastApplicationType holds.
    public static final String APPLICATIONS_FAVORITES = "favorites";
    public static final String APPLICATIONS_ALL = "all_apps";
    public static final String APPLICATIONS_TELEVISION = "television";
    public static final String APPLICATIONS_VIDEO = "video";
    public static final String APPLICATIONS_MUSIC = "music";
    public static final String APPLICATIONS_OTHERS = "games";
    public static final String APPLICATIONS_HOME = "smart_home";
    public static final String APPLICATIONS_UTILITIES = "utilities";



    // Launcher entry for one package. equals and hashCode use only packageName, so the HashSet in
    // getAllApplications merges entries for the same package, and Arrays.equals in AppLoaderAsync
    // ignores title and icon changes; compareTo orders entries by display name for
    // Collections.sort.
    private class Application implements Comparable<Application> {

        String packageName;
        public String name;
        public Drawable icon;
        /**
         * Group codes from the server. Only the four-argument constructor sets them, so they are
         * null for entries built from PackageManager, and the seeding loops check for null.
         */
        String[] categories;

        Application(String packageName, String name, Drawable icon) {
            this.packageName = packageName;
            this.name = name;
            this.icon = icon;
        }

        Application(String packageName, String name, Drawable icon, String[] categories) {
            this.packageName = packageName;
            this.name = name;
            this.icon = icon;
            this.categories = categories;
        }

        @Override
        public int compareTo(@NonNull Application another) {
            // Plain String.compareTo is case-sensitive by code point: "Zebra" sorts before "apple"
            // because 'Z' (90) is lower than 'a' (97).
            return name.compareTo(another.name);
        }

        @Override
        public boolean equals(Object o) {
            // True for the same object or for another Application with an equal package name;
            // display name, icon and categories play no part.
            return super.equals(o) || (o instanceof Application && ((Application) o).packageName.equals(packageName));
        }

        @Override
        public int hashCode() {
            return packageName != null ? packageName.hashCode() : 0;
        }
    }

    // Builds the blurred backdrop from an icon. The source is scaled to a tenth and drawn into the
    // middle 70% of that small canvas, leaving a transparent margin for the blur to spread into,
    // and blurring at a tenth of the size gives a much wider apparent blur than radius 7.5 alone.
    // Example: a 1920x1080 source gives a 192x108 canvas, okWidth 134, okHeight 76 and the drawing
    // rectangle (29,16)-(163,92).
    public static Bitmap myblur(Bitmap src, Context context) {
        final float BITMAP_SCALE = 0.1f;
        final float BLUR_RADIUS = 7.5f;
        int width = Math.round(src.getWidth() * BITMAP_SCALE);
        int height = Math.round(src.getHeight() * BITMAP_SCALE);
        Bitmap inBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(inBitmap);
        final int okWidth = Math.round(width * 0.7f);
        final int okHeight = Math.round(height * 0.7f);
        Rect sRect = new Rect((width - okWidth) / 2, (height - okHeight) / 2, (width + okWidth) / 2, (height + okHeight) / 2);
        canvas.drawBitmap(src, null, sRect, null);
        canvas.save();
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap);
        RenderScript rs = RenderScript.create(context);
        // U8_4 matches the four bytes per pixel of ARGB_8888, the config both allocations are made
        // from.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
        // ScriptIntrinsicBlur accepts radii above 0 up to 25; this one is applied in pixels of the
        // reduced bitmap.
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn); theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBitmap);
        // each call makes its own context and allocations, so they are released here
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        Canvas canvasO = new Canvas(outBitmap);
        // Vignette: MULTIPLY gives alpha Sa*Da and colour Sc*Dc, so the opaque white centre leaves
        // pixels unchanged and the transparent rim fades them out. The radius is height/2 and
        // CLAMP keeps the rim colour beyond it, so for 192x108 every pixel more than 54 px from
        // (96,54), such as all columns left of x=42, ends fully transparent.
        Shader shader = new RadialGradient(width / 2, height / 2, height / 2, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        paint.setDither(true);
        paint.setShader(shader);
        canvasO.drawRect(0, 0, width, height, paint);
        canvasO.save();
        return outBitmap;
    }

    // Poster for one Application. Outside selection a click launches the app; in either selection
    // level it toggles checked, which endSelectApps later reads to add the package to the group or
    // remove it. A long click opens the system details screen for the package.
    private class ApplicationPostersMenuItem extends PostersMenuItemDrawable {

        public Application application;
        boolean checked;

        ApplicationPostersMenuItem(Application app) {
            application = app;
        }


        @Override
        public void onClick(BaseMenuHolder viewHolder) {
            if (mMenuLevel == MENU_LEVEL_APPLICATION_SELECTION || mMenuLevel == MENU_LEVEL_APPLICATION_SELECTION_OK) {
                checked = !checked;
                if (viewHolder != null) {
                    View checkedImageView = viewHolder.itemView.findViewById(R.id.check_image_view);
                    if (checkedImageView != null) {
                        // Only the mark's alpha changes; the poster stays bound, so the new state
                        // shows without rebinding.
                        checkedImageView.setAlpha(checked ? 1 : 0);
                        viewHolder.itemView.requestLayout();
                    }
                }
            } else {
                launchApplication(application.packageName);
            }
        }

        @Override
        public void onLongClick(BaseMenuHolder viewHolder) {
            showApplicationInfo(application.packageName);
        }


        @Override
        public void onBind(BaseMenuHolder holder) {
            if (holder != null) {
                View checkedImageView = holder.itemView.findViewById(R.id.check_image_view);
                if (checkedImageView != null) {
                    // A rebound holder shows the mark only at MENU_LEVEL_APPLICATION_SELECTION; at
                    // the OK level a newly bound poster shows none, while checked keeps its value.
                    checkedImageView.setAlpha(checked && mMenuLevel == MENU_LEVEL_APPLICATION_SELECTION ? 1 : 0);
                    holder.itemView.requestLayout();
                }
            }
        }

        @Override
        public Drawable getDrawable() {
            return application.icon;
        }

        @Override
        public String getText() {
            return  application.name;
        }

        /**
         * Side of the bitmap that an icon which is not one is drawn into for the blur.
         */
        static final int ICON_SIZE = 128;

        /**
         * The centred poster's icon becomes the blurred backdrop. Bitmap icons are blurred
         * directly; others are first rendered into a 128x128 bitmap, which myblur reduces to 13x13
         * (128 * 0.1 = 12.8, rounded) with a 9x9 drawing area.
         */
        @Override
        public void onSelect(BaseMenuHolder holder) {
            Drawable drawable = getDrawable();
            // an icon that failed to load leaves no blur; one that is not a bitmap is drawn into one
            if (drawable == null) {
                mBgBlurImageSwitcher.setImageDrawable(null);
                return;
            }
            Bitmap myBitmap;
            if (drawable instanceof BitmapDrawable) {
                myBitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                myBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
                // The drawable is shared with the poster view, so its bounds are saved and put
                // back after drawing at 128x128; otherwise the poster would draw it at that size.
                Rect bounds = drawable.copyBounds();
                drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                drawable.draw(new Canvas(myBitmap));
                drawable.setBounds(bounds);
            }
            myBitmap = myblur(myBitmap, getContext());
            mBgBlurImageSwitcher.setImageDrawable(new BitmapDrawable(myBitmap));
        }
    }

    // Wallpaper choices, built once in initialize; startSelectBg shows them in the carousel and
    // refreshBg looks a stored code up in them.
    private List<PostersMenuItem> mBgPostersMenuItems;

    // One wallpaper: mCode is what endSelectBg stores under launcher_bg_code, mSmDrawableId is the
    // thumbnail shown as the poster, and mDrawableId is the full image loaded when the poster is
    // centred. A click ends selection and keeps the centred wallpaper.
    private class BgPostersMenuItem extends PostersMenuItemRes {

        private String mCode;
        private String mName;
        private int mDrawableId;
        private int mSmDrawableId;

        BgPostersMenuItem(String code, String name, int drawableId, int smDrawableId) {
            mCode = code;
            mName = name;
            mDrawableId = drawableId;
            mSmDrawableId = smDrawableId;
        }

        @Override
        public void onClick(BaseMenuHolder viewHolder) {
            endSelect(true);
        }

        @Override
        public int getDrawableResourceId() {
            return mSmDrawableId;
        }

        @Override
        public String getText() {
            return mName;
        }

        @Override
        public void onSelect(BaseMenuHolder holder) {
            // Previews the full image by loading it into the switcher's hidden view and then
            // flipping to it, so the old wallpaper stays until the switch; fit() waits until that
            // view has been measured.
            Picasso
                    .with(getContext())
                    .load(mDrawableId)
                    .fit()
                    .centerCrop()
                    .into((ImageView) mBgImageSwitcher.getNextView())
            ;
            mBgImageSwitcher.showNext();
        }
    }

    // When true, groups other than all get no trailing add poster. Read from the activity's
    // private preferences in initialize and read again when the about dialog closes.
    private boolean mDisallowEdit;
    // Server-listed apps with server titles, icons and categories. Both start empty, are replaced
    // as whole arrays by AppLoaderAsync and are scanned by isPaidApplication and isGodApplication;
    // createApplication returns these entries ahead of PackageManager data.
    private Application[] mPaidApplications;
    private Application[] mGodApplications;
    private ApplicationsTypesDbHelper mDbHelper;
    // Posters now in the carousel. showApplicationGroup and startSelectApps replace the list,
    // reloadApps edits it in place, and endSelectApps reads its checked flags.
    private LinkedList<PostersMenuItem> mItems;

    private VerticalMenuWrapper mVerticalMenuWrapper;
    private ImageSwitcher mBgBlurImageSwitcher;
    private ImageSwitcher mBgImageSwitcher;
    private TextView mChooseAppTextView;
    private AdView mAdView;
    private WeatherView mWeatherView;
    private PostersMenuWrapper mApplicationsPostersMenuWrapper;
    private View mSelectionOkView;
    private ClockView mClockView;
    private HorizontalMenuWrapper mBottomMenuWrapper;

    // Group code last shown; null until the first showApplicationGroup in initialize. Tab labels,
    // the selection title and the table that endSelectApps writes all follow it.
    private String mLastApplicationType;
    // Which widget takes keys; one of the MENU_LEVEL_ constants. Apart from its first assignment
    // in initialize it changes only through setMenuLevel, which keeps the focus styling in step.
    private int mMenuLevel;

    public AppView(Context context) {
        super(context);
    }

    public AppView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Gear tab, added first to the bottom menu; a click opens the vertical settings menu.
    private class SettingHorizontalItem extends HorizontalMenuItemIcon {

        @Override
        public int getDrawableResourceId() {
            return R.drawable.ic_settings;
        }

        @Override
        public void onClick(BaseMenuHolder viewHolder) {
            showSettings();
        }
    }

    // Bottom tab whose label and click depend on the group shown. A plain group tab reads
    // Favorites while its own group is shown, and a click then goes to favorites. The favorites
    // tab reads All, and opens all, unless all is shown, when it reads Favorites. Example: with
    // video shown, the video tab reads Favorites and the favorites tab reads All.
    private class ApplicationGroupHorizontalMenuItem extends HorizontalMenuItemText {

        String applicationType;
        private int mStringResourceId;

        ApplicationGroupHorizontalMenuItem(String applicationType, int resourceId) {
            this.applicationType = applicationType;
            mStringResourceId = resourceId;
        }

        @Override
        public String getText() {
            return applicationType.equals(mLastApplicationType) ?
                    (applicationType.equals(APPLICATIONS_FAVORITES) ? getString(R.string.all) : getString(R.string.favorites)) :
                    applicationType.equals(APPLICATIONS_FAVORITES) && !APPLICATIONS_FAVORITES.equals(mLastApplicationType) && !APPLICATIONS_ALL.equals(mLastApplicationType) ?
                            getString(R.string.all) :
                            getString(mStringResourceId);
        }

        @Override
        public void onClick(BaseMenuHolder viewHolder) {
            // The choices mirror getText, so a tab does what its label says, except in the
            // selection levels, where only a click on the shown group's tab changes the group.
            if (applicationType.equals(mLastApplicationType)) {
                if (applicationType.equals(APPLICATIONS_FAVORITES)) {
                    showApplicationGroup(APPLICATIONS_ALL);
                } else {
                    showApplicationGroup(APPLICATIONS_FAVORITES);
                }
            } else {
                if (mMenuLevel == MENU_LEVEL_APPLICATION_SELECTION || mMenuLevel == MENU_LEVEL_APPLICATION_SELECTION_OK) {
                    // ничего не делаем
                } else {
                    if (applicationType.equals(APPLICATIONS_FAVORITES) && !APPLICATIONS_FAVORITES.equals(mLastApplicationType) && !APPLICATIONS_ALL.equals(mLastApplicationType)) {
                        showApplicationGroup(APPLICATIONS_ALL);
                    } else {
                        showApplicationGroup(applicationType);
                    }
                }
            }
            // Focus returns to the carousel after every tab click.
            setMenuLevel(MENU_LEVEL_APPLICATION_MENU);
        }
    }

    // Lets lint flag a String argument that is not one of the eight codes; with SOURCE retention
    // there is no check at run time.
    @StringDef({
            APPLICATIONS_ALL,
            APPLICATIONS_FAVORITES,
            APPLICATIONS_TELEVISION,
            APPLICATIONS_VIDEO,
            APPLICATIONS_MUSIC,
            APPLICATIONS_OTHERS,
            APPLICATIONS_HOME,
            APPLICATIONS_UTILITIES
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ApplicationType {}

    // Every code gets its own table in ApplicationsTypesDbHelper.onCreate and is dropped in
    // onUpgrade, the all code included, although AppView.getApplicationsOfType answers all from
    // PackageManager.
    private static final String[] APPLICATIONS = new String[] {
            APPLICATIONS_ALL,
            APPLICATIONS_FAVORITES,
            APPLICATIONS_TELEVISION,
            APPLICATIONS_VIDEO,
            APPLICATIONS_MUSIC,
            APPLICATIONS_OTHERS,
            APPLICATIONS_HOME,
            APPLICATIONS_UTILITIES
    };


    // Focus states; the numbers only need to be distinct. The carousel, its two selection states,
    // the bottom tabs, the settings menu, the ad and weather row and the clock each have one.
    private final static int MENU_LEVEL_APPLICATION_MENU = 1;
    private final static int MENU_LEVEL_APPLICATION_SELECTION = 2;
    private final static int MENU_LEVEL_HORIZONTAL_MENU = 3;
    private final static int MENU_LEVEL_VERTICAL_MENU = 4;
    private final static int MENU_LEVEL_APPLICATION_SELECTION_OK = 5;
    private final static int MENU_LEVEL_AD_WEATHER_VIEW = 6;
    private static final int MENU_LEVEL_CLOCK_VIEW = 7;


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void initialize() {
        // Order matters: the layout is inflated before any findViewById, the app arrays are
        // emptied before paymentStatusChanged iterates them, and mDbHelper and the menu wrappers
        // exist before showApplicationGroup uses them.
        mLayoutInflater.inflate(R.layout.layout_app_view, this, true);
        mPaidApplications = new Application[0];
        mGodApplications = new Application[0];

        mBgPostersMenuItems = new ArrayList<PostersMenuItem>();

        mBgPostersMenuItems.add(new BgPostersMenuItem("beton", "Beton", R.drawable.bg_beton, R.drawable.bg_beton_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("bricks", "Bricks", R.drawable.bg_bricks, R.drawable.bg_bricks_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("cells", "Cells", R.drawable.bg_cells, R.drawable.bg_cells_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("city", "City", R.drawable.bg_city, R.drawable.bg_city_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("cloth", "Cloth", R.drawable.bg_cloth, R.drawable.bg_cloth_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("concrete", "Concrete", R.drawable.bg_concrete, R.drawable.bg_concrete_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("corona=", "Corona", R.drawable.bg_corona, R.drawable.bg_corona_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("cubes", "Cubes", R.drawable.bg_cubes, R.drawable.bg_cubes_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("drops", "Drops", R.drawable.bg_drops, R.drawable.bg_drops_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("gallery", "Gallery", R.drawable.bg_gallery, R.drawable.bg_gallery_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("gears", "Gears", R.drawable.bg_gears, R.drawable.bg_gears_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("grass", "Grass", R.drawable.bg_grass, R.drawable.bg_grass_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("henna", "Henna", R.drawable.bg_henna, R.drawable.bg_henna_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("ingyang", "Ing Yang", R.drawable.bg_ingyang, R.drawable.bg_ingyang_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("macro", "Macro", R.drawable.bg_macro, R.drawable.bg_macro_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("paper", "Paper", R.drawable.bg_paper, R.drawable.bg_paper_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("plants", "Plants", R.drawable.bg_plants, R.drawable.bg_plants_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("points", "Points", R.drawable.bg_points, R.drawable.bg_points_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("reactor", "Reactor", R.drawable.bg_reactor, R.drawable.bg_reactor_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("redcubes", "Red cubes", R.drawable.bg_redcubes, R.drawable.bg_redcubes_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("scratch", "Scratch", R.drawable.bg_scratch, R.drawable.bg_scratch_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("sky", "Sky", R.drawable.bg_sky, R.drawable.bg_sky_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("stoneroad", "Stoneroad", R.drawable.bg_stoneroad, R.drawable.bg_stoneroad_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("web", "Web", R.drawable.bg_web, R.drawable.bg_web_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("wind", "Wind", R.drawable.bg_wind, R.drawable.bg_wind_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("wood", "Wood", R.drawable.bg_wood, R.drawable.bg_wood_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("zen", "Zen", R.drawable.bg_zen, R.drawable.bg_zen_sm));
        mBgPostersMenuItems.add(new BgPostersMenuItem("black", "Black", R.drawable.bg_black, R.drawable.bg_black_sm));

        mBgBlurImageSwitcher = (ImageSwitcher) findViewById(R.id.launcher_bg_blur_image_switcher);
        mBgImageSwitcher = (ImageSwitcher) findViewById(R.id.launcher_bg_image_switcher);
        mSelectionOkView = findViewById(R.id.launcher_selection_ok);
        mChooseAppTextView = (TextView) findViewById(R.id.launcher_choose_apps);
        mBottomMenuWrapper = new HorizontalMenuWrapper((CentralRecyclerView) findViewById(R.id.launcher_horizontal_menu));
        mApplicationsPostersMenuWrapper = new PostersMenuWrapper((CentralRecyclerView) findViewById(R.id.launcher_apps), (TextSwitcher) findViewById(R.id.launcher_title), R.layout.layout_application_item);
        mVerticalMenuWrapper = new VerticalMenuWrapper((CentralRecyclerView) findViewById(R.id.launcher_vertical_menu), R.layout.layout_vertical_item);
        mApplicationsPostersMenuWrapper.getCentralRecyclerViev().setItemScale(3.3f, 1.5f);
        mAdView =  (AdView) findViewById(R.id.ad_view);
        mWeatherView =  (WeatherView) findViewById(R.id.weather_view);
        mClockView =  (ClockView) findViewById(R.id.clock_view);


        List<HorizontalMenuItem> bottomItems = new ArrayList<HorizontalMenuItem>();
        bottomItems.add(new SettingHorizontalItem());
        bottomItems.add(new ApplicationGroupHorizontalMenuItem(APPLICATIONS_TELEVISION, R.string.television));
        bottomItems.add(new ApplicationGroupHorizontalMenuItem(APPLICATIONS_VIDEO, R.string.video));
        bottomItems.add(new ApplicationGroupHorizontalMenuItem(APPLICATIONS_MUSIC, R.string.music));
        bottomItems.add(new ApplicationGroupHorizontalMenuItem(APPLICATIONS_OTHERS, R.string.others));
        bottomItems.add(new ApplicationGroupHorizontalMenuItem(APPLICATIONS_UTILITIES, R.string.utilities));
        bottomItems.add(new ApplicationGroupHorizontalMenuItem(APPLICATIONS_FAVORITES, R.string.favorites));

        mBottomMenuWrapper.wrap(HorizontalMenuWrapper.ITEMS_MANY, true, bottomItems);

        // Set directly, so the setMenuLevel call below sees no change and skips
        // refreshControlState; focus styling is first applied from onGlobalLayoutFirstTime.
        mMenuLevel = MENU_LEVEL_APPLICATION_MENU;

        mDbHelper = new ApplicationsTypesDbHelper(mActivity);

        registerAsKeyListener();
        // The field's initial false is the default when nothing is stored.
        mDisallowEdit = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean(DISALLOW_EDIT_KEY, mDisallowEdit);

        showApplicationGroup(APPLICATIONS_FAVORITES);
        setMenuLevel(MENU_LEVEL_APPLICATION_MENU);

        mSelectionOkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                endSelect(true);
            }
        });

        // With both app arrays still empty the seeding loops add nothing here; the call sets ad
        // and weather visibility for the current status and rebuilds the favorites list.
        paymentStatusChanged(null, mActivity.getPaymentStatus());
        refreshBg();
        // Starts the server fetch; its onPostExecute reposts loadAppsRunnable every 60 seconds
        // from then on.
        loadApps();
    }

    // Posted on the activity by AppLoaderAsync; removing it before each repost leaves at most one
    // fetch pending.
    Runnable loadAppsRunnable = new Runnable() {
        @Override
        public void run() {
            loadApps();
        }
    };

    // Shows the stored wallpaper, or the activity's default when no code is stored, the code is
    // empty or it matches no entry in mBgPostersMenuItems. Both paths load into the switcher's
    // hidden view and flip to it.
    private void refreshBg() {
        String bgCode = mActivity.getApp().getPublicPreferences().getString("launcher_bg_code", null);
        boolean setDefault = true;
        if (!StringUtil.isNullOrEmpty(bgCode)) {
            for (PostersMenuItem postersMenuItem : mBgPostersMenuItems) {
                if (((BgPostersMenuItem) postersMenuItem).mCode.equals(bgCode)) {
                    Picasso.with(getContext())
                            .load(((BgPostersMenuItem) postersMenuItem).mDrawableId)
                            .fit()
                            .centerCrop()
                            .into((ImageView) mBgImageSwitcher.getNextView());
                    mBgImageSwitcher.showNext();
                    setDefault = false;
                    break;
                }
            }
        }

        if (setDefault) {
            Picasso.with(getContext())
                    .load(((LauncherActivity) mActivity).getDefaultWallpaperDrawableId())
                    .fit()
                    .centerCrop()
                    .into((ImageView) mBgImageSwitcher.getNextView());
            mBgImageSwitcher.showNext();
        }
    }

    // Rebuilds the group on screen; does nothing before the first group has been shown.
    public void refreshAppsList() {
        if (mLastApplicationType != null) {
            showApplicationGroup(mLastApplicationType);
        }
    }

    // Files server apps into their groups when the status grants them: from none, block or free to
    // paid adds the paid apps, from those to god adds only the god apps, and paid to god adds the
    // god apps. Example: a paid app with categories {video, music} gains one row in the video
    // table and one in music on free to paid. addApplicationToType skips existing rows, so repeats
    // add nothing.
    public void paymentStatusChanged(PaymentStatus oldPaymentStatus, PaymentStatus newPaymentStatus) {
        // an unknown old status, as before the first hello answer, counts as free
        if (oldPaymentStatus == null || oldPaymentStatus == PaymentStatus.block || oldPaymentStatus == PaymentStatus.free) {
            if (newPaymentStatus == PaymentStatus.paid) {
                for (Application app : mPaidApplications) {
                    if (app.categories != null) {
                        for (String code : app.categories) {
                            mDbHelper.addApplicationToType(app.packageName, code);
                        }
                    }
                }
            }
            if (newPaymentStatus == PaymentStatus.god) {
                for (Application app : mGodApplications) {
                    if (app.categories != null) {
                        for (String code : app.categories) {
                            mDbHelper.addApplicationToType(app.packageName, code);
                        }
                    }
                }
            }
        }
        if (oldPaymentStatus == PaymentStatus.paid && newPaymentStatus == PaymentStatus.god) {
            for (Application app : mGodApplications) {
                if (app.categories != null) {
                    for (String code : app.categories) {
                        mDbHelper.addApplicationToType(app.packageName, code);
                    }
                }
            }
        }

        // Marks launcher_paid_first_time when the god status is seen; the check avoids writing the
        // preference again each time.
        if (newPaymentStatus == PaymentStatus.god) {
            MediatorPreferences pref = mActivity.getApp().getPublicPreferences();
            if (!pref.getBoolean("launcher_paid_first_time", false)) {
                pref.edit()
                        .put("launcher_paid_first_time", true)
                        .save();
            }
        }

        // Paid and god stop the ad and show weather in its place; free, block and an unknown
        // status run the ad.
        if (newPaymentStatus == PaymentStatus.god || newPaymentStatus == PaymentStatus.paid) {
            mAdView.stop();
            mAdView.setVisibility(INVISIBLE);
            mWeatherView.setVisibility(VISIBLE);
        } else {
            mAdView.start();
            mAdView.setVisibility(VISIBLE);
            mWeatherView.setVisibility(INVISIBLE);
        }

        // Rebuilds the list so apps that the new status grants or withdraws appear or vanish.
        refreshAppsList();
    }

    // God includes paid, so god users also get the paid apps in getAllApplications.
    public boolean isAppPaid()
    {
        return isAppGod() || mActivity.getPaymentStatus() == PaymentStatus.paid;
    }

    public boolean isAppGod()
    {
        return mActivity.getPaymentStatus() == PaymentStatus.god;
    }

    public boolean isAppFree() {
        return mActivity.getPaymentStatus() == PaymentStatus.free;
    }

    // Collects every package with a launcher activity and, on API 21 and later, every package with
    // a leanback launcher activity, leaving out this launcher itself and any server-listed app the
    // current status grants. The granted server entries are then added with their server title and
    // icon, even when not installed, so launchApplication can offer to install them. Duplicates
    // are merged by package in a HashSet and the result is sorted by name.
    @NonNull
    @SuppressWarnings("deprecation")
    private List<Application> getAllApplications() {
        LinkedList<Application> applications = new LinkedList<>();
        PackageManager packageManager = getContext().getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        String launcherPackage = mActivity.getApplicationContext().getPackageName();
        for (ResolveInfo info : packageManager.queryIntentActivities(mainIntent, 0)) {
            try {
                String packageName = info.activityInfo.packageName;
                // Skips this launcher and granted server apps; the leanback pass below applies the
                // same test written as a negated disjunction.
                if ((!isAppGod() || !isGodApplication(packageName)) && (!isAppPaid() || !isPaidApplication(packageName)) && !launcherPackage.equals(packageName)) {
                    // createApplication returns the server entry for any server-listed package, so
                    // a free user sees an installed paid app with the server's title and icon.
                    applications.add(createApplication(packageManager, packageName));
                }
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);

            for (ResolveInfo info : packageManager.queryIntentActivities(mainIntent, 0)) {
                try {
                    String packageName = info.activityInfo.packageName;
                    if (!((isAppGod() && isGodApplication(packageName))
                            || (isAppPaid() && isPaidApplication(packageName))
                            || launcherPackage.equals(packageName))) {
                        // Skips packages already collected, since one with both kinds of launcher
                        // activity would otherwise be added twice.
                        boolean exists = false;
                        for (Application app : applications) {
                            if (app.packageName.equals(packageName)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            applications.add(createApplication(packageManager, packageName));
                        }
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The insert position does not matter, as the set and the sort below reorder everything.
        if (isAppPaid()) {
            applications.addAll(0, Arrays.asList(mPaidApplications));
        }

        if (isAppGod()) {
            applications.addAll(0, Arrays.asList(mGodApplications));
        }

        // The HashSet merges entries for the same package, for example a package with two launcher
        // activities, and sorting restores the name order that the set loses.
        LinkedList<Application> sortedApplications = new LinkedList<Application>(new HashSet<Application>(applications));
        Collections.sort(sortedApplications);
        return sortedApplications;
    }

    // The all group comes from getAllApplications; any other group comes from its table. A stored
    // package that no longer resolves is deleted from the table as it is met, while server-listed
    // packages resolve through createApplication's arrays even when not installed, so they stay.
    @NonNull
    private List<Application> getApplicationsOfType(@ApplicationType String applicationType) {
        List<Application> applications;
        if (APPLICATIONS_ALL.equals(applicationType)) {
            applications = getAllApplications();
        } else {
            applications = new LinkedList<Application>();
            PackageManager packageManager = getContext().getPackageManager();
            String[] packageNames = mDbHelper.getApplicationsOfType(applicationType);
            for (String packageName : packageNames) {
                try {
                    applications.add(createApplication(packageManager, packageName));
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                    mDbHelper.removeApplicationFromType(packageName, applicationType);
                }
            }
            Collections.sort(applications);
        }
        return applications;
    }

    // Server entries win over PackageManager data; otherwise label and icon come from the
    // installed package, and NameNotFoundException is thrown when it is not installed.
    @NonNull
    private Application createApplication(@NonNull PackageManager packageManager, @NonNull String pkg) throws  PackageManager.NameNotFoundException {
        if (isPaidApplication(pkg)) {
            for (Application application : mPaidApplications)  {
                if (application.packageName.equals(pkg)) {
                    return application;
                }
            }
        }
        if (isGodApplication(pkg)) {
            for (Application application : mGodApplications)  {
                if (application.packageName.equals(pkg)) {
                    return application;
                }
            }
        }
        ApplicationInfo info = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        return new Application(pkg, packageManager.getApplicationLabel(info).toString(), packageManager.getApplicationIcon(info));
    }

    // Starts an app through its launch intent, falling back to its leanback launch intent on API
    // 21 and later. Without either, a server-listed app or the weather app gets an install offer,
    // and any other package gets an error dialog.
    private void launchApplication(@NonNull String packageName) {
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null && Build.VERSION.SDK_INT >= 21) {
            intent = getContext().getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        }

        if (intent == null) {
            if (isPaidApplication(packageName) || isGodApplication(packageName) || ((LauncherActivity) mActivity).getWeatherPackageName().equals(packageName)) {
                DialogView.show(mActivity,
                        new DialogView.Element[] {
                                new DialogView.LargeText(getString(R.string.app_is_not_installed)),
                                new DialogView.SmallText(getString(R.string.do_you_want_install_it_now))
                        },
                        new DialogView.Button[] {
                                new DialogView.Button(getString(R.string.install)) {
                                    @Override
                                    public boolean onClick(DialogView dialog) {
                                        dialog.hide();

                                        // Makes onKeyUp skip the key-up of the press that chose
                                        // this button, instead of acting on the current level.
                                        mIgnoreKeyUp = true;
                                        LoadingView.show(mActivity);

                                        try {
                                            // The package is downloaded into the app's update file
                                            // off the UI thread; the installer opens only after a
                                            // successful download, and the loading view is hidden
                                            // on both outcomes.
                                            final File file = mActivity.getApp().getUpdateFile();
                                            new AsyncTask<Void, Void, Boolean>() {

                                                @Override
                                                protected Boolean doInBackground(Void... params) {
                                                    try {
                                                        mActivity.getServer().applink(packageName, file);
                                                        return true;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    return false;
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean success) {
                                                    if (success) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        // ACTION_VIEW with the package-archive MIME type
                                                        // hands the downloaded file to the system installer.
                                                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        mActivity.startActivity(intent);
                                                    } else {
                                                        DialogView.showInfo(mActivity,
                                                                getString(com.belledor.common.R.string.error),
                                                                getString(com.belledor.common.R.string.error_while_update),
                                                                null);
                                                    }
                                                    LoadingView.hide(mActivity);
                                                }
                                            }.execute();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return true;
                                    }
                                },
                                new DialogView.Button(getString(com.belledor.common.R.string.cancel)) {
                                    @Override
                                    public boolean onClick(DialogView dialog) {
                                        mIgnoreKeyUp = true;
                                        dialog.hide();
                                        return true;
                                    }
                                }
                        },
                        null
                );
            } else {
                DialogView.showInfo(mActivity,
                        getString(R.string.error),
                        getString(R.string.error),
                        null);
            }

        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            getContext().startActivity(intent);
        }
    }

    // Opens the system details screen for a package. If the generic intent cannot be started it
    // retries with an explicit component of the Settings app, and if that fails too it shows an
    // error dialog.
    private void showApplicationInfo(@NonNull String pkg) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(String.format("package:%s", pkg)));
            getContext().startActivity(intent);
        } catch (Exception ex) {
            ComponentName com = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(String.format("package:%s", pkg)));
            intent.setComponent(com);
            try {
                getContext().startActivity(intent);
            } catch (Exception ex2) {
                ex.printStackTrace();
                DialogView.showInfo(mActivity, getString(R.string.error), "Невозможно отобразить информацию о приложении", null);
            }
        }
    }

    // Linear scan of the current paid array under this view's monitor; false while the array is
    // still empty.
    public boolean isPaidApplication(@NonNull String packageName) {
        synchronized (this) {
            for (Application application : mPaidApplications) {
                if (application.packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isGodApplication(@NonNull String packageName) {
        synchronized (this) {
            for (Application application : mGodApplications) {
                if (application.packageName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Fetches the server's app lists on a background thread. Each app's image is saved to a file
    // named from its package and image URL and decoded into its icon, and apps new to a list get
    // rows in their category tables when the current status grants that list. The task reports a
    // change only when the package sequence differs from the previous arrays.
    private class AppLoaderAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                AppsResponse appsResponse = mActivity.getServer().apps(mActivity);

                Application[] paid_apps = new Application[appsResponse.paid_apps.length];
                Application[] god_apps = new Application[appsResponse.god_apps.length];

                int j;

                for (j = 0; j < appsResponse.paid_apps.length; j++) {
                    File imageFile = MediatorApplication.getInstance().getAppImageFile(appsResponse.paid_apps[j].packageName, appsResponse.paid_apps[j].imageUrl);
                    NetworkUtil.saveFile(appsResponse.paid_apps[j].imageUrl, imageFile);
                    // Drawable.createFromPath returns null when the file cannot be decoded, so an
                    // entry may carry a null icon.
                    paid_apps[j] = new Application(appsResponse.paid_apps[j].packageName, appsResponse.paid_apps[j].title, Drawable.createFromPath(imageFile.getAbsolutePath()), appsResponse.paid_apps[j].categories);
                    // only for a paid status and an app new to the list, so removals by the user stay
                    if (isAppPaid() && !isPaidApplication(appsResponse.paid_apps[j].packageName))
                        for (String type : appsResponse.paid_apps[j].categories) {
                            mDbHelper.addApplicationToType(appsResponse.paid_apps[j].packageName, type);
                        }
                }

                for (j = 0; j < appsResponse.god_apps.length; j++) {
                    File imageFile = MediatorApplication.getInstance().getAppImageFile(appsResponse.god_apps[j].packageName, appsResponse.god_apps[j].imageUrl);
                    NetworkUtil.saveFile(appsResponse.god_apps[j].imageUrl, imageFile);
                    god_apps[j] = new Application(appsResponse.god_apps[j].packageName, appsResponse.god_apps[j].title, Drawable.createFromPath(imageFile.getAbsolutePath()), appsResponse.god_apps[j].categories);
                    // Same rule as for the paid list; isGodApplication still sees the previous
                    // array here, as it is replaced only after both loops.
                    if (isAppGod() && !isGodApplication(appsResponse.god_apps[j].packageName))
                        for (String type : appsResponse.god_apps[j].categories) {
                            mDbHelper.addApplicationToType(appsResponse.god_apps[j].packageName, type);
                        }
                }

                // Arrays.equals compares element by element with Application.equals, so only
                // package names and their order count: old [a, b] and new [b, a] differ, while a
                // retitled app with the same package does not. The arrays are replaced either way,
                // so the next rebuild uses the new titles and icons.
                boolean same = Arrays.equals(mPaidApplications, paid_apps) && Arrays.equals(mGodApplications, god_apps);
                mPaidApplications = paid_apps;
                mGodApplications = god_apps;

                return !same;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            // Reschedules after every attempt, failed ones included, so the lists are tried again
            // a minute later.
            if (refresh) {
                refreshAppsList();
            }
            mActivity.removeCallbacks(loadAppsRunnable);
            mActivity.postDelayed(loadAppsRunnable, 60 * 1000);
        }
    }

    private void loadApps() {
        new AppLoaderAsync().execute();
    }

    // Checks the carousel against the installed packages. Posters whose package is gone are
    // removed unless the server lists it; when the all group is shown, each package missing from
    // the carousel is inserted at its place in name order. Example: with posters Alpha, Delta,
    // Kilo and a new Echo, Echo sorts after Alpha and Delta, so i ends at 2 and Echo becomes the
    // third poster.
    public void reloadApps() {
        // Only the package query runs in the background; mItems, which the UI thread reads too,
        // changes on the UI thread.
        new AsyncTask<Void, Void, List<Application>>(){

            @Override
            protected List<Application> doInBackground(Void... voids) {
                return getAllApplications();
            }

            @Override
            protected void onPostExecute(List<Application> allApplications) {
                Iterator<PostersMenuItem> iterator = mItems.iterator();
                while (iterator.hasNext()) {
                    PostersMenuItem postersMenuItem = iterator.next();
                    if (postersMenuItem instanceof ApplicationPostersMenuItem) {
                        ApplicationPostersMenuItem applicationPostersMenuItem = (ApplicationPostersMenuItem) postersMenuItem;
                        boolean found = false;
                        for (Application app : allApplications) {
                            if (app.equals(applicationPostersMenuItem.application)) {
                                found = true;
                                break;
                            }
                        }
                        // Server-listed posters stay even when not installed, since launching them
                        // offers the install.
                        if (!found && !isPaidApplication(applicationPostersMenuItem.application.packageName) && !isGodApplication(applicationPostersMenuItem.application.packageName)) {
                            iterator.remove();
                            // the carousel's adapter drops it too, if it shows it
                            mApplicationsPostersMenuWrapper.getCentralRecyclerViev().getAdapter().removeItem(applicationPostersMenuItem);
                        }
                    }
                }

                if (APPLICATIONS_ALL.equals(mLastApplicationType)) {
                    int scrollTo = -1;
                    for (final Application app : allApplications) {
                        boolean found = false;
                        for (PostersMenuItem postersMenuItem : mItems) {
                            if (!(postersMenuItem instanceof ApplicationPostersMenuItem)) {
                                continue;
                            }
                            ApplicationPostersMenuItem applicationPostersMenuItem = (ApplicationPostersMenuItem) postersMenuItem;
                            if (app.equals(applicationPostersMenuItem.application)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            int i = 0;
                            for (PostersMenuItem postersMenuItem : mItems) {
                                // Non-app posters are counted without being compared, so i stays a
                                // valid index into mItems.
                                if (!(postersMenuItem instanceof ApplicationPostersMenuItem)) {
                                    i++;
                                    continue;
                                }
                                ApplicationPostersMenuItem applicationPostersMenuItem = (ApplicationPostersMenuItem) postersMenuItem;
                                if (app.compareTo(applicationPostersMenuItem.application) < 0) {
                                    break;
                                }
                                i++;
                            }
                            mItems.add(i, new ApplicationPostersMenuItem(app));
                            scrollTo = i;
                        }
                    }
                    // scroll to the last inserted application
                    if (scrollTo > -1) {
                        // the carousel shows the list with the inserted applications
                        mApplicationsPostersMenuWrapper.wrap(mItems);
                        mApplicationsPostersMenuWrapper.scrollToPosition(scrollTo);
                    }
                }
            }
        }.execute();
    }


    // Applies focus styling for mMenuLevel. With a touchscreen every widget is active at once;
    // with keys only the widget that owns the level is active. MENU_LEVEL_VERTICAL_MENU has no
    // case, so entering it leaves the other widgets as they were.
    @Override
    protected void refreshControlState() {
        if (isControlledByTouchscreen()) {
            ViewActivationUtil
                    .beginSet()
                        .with(mAdView.activate())
                        .with(mClockView.activate())
                        .with(mWeatherView.activate())
                        .with(mBottomMenuWrapper.activate())
                        .with(mApplicationsPostersMenuWrapper.activate())
                    .start();
            if (mMenuLevel == MENU_LEVEL_APPLICATION_SELECTION || mMenuLevel == MENU_LEVEL_APPLICATION_SELECTION_OK) {
                mSelectionOkView.animate().alpha(1).setDuration(ANIMATION_DURATION_SHORT).start();
            }
        } else {
            switch (mMenuLevel) {
                case MENU_LEVEL_APPLICATION_MENU:
                    ViewActivationUtil
                        .beginSet()
                        .with(mAdView.deactivate())
                            .with(mClockView.deactivate())
                        .with(mWeatherView.deactivate())
                        .with(mBottomMenuWrapper.deactivate())
                        .with(mApplicationsPostersMenuWrapper.activate())
                        .start();
                    // hideSettings calls setMenuLevel with the level already set, so it does not
                    // come back here and only fades the vertical menu out.
                    hideSettings();
                    break;
                case MENU_LEVEL_APPLICATION_SELECTION:
                    ViewActivationUtil
                        .beginSet()
                        .with(mAdView.deactivate())
                            .with(mClockView.deactivate())
                        .with(mWeatherView.deactivate())
                        .with(mBottomMenuWrapper.deactivate())
                        .with(mApplicationsPostersMenuWrapper.activate())
                        .start();
                    // While the carousel has focus the OK button sits at half size and dimmed;
                    // MENU_LEVEL_APPLICATION_SELECTION_OK brings it back to full size.
                    mSelectionOkView.animate().scaleX(0.5f).scaleY(0.5f).alpha(ALPHA_INACTIVE).setDuration(ANIMATION_DURATION_SHORT).start();
                    break;
                case MENU_LEVEL_HORIZONTAL_MENU:
                    ViewActivationUtil
                        .beginSet()
                        .with(mAdView.deactivate())
                            .with(mClockView.deactivate())
                        .with(mWeatherView.deactivate())
                        .with(mBottomMenuWrapper.activate())
                        .with(mApplicationsPostersMenuWrapper.deactivate())
                        .start();
                    break;
                case MENU_LEVEL_APPLICATION_SELECTION_OK:
                    ViewActivationUtil
                        .beginSet()
                        .with(mAdView.deactivate())
                            .with(mClockView.deactivate())
                        .with(mWeatherView.deactivate())
                        .with(mBottomMenuWrapper.deactivate())
                        .with(mApplicationsPostersMenuWrapper.deactivate())
                        .start();
                    mSelectionOkView.animate().scaleX(1).scaleY(1).alpha(1).setDuration(ANIMATION_DURATION_SHORT).start();
                    break;
                case MENU_LEVEL_AD_WEATHER_VIEW:
                    ViewActivationUtil
                        .beginSet()
                        .with(mAdView.activate())
                            .with(mClockView.deactivate())
                        .with(mWeatherView.activate())
                        .with(mBottomMenuWrapper.deactivate())
                        .with(mApplicationsPostersMenuWrapper.deactivate())
                        .start();
                    break;
                case MENU_LEVEL_CLOCK_VIEW:
                    ViewActivationUtil
                            .beginSet()
                            .with(mAdView.deactivate())
                            .with(mClockView.activate())
                            .with(mWeatherView.deactivate())
                            .with(mBottomMenuWrapper.deactivate())
                            .with(mApplicationsPostersMenuWrapper.deactivate())
                            .start();
                    break;
            }
        }
    }

    // Refreshes focus only on a real change, so callers can set the current level again at no
    // cost.
    private void setMenuLevel(int menuLevel) {
        if (mMenuLevel != menuLevel) {
            mMenuLevel = menuLevel;
            refreshControlState();
        }
    }

    // Rebinds each bottom tab holder so getText is evaluated again against mLastApplicationType;
    // showApplicationGroup calls it after updating that field.
    private void refreshAppTitle() {
        for (CentralRecyclerView.ViewHolder viewHolder : mBottomMenuWrapper.getCentralRecyclerViev().getHolders()) {
            BaseMenuHolder holder = (BaseMenuHolder) viewHolder;
            holder.bindItem(holder.item);
        }
    }

    // getPackageInfo throws NameNotFoundException for a package that is not installed, and only
    // that outcome is taken as false.
    private boolean isPackageInstalled(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Builds the four-entry settings menu (system settings, wallpapers, activation, about), gives
    // it the keys and fades it in.
    private void showSettings() {
        List<VerticalMenuItem> items = new ArrayList<>();

        items.add(new VerticalMenuItem(R.string.settings) {
            @Override
            public void onClick(BaseMenuHolder viewHolder) {
                // hideSettings sets the carousel level before the key-up of this press arrives;
                // without the flag onKeyUp would also click the centred app poster.
                mIgnoreKeyUp = true;
                hideSettings();
                // The TV settings app is preferred when installed; otherwise the generic settings
                // screen opens.
                if (isPackageInstalled("com.android.tv.settings")) {
                    launchApplication("com.android.tv.settings");
                } else {
                    getContext().startActivity(new Intent(Settings.ACTION_SETTINGS), null);
                }
            }
        });

        items.add(new VerticalMenuItem(R.string.wallpapers) {
            @Override
            public void onClick(BaseMenuHolder viewHolder) {
                hideSettings();
                startSelectBg();
            }
        });

        items.add(new VerticalMenuItem(R.string.activation) {
            @Override
            public void onClick(BaseMenuHolder viewHolder) {
                mActivity.showActivation();
            }
        });

        items.add(new VerticalMenuItem(R.string.about) {
            @Override
            public void onClick(BaseMenuHolder viewHolder) {
                // The checkbox writes the preference at once. When the dialog closes, the stored
                // value is compared with mDisallowEdit, and only a change rebuilds the group,
                // adding or removing the add poster, and returns focus to the carousel.
                mActivity.showAppInfo(new DialogView.Element[] {
                        new DialogView.Checkbox(getString(R.string.disallow_edit_categories), mDisallowEdit) {
                            @Override
                            public void onChange(boolean checked) {
                                SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean(DISALLOW_EDIT_KEY, checked);
                                editor.apply();
                            }
                        }
                },
                new DialogView.OnHiddenListener() {
                    @Override
                    public void onHidden(int whichButton, DialogView currentDialog, DialogView.Element[] currentElements, DialogView.Button[] currentButtons) {
                        boolean disallowEdit = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE).getBoolean(DISALLOW_EDIT_KEY, mDisallowEdit);
                        if (mDisallowEdit != disallowEdit) {
                            mDisallowEdit = disallowEdit;
                            hideSettings();
                            showApplicationGroup(mLastApplicationType);
                            setMenuLevel(MENU_LEVEL_APPLICATION_MENU);
                        }
                    }
                });
            }
        });

        mVerticalMenuWrapper.wrap(items);
        setMenuLevel(MENU_LEVEL_VERTICAL_MENU);
        mVerticalMenuWrapper.getCentralRecyclerViev().setVisibility(View.VISIBLE);
        mVerticalMenuWrapper.getCentralRecyclerViev().animate().setDuration(ANIMATION_DURATION_LONG).alpha(1).start();
    }

    // Focus goes back to the carousel at once; the vertical menu is set GONE only when its
    // fade-out ends.
    private void hideSettings() {
        setMenuLevel(MENU_LEVEL_APPLICATION_MENU);
        mVerticalMenuWrapper.getCentralRecyclerViev().animate().setDuration(ANIMATION_DURATION_LONG).alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                mVerticalMenuWrapper.getCentralRecyclerViev().setVisibility(View.GONE);
            }
        }).start();
    }

    // Shows one group: records its code, relabels the tabs, builds one poster per app and, unless
    // the group is all or editing is disallowed, a trailing add poster. Example: favorites with
    // three apps gives four posters, the add poster last. reloadApps then checks the list against
    // the installed packages.
    private void showApplicationGroup(String applicationType) {
        mLastApplicationType = applicationType;
        refreshAppTitle();
        LinkedList<PostersMenuItem> items = new LinkedList<PostersMenuItem>();
        for (Application app : getApplicationsOfType(applicationType)) {
            items.add(new ApplicationPostersMenuItem(app));
        }
        if (!APPLICATIONS_ALL.equals(applicationType) && !mDisallowEdit) {
            items.add(new PostersMenuItemRes() {
                @Override
                public int getDrawableResourceId() {
                    return R.drawable.ic_plus;
                }

                @Override
                public String getText() {
                    return getString(R.string.add);
                }

                @Override
                public void onClick(BaseMenuHolder viewHolder) {
                    startSelectApps();
                }

                @Override
                public void onSelect(BaseMenuHolder holder) {
                    // The add poster has no icon, so the blurred backdrop is cleared.
                    mBgBlurImageSwitcher.setImageDrawable(null);
                }


                @Override
                public void onBind(BaseMenuHolder holder) {
                    PostersMenuHolder postersMenuHolder = (PostersMenuHolder) holder;
                    // Colour 0 is fully transparent, so the plus icon shows without a poster
                    // background.
                    postersMenuHolder.imageView.setBackgroundColor(0);
                }
            });
        }
        mApplicationsPostersMenuWrapper.wrap(items);
        mItems = items;
        // After a tab click, the click has already set the carousel level while the key is still
        // down; without the flag its key-up would click the centred poster of the new group.
        mIgnoreKeyUp = true;
        reloadApps();
    }

    // Enters selection: the bottom menu fades out and is set GONE at the end, the hint text shows
    // at 30% opacity, and the OK button appears, dimmed unless a touchscreen is used.
    private void startSelect() {
        setMenuLevel(MENU_LEVEL_APPLICATION_SELECTION);
        mBottomMenuWrapper.getCentralRecyclerViev().animate().alpha(0).setDuration(ANIMATION_DURATION_SHORT).withEndAction(new Runnable() {
            @Override
            public void run() {
                mBottomMenuWrapper.getCentralRecyclerViev().setVisibility(View.GONE);
            }
        }).start();
        mChooseAppTextView.animate().alpha(0.3f).setDuration(ANIMATION_DURATION_SHORT).start();
        mSelectionOkView.setVisibility(View.VISIBLE);
        mSelectionOkView.refreshDrawableState();
        mSelectionOkView.animate().alpha(isControlledByTouchscreen() ? 1 : ALPHA_INACTIVE).setDuration(ANIMATION_DURATION_SHORT).start();
    }

    // Shows the wallpaper thumbnails with their own item layout; mItems still holds the group's
    // posters, and endSelect tells the two modes apart by the type of the centred poster.
    private void startSelectBg() {
        mChooseAppTextView.setText(R.string.select_wallpapers);
        mApplicationsPostersMenuWrapper.wrap(mBgPostersMenuItems, false, R.layout.layout_bg_item);

        startSelect();
        mBgBlurImageSwitcher.setImageDrawable(null);
    }

    // Opens the group editor: the hint names the group, the carousel shows every app from the all
    // group, and apps already in the group start checked. Example: if the video table holds
    // package x, x's poster starts checked and stays in the group unless it is unchecked before
    // OK.
    private void startSelectApps() {
        int res = 0;
        switch (mLastApplicationType) {
            case APPLICATIONS_FAVORITES: res = R.string.favorites; break;
            case APPLICATIONS_TELEVISION: res = R.string.television; break;
            case APPLICATIONS_VIDEO: res = R.string.video; break;
            case APPLICATIONS_MUSIC: res = R.string.music; break;
            case APPLICATIONS_OTHERS: res = R.string.others; break;
            case APPLICATIONS_HOME: res = R.string.smart_house; break;
            case APPLICATIONS_UTILITIES: res = R.string.utilities; break;
        }

        mChooseAppTextView.setText(String.format("%s \"%s\"", getString(R.string.choose_apps_to_category), getString(res)));

        List<Application> groupApps = getApplicationsOfType(mLastApplicationType);
        mItems = new LinkedList<PostersMenuItem>();
        for (Application app : getApplicationsOfType(APPLICATIONS_ALL)) {
            mItems.add(new ApplicationPostersMenuItem(app));
        }

        // Every poster here is an app poster, so the cast holds; membership is matched by package
        // through Application.equals.
        for (PostersMenuItem app : mItems) {
            ApplicationPostersMenuItem appItem = (ApplicationPostersMenuItem) app;
            appItem.checked = false;
            for (Application groupApp : groupApps) {
                if (groupApp.equals(appItem.application)) {
                    appItem.checked = true;
                    break;
                }
            }
        }

        mApplicationsPostersMenuWrapper.wrap(mItems);

        reloadApps();
        startSelect();
    }


    // OK stores the code of the centred wallpaper, which onSelect already shows; cancel reloads
    // the stored wallpaper through refreshBg, undoing the preview.
    private void endSelectBg(boolean ok) {
        if (ok) {
            MediatorPreferences pref = mActivity.getApp().getPublicPreferences();
            PostersMenuItem item = mApplicationsPostersMenuWrapper.findCentralItem();
            if (item instanceof BgPostersMenuItem) {
                String bgCode = ((BgPostersMenuItem) item).mCode;
                pref
                        .edit()
                        .put("launcher_bg_code", bgCode)
                        .save();
            }
        } else {
            refreshBg();
        }
    }

    // On OK writes the difference between the checked flags and the group's table: checked and
    // missing inserts a row, unchecked and present deletes it. Example: table {a, b} with b and c
    // checked inserts c and deletes a. The flags are cleared whether or not anything was saved.
    private void endSelectApps(boolean ok) {
        if (ok) {
            String[] packagesInDb = mDbHelper.getApplicationsOfType(mLastApplicationType);
            for (PostersMenuItem appsItem : mItems) {
                if (appsItem instanceof ApplicationPostersMenuItem) {
                    ApplicationPostersMenuItem item = (ApplicationPostersMenuItem) appsItem;
                    boolean containsInDB = false;
                    for (String s : packagesInDb) {
                        if (s.equals(item.application.packageName)) {
                            containsInDB = true;
                            break;
                        }
                    }

                    if (item.checked) {
                        if (!containsInDB) {
                            mDbHelper.addApplicationToType(item.application.packageName, mLastApplicationType);
                        }
                    } else {
                        if (containsInDB) {
                            mDbHelper.removeApplicationFromType(item.application.packageName, mLastApplicationType);
                        }
                    }
                }
            }
        }
        for (PostersMenuItem appsItem : mItems) {
            ApplicationPostersMenuItem item = (ApplicationPostersMenuItem) appsItem;
            item.checked = false;
        }
    }

    // Ends either selection mode, chosen by the centred poster's type, then rebuilds the current
    // group, returns focus to the carousel, brings the bottom menu back and fades the OK button
    // out, setting it GONE when the fade ends.
    private void endSelect(boolean ok) {
        PostersMenuItem currentItem = mApplicationsPostersMenuWrapper.findCentralItem();
        if (currentItem instanceof BgPostersMenuItem) {
            endSelectBg(ok);
        } else {
            endSelectApps(ok);
        }

        showApplicationGroup(mLastApplicationType);
        setMenuLevel(MENU_LEVEL_APPLICATION_MENU);
        mChooseAppTextView.animate().alpha(0).setDuration(ANIMATION_DURATION_SHORT).start();
        mBottomMenuWrapper.getCentralRecyclerViev().setVisibility(View.VISIBLE);
        mBottomMenuWrapper.getCentralRecyclerViev().refreshDrawableState();
        mBottomMenuWrapper.getCentralRecyclerViev().animate().alpha(1).setDuration(ANIMATION_DURATION_SHORT).start();
        mSelectionOkView.animate().alpha(0).setDuration(ANIMATION_DURATION_SHORT).withEndAction(new Runnable() {
            @Override
            public void run() {
                mSelectionOkView.setVisibility(View.GONE);
            }
        }).start();
        mBottomMenuWrapper.getCentralRecyclerViev().getAdapter().notifyDataSetChanged();
    }



    // The first focus styling waits for the first layout, since initialize leaves it undone.
    @Override
    protected void onGlobalLayoutFirstTime() {
        refreshControlState();
    }

    private static final String DISALLOW_EDIT_KEY = "disallow_edit";

    // Set by actions whose key is still down, and by showApplicationGroup, so the matching key-up
    // goes to super without acting; onKeyUp consumes the flag and onKeyDown clears it.
    boolean mIgnoreKeyUp      = false;

    // Only the carousel level acts on key-up: a centre press that ended as a long press goes to
    // the carousel's onLongPress, otherwise to its onClick. Acting on key-up rather than key-down
    // is what lets the two be told apart.
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (mIgnoreKeyUp) {
            mIgnoreKeyUp = false;
            return super.onKeyUp(keyCode, event);
        }
        switch (mMenuLevel) {
            case MENU_LEVEL_APPLICATION_MENU:
                switch (RC.get(keyCode)) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        if (mActivity.isKeyEventLongPress(event)) {
                            mApplicationsPostersMenuWrapper.onLongPress();
                        } else  {
                            mApplicationsPostersMenuWrapper.onClick();
                        }
                        break;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Routes each key by mMenuLevel and returns true for every key, so the superclass's onKeyDown
    // never runs and back is consumed at every level.
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // only what this key's down does skips its up, not a refresh after hello
        mIgnoreKeyUp = false;
        int rc = RC.get(keyCode);
        switch (mMenuLevel) {
            case MENU_LEVEL_APPLICATION_MENU:
                switch (rc) {
                    // startTracking lets the framework track this press as a possible long press;
                    // the click itself waits for key-up.
                    case KeyEvent.KEYCODE_DPAD_CENTER: event.startTracking(); break;
                    // The menu key does what a long centre press does.
                    case KeyEvent.KEYCODE_MENU: mApplicationsPostersMenuWrapper.onLongPress(); break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: mApplicationsPostersMenuWrapper.prev(); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: mApplicationsPostersMenuWrapper.next(); break;
                    case KeyEvent.KEYCODE_DPAD_DOWN: setMenuLevel(MENU_LEVEL_HORIZONTAL_MENU); break;
                    case KeyEvent.KEYCODE_DPAD_UP: setMenuLevel(MENU_LEVEL_AD_WEATHER_VIEW); break;
                }
                break;
            case MENU_LEVEL_APPLICATION_SELECTION:
                switch (rc) {
                    case KeyEvent.KEYCODE_DPAD_CENTER: mApplicationsPostersMenuWrapper.onClick(); break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: mApplicationsPostersMenuWrapper.prev(); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: mApplicationsPostersMenuWrapper.next(); break;
                    case KeyEvent.KEYCODE_DPAD_DOWN: setMenuLevel(MENU_LEVEL_APPLICATION_SELECTION_OK); break;
                    case KeyEvent.KEYCODE_BACK: endSelect(false); break;
                }
                break;
            case MENU_LEVEL_APPLICATION_SELECTION_OK:
                switch (rc) {
                    case KeyEvent.KEYCODE_DPAD_UP: setMenuLevel(MENU_LEVEL_APPLICATION_SELECTION); break;
                    case KeyEvent.KEYCODE_DPAD_CENTER: endSelect(true); break;
                    case KeyEvent.KEYCODE_BACK: endSelect(false); break;
                }
                break;
            case MENU_LEVEL_HORIZONTAL_MENU:
                switch (rc) {
                    case KeyEvent.KEYCODE_DPAD_CENTER: mBottomMenuWrapper.onClick(); break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: mBottomMenuWrapper.prev(); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: mBottomMenuWrapper.next(); break;
                    case KeyEvent.KEYCODE_DPAD_UP: setMenuLevel(MENU_LEVEL_APPLICATION_MENU); break;
                }
                break;
            case MENU_LEVEL_VERTICAL_MENU:
                switch (rc) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:mVerticalMenuWrapper.onClick(); break;
                    case KeyEvent.KEYCODE_DPAD_UP:mVerticalMenuWrapper.prev(); break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:mVerticalMenuWrapper.next(); break;
                    // Back and both horizontal arrows close the settings menu.
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT: hideSettings(); break;
                }
                break;
            case MENU_LEVEL_AD_WEATHER_VIEW:
                switch (rc) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // A free user's centre press opens the ad; any other status launches the
                        // weather app, which launchApplication offers to install when it is
                        // missing.
                        if (mActivity.getPaymentStatus() == PaymentStatus.free) {
                            mAdView.onClick();
                        } else {
                            launchApplication(((LauncherActivity)mActivity).getWeatherPackageName());
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        setMenuLevel(MENU_LEVEL_APPLICATION_MENU);
                        // Leaving the ad row downwards or towards the clock restarts the ad for a
                        // free user.
                        if (mActivity.getPaymentStatus() == PaymentStatus.free) {
                            mAdView.start();
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        setMenuLevel(MENU_LEVEL_CLOCK_VIEW);
                        if (mActivity.getPaymentStatus() == PaymentStatus.free) {
                            mAdView.start();
                        }
                        break;

                }
                break;
            case MENU_LEVEL_CLOCK_VIEW:
                switch (rc) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        mClockView.onClick();
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        setMenuLevel(MENU_LEVEL_APPLICATION_MENU);
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        setMenuLevel(MENU_LEVEL_AD_WEATHER_VIEW);
                        // Going left from the clock back to the ad row stops the ad for a free
                        // user.
                        if (mActivity.getPaymentStatus() == PaymentStatus.free) {
                            mAdView.stop();
                        }
                        break;
                }
                break;
        }
        return true;
    }

    // Re-arms the clock's click handling and calls the activity's hello each time the screen
    // resumes.
    public void onResume() {
        mClockView.setOnClick();
        mActivity.hello();
    }


    // Stores group membership: one table per group code, each row holding one package name. Any
    // version change, up or down, drops and recreates every table, so all stored groups are lost.
    private class ApplicationsTypesDbHelper extends SQLiteOpenHelper {

        static final String COLUMN_ID = "_id";
        static final String COLUMN_NAME = "name";

        static final String DATABASE_NAME = "ApplicationsGroups.db";
        /**
         * Changing this number wipes every group on the next open, through onUpgrade or
         * onDowngrade.
         */
        static final int DATABASE_VERSION = 11;
        static final int INVALID_ID = -1;

        final String[] COLUMN_ARRAY_ID = new String[] { COLUMN_ID };
        final String[] COLUMN_ARRAY_NAME = new String[] { COLUMN_NAME };
        /**
         * Expands to "name=?", bound to one package name.
         */
        final String SELECTION_NAME = String.format("%s=?", COLUMN_NAME);


        ApplicationsTypesDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String application : APPLICATIONS) {
                // Example: for video this runs CREATE TABLE video (_id INTEGER PRIMARY KEY, name
                // TEXT NOT NULL).
                db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL)",
                        application, COLUMN_ID, COLUMN_NAME));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String application : APPLICATIONS) {
                db.execSQL("DROP TABLE IF EXISTS " + application);
            }
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Returns the table's package names in query order; an empty table gives an empty array.
         */
        @NonNull
        String[] getApplicationsOfType(@ApplicationType String applicationType) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(applicationType, COLUMN_ARRAY_NAME, null, null, null, null, null);
            String[] packageNames = new String[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    packageNames[i++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return packageNames;
        }

        /**
         * Inserts only when no row has this name, so repeated seeding from the server lists adds
         * no duplicates.
         */
        void addApplicationToType(@NonNull String applicationName, @ApplicationType String applicationType) {
            if (!isApplicationInType(applicationName, applicationType)) {
                removeApplicationFromType(applicationName, applicationType);
                SQLiteDatabase db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME, applicationName);
                db.insert(applicationType, null, values);
            }
        }

        /**
         * Deletes every row with this name; an error is printed and swallowed, so callers carry
         * on.
         */
        void removeApplicationFromType(@NonNull String applicationName, @ApplicationType String applicationType) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                String selectionArgs[] = new String[]{applicationName};
                db.delete(applicationType, SELECTION_NAME, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the _id of the first row with this name, or INVALID_ID when there is none.
         */
        int getApplicationId(@NonNull String applicationName, @ApplicationType String applicationType) {
            int result = INVALID_ID;
            SQLiteDatabase db = getReadableDatabase();
            String selectionArgs[] = new String[]{applicationName};
            Cursor cursor = db.query(applicationType, COLUMN_ARRAY_ID, SELECTION_NAME, selectionArgs, null, null, null);
            try {
                if (cursor.moveToFirst())
                    result = cursor.getInt(0);
            } catch (Exception ignored) { }
            cursor.close();
            return result;
        }

        boolean isApplicationInType(@NonNull String applicationName, @ApplicationType String applicationType) {
            return getApplicationId(applicationName, applicationType) != INVALID_ID;
        }
    }

}
