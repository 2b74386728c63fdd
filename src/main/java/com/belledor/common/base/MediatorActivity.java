/*
 * Base activity that ties screens to shared services, input handling and a few app-wide dialogs.
 * On creation it registers itself as the current activity, keeps reapplying system UI flags, asks
 * for storage permission and runs a one-time initialization that builds the settings and server
 * helpers, resolves the control mode and can start a repeating server check of payment status. Key
 * events are split: volume keys drive an overlay, BACK and long presses get special handling, and
 * other keys go to the top of a stack of MediatorLayout key listeners. Touches and key presses
 * flip between touchscreen and keyboard control, which is saved in shared preferences and pushed
 * to every attached MediatorLayout.
 */
package com.belledor.common.base;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageSwitcher;
import android.widget.SeekBar;

import com.belledor.common.R;
import com.belledor.common.server.BaseServer;
import com.belledor.common.server.model.incoming.HelloResponse;
import com.belledor.common.server.model.incoming.PaymentStatus;
import com.belledor.common.server.model.outcoming.EmailRequest;
import com.belledor.common.server.model.outcoming.HelloRequest;
import com.belledor.common.util.AuthUtil;
import com.belledor.common.util.RC;
import com.belledor.common.util.SettingsUtil;
import com.belledor.common.util.StringUtil;
import com.belledor.common.view.BlockView;
import com.belledor.common.view.DialogView;
import com.belledor.common.view.LoadingView;
import com.belledor.common.view.ProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Subclasses hook in through initialize (which must call super), needHello, refreshControlState
 * and paymentStatusChanged; the rest of the class calls these at fixed points in its lifecycle.
 */
public abstract class MediatorActivity extends AppCompatActivity {

    public static final float ALPHA_INACTIVE = 0.5f;
    public static final float ALPHA_ACTIVE = 1.0f;

    /**
     * Fade durations in milliseconds; the short one is used for the volume overlay and for
     * showView and hideView.
     */
    public static final int ANIMATION_DURATION_SHORT = 100;
    public static final int ANIMATION_DURATION_LONG = 300;

    /**
     * Period in milliseconds at which mHIdeStatusBarRunnable reapplies mSystemUIVisibility to the
     * decor view.
     */
    public static final int STATUS_BAR_VISIBLE_TIME = 3000;

    /**
     * UNKNOWN is only the starting value of mControlMode; getControlMode replaces it, and the
     * ControlMode annotation admits only the other two values.
     */
    public static final int CONTROL_MODE_UNKNOWN = 0;
    public static final int CONTROL_MODE_TOUCHSCREEN = 1;
    public static final int CONTROL_MODE_KEYBOARD = 2;

    /**
     * Volume step per key press as a fraction of the maximum, and also the margin within which
     * refreshVolumeLayout snaps the level to exactly 0 or 1.
     */
    private static final float VOLUME_DIFF = 0.05f;
    /**
     * Scale of the volume progress view: a level of 0.37 corresponds to progress 37.
     */
    private static final int VOLUME_PROGRESS_MAX = 100;

    /**
     * Name of the private preferences file that stores the control mode, built from the fully
     * qualified class name.
     */
    private static final String CONTROL_MODE_SHARED_PREFERENCES_FILE = MediatorActivity.class.getName() + ".control_mode";
    private static final String CONTROL_MODE_SHARED_PREFERENCES_KEY = "control_mode";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together, but verifyStoragePermissions checks only
     * WRITE_EXTERNAL_STORAGE to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Created in initializeInternal, so it is null until the first initialization has run.
     */
    protected SettingsUtil mSettingsUtil;

    protected BaseServer mServerUtil;

    /**
     * Activity that newly attached layouts register with; set in onCreate and again in onResume,
     * so it follows whichever activity was created or resumed last.
     */
    static MediatorActivity mCurrentActivity;

    /**
     * Current input mode; changes go through onControlModeChanged so the layouts and the saved
     * preference stay in step.
     */
    private @ControlMode
    int mControlMode = CONTROL_MODE_UNKNOWN;

    /**
     * Becomes true only inside initialize(); initializeInternal and verifyStoragePermissions both
     * use it to avoid initializing twice.
     */
    private boolean mInitialized = false;

    /**
     * Layouts that attached while this was the current activity; each is told to switch on every
     * control mode change.
     */
    protected ArrayList<MediatorLayout> mMediatorLayouts = new ArrayList<>();

    /**
     * Stack of layouts that receive key events; only the top one gets them, and addKeyListener
     * never pushes the same layout twice.
     */
    protected Stack<MediatorLayout> mKeyListeners = new Stack<>();

    /**
     * Handler for every delayed runnable in this class; onDestroy clears all of its pending work
     * at once.
     */
    protected Handler mHandler = new Handler();

    /**
     * True for 100 ms after each onResume; during that window dispatchKeyEvent consumes every key
     * event without handling it.
     */
    private boolean mWaitOnResume = false;

    /**
     * Does nothing when no activity has been created yet, so a layout built at that point is never
     * told about control mode changes.
     */
    static void attachLayout(MediatorLayout mediatorLayout) {
        if (mCurrentActivity != null)
            mCurrentActivity.mMediatorLayouts.add(mediatorLayout);
    }

    static void detachLayout(MediatorLayout mediatorLayout) {
        if (mCurrentActivity != null)
            mCurrentActivity.mMediatorLayouts.remove(mediatorLayout);
    }

    public MediatorActivity() {
        super();
    }

    /**
     * Delay is in milliseconds and the runnable runs on the handler's thread.
     */
    public void postDelayed(Runnable runnable, int delay) {
        mHandler.postDelayed(runnable, delay);
    }

    public void removeCallbacks(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public MediatorApplication getApp() {
        return MediatorApplication.getInstance();
    }

    /**
     * Ends the key-swallowing window opened in onResume.
     */
    private Runnable mWaitOnResumeRunnable = new Runnable() {
        @Override
        public void run() {
            mWaitOnResume = false;
        }
    };

    /**
     * Null until hello has produced a status; getPaymentStatus reports null as free.
     */
    private PaymentStatus mPaymentStatus;

    /**
     * Flags applied to the decor view each time the status bar is hidden; hideNavigationBar adds
     * the hide-navigation bit and dispatchTouchEvent toggles it off again.
     */
    protected int mSystemUIVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Reposts itself after every run, so once onCreate starts it the flags are reapplied every
     * STATUS_BAR_VISIBLE_TIME ms until onDestroy clears the handler.
     */
    protected Runnable mHIdeStatusBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideStatusBar();
            postDelayed(mHIdeStatusBarRunnable, STATUS_BAR_VISIBLE_TIME);
        }
    };

    /**
     * Posted by hello() so that the payment check repeats on its own.
     */
    protected Runnable mHelloRunnable = new Runnable() {
        @Override
        public void run() {
            hello();
        }
    };

    private View mDecorView;

    /**
     * Latest response passed to the auth callback; stays null when the callback receives no
     * response.
     */
    private HelloResponse mLastHelloResponse;

    /**
     * The decor view has to be fetched before the status-bar runnable runs, because hideStatusBar
     * uses it. verifyStoragePermissions may already initialize when permission is granted, in
     * which case the initializeInternal call that follows does nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDecorView = getWindow().getDecorView();
        mCurrentActivity = this;
        // Called directly so the flags are applied at once and the first repeat is scheduled.
        mHIdeStatusBarRunnable.run();
        verifyStoragePermissions();
        initializeInternal();
    }

    /**
     * Guarded by mInitialized, which only initialize() sets. needHello is checked both before and
     * after initialize, so a subclass whose initialize changes the answer still gets a check; when
     * both checks pass, hello runs twice but only one delayed repeat stays queued.
     */
    protected void initializeInternal() {
        if (!mInitialized) {
            mSettingsUtil = new SettingsUtil(this);
            mServerUtil = new BaseServer();
            // Resolves the mode from preferences or device features because mControlMode is still
            // unknown here.
            mControlMode = getControlMode();

            // Must run before any volume key press, since volumeUp and volumeDown use
            // mAudioManager and mCurrentVolumeLevel.
            initializeVolumeControl();

            if (needHello())
                hello();

            initialize();

            if (needHello())
                hello();

            // Lets subclasses adapt their views to the resolved control mode once setup is
            // complete.
            refreshControlState();
        }
    }

    /**
     * Overrides must call super; otherwise mInitialized stays false and the next
     * initializeInternal call, for example from verifyStoragePermissions, runs the whole setup
     * again.
     */
    @CallSuper
    protected void initialize() {
        mInitialized = true;
    }

    /**
     * Default is no server check; subclasses return true to start the repeating hello cycle during
     * initialization.
     */
    protected boolean needHello() {
        return false;
    }

    /**
     * AuthUtil.checkAuth returns a status right away and can later report a server response
     * through the callback. The returned status is stored and announced when it changes, the block
     * screen is shown again while blocked, and the next run is scheduled for ten minutes later.
     */
    public void hello() {
        // The callback may run after this method has returned, so the status it sets can replace
        // the one stored below.
        PaymentStatus status = AuthUtil.checkAuth(this, new AuthUtil.AuthCallback() {
            @Override
            public void run(HelloResponse response, boolean expired) {
                // A non-null response announces the old and new status and can open the update
                // dialog; a null response marked expired drops the status to free. Example: stored
                // paid, response block leads to paymentStatusChanged(paid, block), which shows the
                // block screen.
                mLastHelloResponse = response;

                if (response != null) {
                    // set before the listeners run, as they read it through getPaymentStatus()
                    paymentStatusChanged(mPaymentStatus, mPaymentStatus = response.paymentStatus);

                    if (response.update_available)
                        update(response.server_version, response.update_description);
                } else if (expired) {
                    paymentStatusChanged(mPaymentStatus, PaymentStatus.free);
                    mPaymentStatus = PaymentStatus.free;
                }
            }
        });

        // Listeners receive the new status as both arguments on this path, so the block-to-other
        // branch of paymentStatusChanged does not fire from here.
        if (mPaymentStatus != status) {
            mPaymentStatus = status;

            paymentStatusChanged(mPaymentStatus, mPaymentStatus);
        }

        // Checked on every call, not only when the status changes, so the block screen is shown
        // again each ten-minute cycle while blocked.
        if (mPaymentStatus == PaymentStatus.block)
            showBlockScreen();

        // one pending hello at a time, however often hello() is called
        removeCallbacks(mHelloRunnable);
        // Ten minutes: 10 * 60 * 1000 = 600000 ms.
        postDelayed(mHelloRunnable, 10 * 60 * 1000);
    }

    /**
     * Null means no status has been received yet, and that state is reported as free.
     */
    public PaymentStatus getPaymentStatus() {
        return (mPaymentStatus == null) ? PaymentStatus.free : mPaymentStatus;
    }

    /**
     * Only block has an effect here: entering it shows the block screen and leaving it hides the
     * screen. Example: (null, block) shows it and (block, paid) hides it. Overrides must call
     * super to keep this behavior.
     */
    @CallSuper
    public void paymentStatusChanged(PaymentStatus oldValue, PaymentStatus newValue) {
        if (newValue != null) {
            switch (newValue) {
                case free:
                    break;

                case paid:
                    break;

                case god:
                    break;

                case block:
                    showBlockScreen();
                    break;
            }
        }

        if (oldValue == PaymentStatus.block && newValue != PaymentStatus.block)
            hideBlockScreen();
    }

    protected void showBlockScreen() {
        BlockView.show(this, AuthUtil.getBlockImageUrl(this));
    }

    protected void hideBlockScreen() {
        BlockView.hide(this);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Keeps repeated hello cycles from stacking update dialogs; it is cleared on cancel, when the
     * installer is launched, on a failed download and when the update cannot be started.
     */
    private boolean mUpdateDialogShown = false;

    /**
     * Shows a dialog with the app and server versions and the changes. Update downloads the
     * package in the background through the server helper into the app's update file and then
     * opens the system installer; Cancel only closes the dialog.
     */
    protected void update(final String server_version, String update_description) {
        if (!mUpdateDialogShown) {
            mUpdateDialogShown = true;

            DialogView.show(this,
                    new DialogView.Element[]{
                            new DialogView.LargeText(getString(R.string.new_version_available)),
                            new DialogView.SmallText(String.format("%s. %s: %s. %s: %s.", getString(R.string.new_version_available_please_update), getString(R.string.application_version), HelloRequest.APP_VERSION, getString(R.string.server_version), server_version)),
                            new DialogView.SmallText(String.format("%s:", getString(R.string.new_version_updates))),
                            new DialogView.SmallText(update_description)
                    },
                    new DialogView.Button[]{
                            new DialogView.Button(getString(R.string.update)) {
                                @Override
                                public boolean onClick(DialogView dialogView) {
                                    dialogView.hide();
                                    LoadingView.show(MediatorActivity.this);

                                    try {
                                        verifyStoragePermissions();

                                        final File file = getApp().getUpdateFile();

                                        // The stream is opened on the UI thread before the task
                                        // starts, so a failure to open it reaches the outer catch,
                                        // which hides the loading view and clears the flag.
                                        final FileOutputStream fileOutputStream = new FileOutputStream(file);

                                        new AsyncTask<Void, Void, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(Void... params) {
                                                boolean success;

                                                try {
                                                    // The server helper writes the downloaded package
                                                    // into the stream; any exception there counts as a
                                                    // failed download.
                                                    getServer().update(fileOutputStream);

                                                    success = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                    success = false;
                                                }

                                                return success;
                                            }

                                            protected void onPostExecute(Boolean success) {
                                                if (success) {
                                                    // ACTION_VIEW with the Android package MIME type
                                                    // hands the downloaded file to the system package
                                                    // installer; NEW_TASK starts it in its own task.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);

                                                    // Cleared so a later hello can offer the update
                                                    // again.
                                                    mUpdateDialogShown = false;
                                                } else
                                                    DialogView.showInfo(MediatorActivity.this, getString(R.string.error), getString(R.string.error_while_update),
                                                            new DialogView.OnHiddenListener() {
                                                                @Override
                                                                public void onHidden(int button, DialogView dialogView, DialogView.Element[] elements, DialogView.Button[] buttons) {
                                                                    mUpdateDialogShown = false;
                                                                }
                                                            });

                                                LoadingView.hide(MediatorActivity.this);
                                            }
                                        }.execute();
                                    } catch (Exception | Error e) {
                                        e.printStackTrace();
                                        LoadingView.hide(MediatorActivity.this);
                                        mUpdateDialogShown = false;
                                    }

                                    return true;
                                }
                            },
                            new DialogView.Button(getString(R.string.cancel)) {
                                @Override
                                public boolean onClick(DialogView dialogView) {
                                    dialogView.hide();
                                    mUpdateDialogShown = false;
                                    return true;
                                }
                            }
                    }, null);
        }
    }

    /**
     * Opens a 100 ms window in which key events are consumed unhandled, reapplies the system UI
     * flags, hides the navigation bar in keyboard mode, and makes this the activity that new
     * layouts attach to.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mWaitOnResume = true;
        postDelayed(mWaitOnResumeRunnable, 100);
        hideStatusBar();
        if (mControlMode == CONTROL_MODE_KEYBOARD)
            hideNavigationBar();
        mCurrentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Drops the self-posting runnables (status bar, hello, ...) that would keep this activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * In keyboard mode any touch toggles the hide-navigation bit, which hideNavigationBar normally
     * set, and switches to touchscreen mode. The event is dispatched normally in every case.
     */
    @Override
    @CallSuper
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        if (mControlMode == CONTROL_MODE_KEYBOARD) {
            mSystemUIVisibility ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            onControlModeChanged(CONTROL_MODE_TOUCHSCREEN);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * A long press of BACK goes to the home screen. The framework only reports long presses for
     * keys whose down event started tracking, which dispatchKeyEvent does for BACK.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            result = true;
        } else
            result = super.onKeyLongPress(keyCode, event);

        return result;
    }

    /**
     * Long means held for at least 3000 ms between key down and this event; for example, down at
     * 1000 and up at 4200 gives 3200 and counts as long.
     */
    public boolean isKeyEventLongPress(KeyEvent event) {
        return event.getEventTime() - event.getDownTime() >= 3000;
    }

    /**
     * A long press of a key that RC.get maps to BACK goes home, and other long presses go to
     * onKeyLongPress. A short BACK goes to the top key listener, or to onBackPressed when the
     * stack is empty. All other keys fall through to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean result = false;

        if (isKeyEventLongPress(event)) {
            if (RC.get(keyCode) == KeyEvent.KEYCODE_BACK)
                goHome();
            else
                onKeyLongPress(keyCode, event);

            result = true;
        } else if (RC.get(keyCode) == KeyEvent.KEYCODE_BACK) {
            if (!mKeyListeners.empty())
                mKeyListeners.peek().dispatchKeyEvent(event);
            else
                onBackPressed();

            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /**
     * Order of checks: the resume window swallows everything; on key down, volume keys are
     * consumed and drive the overlay, BACK starts tracking, and any other key switches touchscreen
     * mode to keyboard. BACK key up goes to onKeyUp; everything else goes to the top key listener.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        boolean result;

        if (mWaitOnResume)
            result = true;
        else {
            int keyCode = event.getKeyCode();

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // Volume keys return at once, so neither key listeners nor the framework's
                    // default handling see them; the overlay changes the music stream volume
                    // instead.
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        volumeUp();
                        return true;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        volumeDown();
                        return true;

                    // Tracking is required for the framework to deliver onKeyLongPress for BACK.
                    case KeyEvent.KEYCODE_BACK:
                        if (!event.isTracking())
                            event.startTracking();
                        break;

                    // Only non-volume, non-BACK keys count as proof of keyboard use.
                    default:
                        if (mControlMode == CONTROL_MODE_TOUCHSCREEN)
                            onControlModeChanged(CONTROL_MODE_KEYBOARD);
                        break;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                return onKeyUp(keyCode, event);

            // Only the topmost listener sees the event. With no listeners, super handles it, but
            // false is returned whatever super reports.
            if (!mKeyListeners.empty())
                result = mKeyListeners.peek().dispatchKeyEvent(event);
            else {
                super.dispatchKeyEvent(event);
                result = false;
            }

        }

        return result;
    }

    /**
     * Whether the status bar is hidden depends on mSystemUIVisibility, which starts as
     * SYSTEM_UI_FLAG_FULLSCREEN.
     */
    private void hideStatusBar() {
        mDecorView.setSystemUiVisibility(mSystemUIVisibility);
    }

    /**
     * The bit stays in mSystemUIVisibility, so every later status-bar refresh keeps the navigation
     * bar hidden until a touch toggles the bit off.
     */
    protected void hideNavigationBar() {
        mSystemUIVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        mDecorView.setSystemUiVisibility(mSystemUIVisibility);
    }

    /**
     * A listener that is not shown does not count, so a stack holding only hidden layouts gives
     * false.
     */
    public boolean hasKeyListener() {
        boolean hasVisibleListeners = false;

        for (MediatorLayout layout : mKeyListeners)
            if (layout.isShown()) {
                hasVisibleListeners = true;
                break;
            }

        return hasVisibleListeners;
    }

    /**
     * Adding a layout that is already in the stack does not move it to the top.
     */
    public void addKeyListener(MediatorLayout mediatorLayout) {
        if (!mKeyListeners.contains(mediatorLayout))
            mKeyListeners.push(mediatorLayout);
    }

    /**
     * Removes the layout from any position in the stack and returns it, or null when it was not
     * there.
     */
    public MediatorLayout removeKeyListener(MediatorLayout mediatorLayout) {
        MediatorLayout removed = null;

        if (!mKeyListeners.empty())
            if (mKeyListeners.remove(mediatorLayout))
                removed = mediatorLayout;

        return removed;
    }

    /**
     * apply() writes the preference asynchronously.
     */
    private void saveControlMode() {
        SharedPreferences preferences = getSharedPreferences(CONTROL_MODE_SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(CONTROL_MODE_SHARED_PREFERENCES_KEY, mControlMode);
        editor.apply();
    }

    /**
     * The default is keyboard on a television UI or when there is no touchscreen, and touchscreen
     * otherwise. A stored 1 or 2 overrides that default; any other stored value falls back to it.
     * The result is saved back, so the file then holds a valid mode. Example: a phone with a
     * touchscreen and nothing stored ends with 1 saved.
     */
    public int getControlMode() {
        if (mControlMode == CONTROL_MODE_UNKNOWN) {
            int defaultControlMode;

            UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

            if (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
                defaultControlMode = CONTROL_MODE_KEYBOARD;
            else
                defaultControlMode = CONTROL_MODE_TOUCHSCREEN;

            SharedPreferences preferences = getSharedPreferences(CONTROL_MODE_SHARED_PREFERENCES_FILE, MODE_PRIVATE);
            int storedControlMode = preferences.getInt(CONTROL_MODE_SHARED_PREFERENCES_KEY, defaultControlMode);

            switch (storedControlMode) {
                case CONTROL_MODE_TOUCHSCREEN:
                    mControlMode = CONTROL_MODE_TOUCHSCREEN;
                    break;

                case CONTROL_MODE_KEYBOARD:
                    mControlMode = CONTROL_MODE_KEYBOARD;
                    break;

                default:
                    mControlMode = defaultControlMode;
                    break;
            }

            saveControlMode();
        }

        return mControlMode;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it stores the mode, hides the navigation
     * bar when switching to keyboard, switches every attached layout, saves the mode and calls
     * refreshControlState.
     */
    @CallSuper
    protected void onControlModeChanged(@ControlMode int newValue) {
        if (newValue != mControlMode) {
            mControlMode = newValue;

            if (mControlMode == CONTROL_MODE_KEYBOARD)
                hideNavigationBar();

            for (MediatorLayout layout : mMediatorLayouts)
                if (mControlMode == CONTROL_MODE_KEYBOARD)
                    layout.switchToKeyboard();
                else if (mControlMode == CONTROL_MODE_TOUCHSCREEN)
                    layout.switchToTouchscreen();

            saveControlMode();

            refreshControlState();
        }
    }

    /**
     * Empty hook, called after initialization and after each control mode change.
     */
    protected void refreshControlState() {

    }

    public boolean isControlledByTouchscreen() {
        return mControlMode == CONTROL_MODE_TOUCHSCREEN;
    }

    public boolean isControlledByKeyboard() {
        return mControlMode == CONTROL_MODE_KEYBOARD;
    }

    /**
     * Writes the object into the app's private file storage under the given name, replacing any
     * earlier content; errors are printed and then ignored.
     */
    public void serializeObject(Serializable serializable, String path) {
        try (FileOutputStream fos = openFileOutput(path, MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(serializable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or unreadable and deletes it in that case, so the next
     * read starts clean. An unknown class in the stream also deletes the file and returns null.
     */
    public Serializable deserializeObject(String path) {
        Serializable serializable = null;

        try (FileInputStream fis = openFileInput(path);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            serializable = (Serializable) ois.readObject();
        } catch (IOException e) {
            serializable = null;
            deleteSerialized(path);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            deleteSerialized(path);
        }

        return serializable;
    }

    /**
     * Logs whether the private file was deleted; exceptions are printed and then ignored.
     */
    public void deleteSerialized(String path) {
        try {
            Log.i("Serialization", path + (getFileStreamPath(path).delete() ? " removed" : " not removed"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits annotated ints to the touchscreen and keyboard modes for lint checks; SOURCE
     * retention keeps it out of the compiled class.
     */
    @IntDef({CONTROL_MODE_TOUCHSCREEN, CONTROL_MODE_KEYBOARD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ControlMode {

    }

    private AudioManager mAudioManager;
    /**
     * Music volume as a fraction from 0 to 1 of the stream maximum; key presses, the seek bar and
     * refreshVolumeLayout all go through this value.
     */
    private float mCurrentVolumeLevel;
    private View mVolumeLayout;
    private ImageSwitcher mVolumeImageSwitcher;
    private ProgressView mVolumeProgressView;

    /**
     * Example: stream volume 7 with a maximum of 15 gives a level of about 0.467.
     */
    private void initializeVolumeControl() {
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mCurrentVolumeLevel = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The overlay is inflated into the content view once, on first use. Later calls only make it
     * visible again, fade it in and sync the progress bar with the current level.
     */
    private void checkVolumeLayout() {
        if (mVolumeLayout == null) {
            LayoutInflater.from(this).inflate(R.layout.mediator_layout_volume, (ViewGroup) findViewById(android.R.id.content), true);

            mVolumeLayout = findViewById(R.id.mediator_volume_layout);

            mVolumeImageSwitcher = (ImageSwitcher) mVolumeLayout.findViewById(R.id.mediator_volume_image_switcher);
            mVolumeProgressView = (ProgressView) mVolumeLayout.findViewById(R.id.mediator_volume_progress_view);
            mVolumeProgressView.setMax(VOLUME_PROGRESS_MAX);
            mVolumeProgressView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Only user drags change the level, for example progress 37 gives 0.37;
                        // fullUpdate is false because the bar already shows that value.
                        mCurrentVolumeLevel = (float) progress / VOLUME_PROGRESS_MAX;
                        refreshVolumeLayout(false);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Sets the progress once after the first layout pass, then removes itself so later
            // layouts do not reset it.
            mVolumeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mVolumeProgressView.setProgress(mCurrentVolumeLevel);

                    mVolumeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // After an autohide the layout is GONE, so it is made visible again and brought in front
        // of the other content.
        if (mVolumeLayout.getVisibility() == View.GONE) {
            mVolumeLayout.setVisibility(View.VISIBLE);
            mVolumeLayout.requestLayout();
            mVolumeLayout.bringToFront();
        }

        mVolumeLayout.animate().alpha(1).setDuration(ANIMATION_DURATION_SHORT).start();
        mVolumeProgressView.setProgress(mCurrentVolumeLevel);
    }

    private Runnable mVolumeGoneRunnable = new Runnable() {
        @Override
        public void run() {
            mVolumeLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Fades the overlay out and then marks it GONE through mVolumeGoneRunnable.
     */
    private Runnable mVolumeAutohideRunnable = new Runnable() {
        @Override
        public void run() {
            mVolumeLayout.animate().alpha(0).setDuration(ANIMATION_DURATION_SHORT).withEndAction(mVolumeGoneRunnable).start();
        }
    };

    /**
     * Snaps the level into range, picks the icon, sets the stream volume, optionally updates the
     * bar, and restarts the 3 s autohide timer. Example: level 0.97 is above 0.95 and snaps to 1;
     * at a maximum of 15, level 0.45 sets volume (int)6.75 = 6.
     */
    private void refreshVolumeLayout(boolean fullUpdate) {
        if (mCurrentVolumeLevel < VOLUME_DIFF)
            mCurrentVolumeLevel = 0;
        else if (mCurrentVolumeLevel > 1f - VOLUME_DIFF)
            mCurrentVolumeLevel = 1;

        // Level 0 shows ic_volume_low, levels below 0.5 show ic_volume_medium and the rest show
        // ic_volume_high.
        if (mCurrentVolumeLevel == 0)
            mVolumeImageSwitcher.setImageResource(R.drawable.ic_volume_low);
        else if (mCurrentVolumeLevel < 0.5f)
            mVolumeImageSwitcher.setImageResource(R.drawable.ic_volume_medium);
        else
            mVolumeImageSwitcher.setImageResource(R.drawable.ic_volume_high);

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * mCurrentVolumeLevel), 0);

        if (fullUpdate)
            mVolumeProgressView.setProgress(mCurrentVolumeLevel);

        mHandler.removeCallbacks(mVolumeAutohideRunnable);
        mHandler.postDelayed(mVolumeAutohideRunnable, 3000);
    }

    /**
     * The sum may briefly leave the range, for example 0.98 + 0.05 = 1.03, and refreshVolumeLayout
     * snaps it back to 1.
     */
    private void volumeUp() {
        checkVolumeLayout();
        mCurrentVolumeLevel += VOLUME_DIFF;
        refreshVolumeLayout(true);
    }

    /**
     * Going below zero, for example 0.02 - 0.05, snaps to 0 in refreshVolumeLayout.
     */
    private void volumeDown() {
        checkVolumeLayout();
        mCurrentVolumeLevel -= VOLUME_DIFF;
        refreshVolumeLayout(true);
    }

    /**
     * Without write permission it requests both storage permissions and returns false;
     * onRequestPermissionsResult calls it again after a grant. With permission it verifies the app
     * is initialized and, if this activity is not yet initialized, runs initializeInternal and
     * onResume directly.
     */
    private boolean verifyStoragePermissions() {
        boolean permissionsGranted;

        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            try {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            permissionsGranted = false;
        } else {
            MediatorApplication.getInstance().verifyInitialized();

            if (!isInitialized()) {
                initializeInternal();
                onResume();
            }

            permissionsGranted = true;
        }

        return permissionsGranted;
    }

    /**
     * Only the storage request code is handled; other codes are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // A refusal is not asked again: the app runs on without external storage.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    verifyStoragePermissions();

                break;
            }
        }
    }

    /**
     * Lets the dialog currently on screen see the result before the default handling runs.
     */
    @Override
    @CallSuper
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DialogView dialogView = DialogView.getShownDialog();

        if (dialogView != null)
            dialogView.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getDeviceHash() {
        return getApp().getDevHash();
    }

    public String getApplicationHash() {
        return getApp().getAppHash();
    }

    /**
     * Null until initializeInternal has run.
     */
    public SettingsUtil getSettings() {
        return mSettingsUtil;
    }

    public BaseServer getServer() {
        return mServerUtil;
    }

    public void showAppInfo() {
        showAppInfo(new DialogView.Element[]{}, null);
    }

    /**
     * Each hash is split into groups of four characters joined by dashes, for example "abcdefghij"
     * becomes "abcd-efgh-ij". The About title and both hash fields fill indices 0 to 2, and the
     * caller's elements follow from index 3.
     */
    public void showAppInfo(@NonNull DialogView.Element[] elements, DialogView.OnHiddenListener onHiddenListener) {
        DialogView.TextField devHashTextField = new DialogView.TextField(getString(R.string.device_code));
        DialogView.TextField appHashTextField = new DialogView.TextField(getString(R.string.app_code));

        String devHash = getDeviceHash();
        String appHash = getApplicationHash();

        List<String> splittedDevHash = new ArrayList<>();
        for (int i = 0; i < devHash.length(); i += 4)
            splittedDevHash.add(devHash.substring(i, Math.min(i + 4, devHash.length())));
        devHash = StringUtil.join(splittedDevHash, "-");

        List<String> splittedAppHash = new ArrayList<>();
        for (int i = 0; i < appHash.length(); i += 4)
            splittedAppHash.add(appHash.substring(i, Math.min(i + 4, appHash.length())));
        appHash = StringUtil.join(splittedAppHash, "-");

        devHashTextField.setValue(devHash);
        appHashTextField.setValue(appHash);

        DialogView.Element[] fullElements = new DialogView.Element[elements.length + 3];

        if (elements.length > 0)
            System.arraycopy(elements, 0, fullElements, 3, elements.length);

        fullElements[0] = new DialogView.LargeText(getString(R.string.about));
        fullElements[1] = devHashTextField;
        fullElements[2] = appHashTextField;

        DialogView.show(this,
                fullElements,
                new DialogView.Button[]{
                        new DialogView.Button(getString(R.string.ok)) {
                            @Override
                            public boolean onClick(DialogView dialogView) {
                                dialogView.hide();
                                return true;
                            }
                        }
                }, onHiddenListener);
    }

    /**
     * hello runs first, but the check that follows sees the status stored by then, not a later
     * server answer. Paid or god shows an info dialog whose close repeats the current status to
     * the listeners; otherwise an email dialog sends an activation request or runs hello again.
     */
    public void showActivation() {
        hello();

        if (getPaymentStatus() == PaymentStatus.god || getPaymentStatus() == PaymentStatus.paid)
            DialogView.showInfo(this, getString(R.string.activation), getString(R.string.app_already_activated),
                    new DialogView.OnHiddenListener() {
                        @Override
                        public void onHidden(int button, DialogView dialogView, DialogView.Element[] elements, DialogView.Button[] buttons) {
                            paymentStatusChanged(getPaymentStatus(), getPaymentStatus());
                        }
                    });
        else {
            final DialogView.TextField emailTextField = new DialogView.TextField(getString(R.string.your_email));
            DialogView.show(this,
                    new DialogView.Element[]{
                            new DialogView.LargeText(getString(R.string.activation)),
                            new DialogView.SmallText(getString(R.string.enter_email)),
                            emailTextField,
                    },
                    new DialogView.Button[]{
                            new DialogView.Button(getString(R.string.send)) {
                                @Override
                                public boolean onClick(final DialogView dialogView) {
                                    LoadingView.show(MediatorActivity.this);

                                    new AsyncTask<Void, Void, Exception>() {
                                        @Override
                                        protected Exception doInBackground(Void... params) {
                                            Exception e = null;

                                            try {
                                                // Runs off the UI thread; any exception is handed to
                                                // onPostExecute, which chooses between the success
                                                // and error messages.
                                                getServer().email(new EmailRequest(emailTextField.getValue()));
                                            } catch (Exception exception) {
                                                e = exception;
                                                exception.printStackTrace();
                                            }

                                            return e;
                                        }

                                        @Override
                                        protected void onPostExecute(Exception e) {
                                            LoadingView.hide(MediatorActivity.this);

                                            if (e == null)
                                                DialogView.showInfo(MediatorActivity.this, getString(R.string.info), getString(R.string.code_sent), new DialogView.OnHiddenListener() {
                                                    @Override
                                                    public void onHidden(int button, DialogView infoDialogView, DialogView.Element[] elements, DialogView.Button[] buttons) {
                                                        // Closing the success message also closes the email
                                                        // dialog; on error the email dialog stays open so
                                                        // the user can try again.
                                                        dialogView.hide();
                                                    }
                                                });
                                            else
                                                DialogView.showInfo(MediatorActivity.this, getString(R.string.info), getString(R.string.error), null);
                                        }
                                    }.execute();

                                    return true;
                                }
                            },
                            new DialogView.Button(getString(R.string.check_activation)) {
                                @Override
                                public boolean onClick(DialogView dialogView) {
                                    hello();
                                    dialogView.hide();

                                    return true;
                                }
                            },
                            new DialogView.Button(getString(R.string.cancel)) {
                                @Override
                                public boolean onClick(DialogView dialogView) {
                                    dialogView.hide();

                                    return true;
                                }
                            }
                    }, null);
        }
    }

    /**
     * Starts the home screen with a MAIN intent in the HOME category; this activity is not
     * finished.
     */
    public void goHome() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Adds the layout full size on top of the content view, registers it as a key listener and
     * fades it in from alpha 0 over the short duration.
     */
    public void showView(final MediatorLayout view) {
        final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);

        content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.registerAsKeyListener();

        view.bringToFront();

        view.setVisibility(View.GONE);
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.refreshDrawableState();
        view.animate().alpha(1).setDuration(ANIMATION_DURATION_SHORT).start();
    }

    /**
     * Nothing is removed until the fade-out ends; only then is the view hidden, unregistered as a
     * key listener and removed from the content, after which the optional callback runs.
     */
    public void hideView(final MediatorLayout view, final Runnable callback) {
        final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);

        view.animate().alpha(0).setDuration(ANIMATION_DURATION_SHORT).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.unregisterAsKeyListener();
                content.removeView(view);

                if (callback != null)
                    callback.run();
            }
        });
    }
}
