/*
 * Sets up the app-wide state that the rest of the program reads through getInstance(). The
 * constructor publishes the instance. onCreate computes device and app hashes first, then runs
 * initialize. initialize builds a .mediator folder tree in internal storage, deletes any leftover
 * update APK from external storage, loads the shared JSON preferences and applies the language, in
 * that order. mDirsInitialized becomes true only when that whole sequence completes, and
 * verifyInitialized runs it again otherwise. Failures are printed rather than rethrown.
 */
package com.belledor.common.base;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.belledor.common.util.LangUtil;
import com.belledor.common.util.SecurityUtil;

import java.io.File;

/**
 * Базовый класс приложения
 */
public class MediatorApplication extends Application {
    private static final String TAG_FILES = "Mediator Files";

    /**
     * Set in the constructor, before onCreate, because MediatorPreferences.getPreferences reads it
     * while initialize is still running.
     */
    private static MediatorApplication mInstance;

    private File mMediatorDir;
    private File mUpdateDir;
    private File mAdDir;
    private File mPrefsDir;

    /**
     * Stays false if any step of initialize throws, which lets verifyInitialized retry the whole
     * sequence.
     */
    private boolean mDirsInitialized = false;

    private MediatorPreferences mPublicPreferences;
    private String mDevHash;
    private String mAppHash;

    public static MediatorApplication getInstance() {
        return mInstance;
    }

    public MediatorApplication() {
        mInstance = this;
    }

    @Override
    public void onCreate() {
        // The hashes are filled before the folder setup, so getDevHash and getAppHash have values
        // even when initialize fails.
        initializeHashes();

        super.onCreate();
        try {
            // initialize catches only Exception, so an Error thrown by createDirIfNotExists or
            // createFileIfNotExists reaches this catch instead.
            initialize();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Выделение ресурсов
     */
    private void initialize() {
        try {
            // The folders must come before the preferences, because getPreferences places its file
            // in getPrefsDir() and creates it there.
            createMediatorFilesAndDirsIfNotExists();
            clearUpdateCache();
            initializePublicSharedPreferences();
            LangUtil.setLanguage(this);
            mDirsInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeHashes() {
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Hashes selected Build fields, some of them individually hashed, concatenated with
        // ANDROID_ID; mAppHash then hashes this value together with the package name.
        mDevHash = SecurityUtil.md5(SecurityUtil.md5(Build.BRAND) + Build.MODEL + SecurityUtil.md5(Build.PRODUCT) +
                        Build.HARDWARE + SecurityUtil.md5(Build.FINGERPRINT) +
                        android_id + SecurityUtil.md5(Build.SERIAL)
        );

        mAppHash = SecurityUtil.md5(mDevHash + getPackageName());
    }

    public String getDevHash() {
        return mDevHash;
    }

    public String getAppHash() {
        return mAppHash;
    }

    /**
     * Создание общих настроек
     */
    private void initializePublicSharedPreferences() {
        mPublicPreferences = MediatorPreferences.getPreferences(".mediator_settings");
    }

    public String getUpdateFileName() {
        // For example, package "com.example.app" gives "com.example.app.update.apk".
        return String.format("%s.update.apk", getPackageName());
    }

    /**
     * Получение файла обновления  - /sdcard/.mediator/packagename.update.apk
     */
    public File getUpdateFile() {
        // This lives at the root of external storage, not under the internal mMediatorDir, and
        // creating it throws Error if the folder cannot be made.
        File mediatorDir = new File(Environment.getExternalStorageDirectory(), ".mediator");

        createDirIfNotExists(mediatorDir);
        return new File(mediatorDir, getUpdateFileName());
    }

    protected void clearUpdateCache() {
        try {
            File updateFile = getUpdateFile();
            if (updateFile.exists()) {
                try {
                    Log.i(
                            TAG_FILES,
                            "File " + updateFile.getAbsolutePath() + (updateFile.delete() ? " was " : " was not ") + "deleted"
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception | Error e) {
            // Also the Error of an external folder that cannot be made, which must not stop the
            // preferences and language that follow.
            e.printStackTrace();
        }
    }

    /**
     * mkdir creates only the last path segment, so each parent must already exist, which is why
     * the parent folder is created before its subfolders below.
     */
    void createDirIfNotExists(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                throw new Error("Critical error! Can't create dir: " + dir.getAbsolutePath());
            } else {
                Log.i(TAG_FILES, "Folder " + dir.getAbsolutePath() + " was created");
            }
        }
    }

    void createFileIfNotExists(File file) {
        boolean existed = file.exists();
        try {
            if (!existed) {
                if (!file.createNewFile()) {
                    // This Error is not an Exception, so it skips the catch below and leaves the
                    // method as it is; the catch converts only failures such as an IOException
                    // into Error.
                    throw new Error("Critical error!");
                }
                Log.i(TAG_FILES, "File " + file.getAbsolutePath() + " was created");
            }
        } catch (Exception e) {
            Log.e(TAG_FILES, "Error creating file " + file.getAbsolutePath(), e);
            throw new Error("Critical error!");
        }
    }

    public File getAppImageFile(String appId, String url) {
        // The extension keeps its dot: appId "42" with url "a/icon.png" gives "42.png" in
        // mUpdateDir. It is taken from the path's last segment only; without a dot there it is "".
        String name = String.valueOf(Uri.parse(url).getLastPathSegment());
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        return new File(mUpdateDir, appId + extension);
    }

    /**
     * Создает во внутренней папке приложения папку .mediator с подпапками и файлом .nomedia, если их нет
     */
    private void createMediatorFilesAndDirsIfNotExists() {
        // The .nomedia file marks the tree so media scanners skip it.
        mMediatorDir = new File(this.getFilesDir(), ".mediator");
        mUpdateDir = new File(mMediatorDir, ".update");
        mAdDir = new File(mMediatorDir, ".ad");
        mPrefsDir = new File(mMediatorDir, ".prefs");

        createDirIfNotExists(mMediatorDir);
        createDirIfNotExists(mUpdateDir);
        createDirIfNotExists(mAdDir);
        createDirIfNotExists(mPrefsDir);
        createFileIfNotExists(new File(mMediatorDir, ".nomedia"));
    }

    public File getAdsDir() {
        return mAdDir;
    }

    public File getPrefsDir() {
        return mPrefsDir;
    }

    public MediatorPreferences getPublicPreferences() {
        return mPublicPreferences;
    }

    /**
     * Reruns every step, including clearing the update cache again; because initialize catches
     * only Exception, an Error from folder creation reaches the caller here.
     */
    public void verifyInitialized() {
        if (!mDirsInitialized) {
            initialize();
        }
    }
}
