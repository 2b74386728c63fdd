/*
 * Shows a rotating queue of ad images, switching every five seconds while started. The queue is
 * restored from the last ad list saved in preferences, and AdListLoader refreshes it when it is
 * empty or every hundred updates. Each ad's image is downloaded once by its own AdLoader into the
 * application's ads directory, and only downloaded ads are shown. Ads missing from a new list
 * leave the queue, and their file is deleted unless another queued ad uses the same name. A click
 * opens the current ad's link through a chooser and reports the click in the background. All queue
 * changes happen on the UI thread, in initialize(), update() and the loaders' onPostExecute.
 */
package com.belledor.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.belledor.common.R;
import com.belledor.common.base.MediatorApplication;
import com.belledor.common.base.MediatorLayout;
import com.belledor.common.base.MediatorPreferences;
import com.belledor.common.server.model.incoming.AdResponse;
import com.belledor.common.util.NetworkUtil;
import com.belledor.common.util.ViewActivationUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

public class AdView extends MediatorLayout {

    /**
     * With updates every 5000 ms, a refresh comes about every 100 × 5 s = 500 s while the queue
     * has ads.
     */
    private static final int UPDATES_BEFORE_REFRESH = 100;
    private static final int AD_DURATION_MILLIS = 5000;
    /**
     * Key under which the raw JSON of the last ad list is kept, read back in initialize().
     */
    private static final String AD_RESPONSE_PREFERENCE = "ad_response";

    private AdListLoader mAdsLoader;
    private LoadingView mLoadingView;
    private PlayGifView mGifView;
    private LinkedList<Ad> mAdsList;
    private WebView mWebView;
    private MediatorPreferences mPreferences;
    private Ad mCurrentAd;
    /**
     * Cleared by stop(); update() checks it before doing anything or rescheduling.
     */
    private boolean mRunning;
    private Runnable mUpdateRunnable;
    /**
     * Counts updates since the last scheduled refresh; it starts at 0, so the first update with a
     * queue also refreshes.
     */
    private int mCurrentUpdate;
    private File mAdsDir;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initialize() {
        mAdsList = new LinkedList<>();
        mLayoutInflater.inflate(R.layout.mediator_layout_ad, this, true);
        mLoadingView = (LoadingView) findViewById(R.id.mediator_ad_loading_view);
        mPreferences = MediatorPreferences.getCommonPreferences();
        mGifView = (PlayGifView) findViewById(R.id.mediator_ad_gif_view);
        mAdsDir = MediatorApplication.getInstance().getAdsDir();
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };

        // Restores the last saved list so ads can show before the server answers; a parse failure
        // just leaves the queue empty.
        JSONObject jsonObject = mPreferences.getJSONObject(AD_RESPONSE_PREFERENCE);
        if (jsonObject != null) {
            AdResponse response = new AdResponse();
            try {
                response.deserialize(jsonObject);
                addAdsToQueue(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mRunning = false;
    }

    private void saveAd(final Ad ad) {
        // Already downloaded ads are not fetched again.
        if (ad.saved) {
            return;
        }

        if (ad.loader != null) {
            // A running download is not doubled; a finished one that failed left saved false and
            // is started again below.
            if (ad.loader.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }
        }

        ad.loader = new AdLoader(ad);
        ad.loader.execute();
    }

    private void removeAd(Ad ad) {
        // A null file means the image was never saved, so there is nothing to delete; the caller
        // has already taken this ad out of the queue, so any match found is another ad.
        if (ad.file != null) {
            // Removed now, unless a queued ad shares the file.
            for (Ad queued : mAdsList) {
                if (queued.image_name.equals(ad.image_name)) {
                    return;
                }
            }
            ad.file.delete();
        }
    }

    private void requestAds() {
        if (mAdsLoader != null) {
            if (mAdsLoader.getStatus() == AsyncTask.Status.RUNNING) {
                // A request still running is left to finish, however slow.
                return;
            }
        }

        mAdsLoader = new AdListLoader();
        mAdsLoader.execute();
    }

    private void addAdsToQueue(AdResponse response) {
        // A null response or ad list changes nothing, not even the saved JSON.
        if (response != null && response.ads != null) {
            for (com.belledor.common.server.model.incoming.Ad ad : response.ads) {
                Ad myAd = new Ad(ad, response.img_base);
                // indexOf() matches by id, so an ad already queued keeps its entry and download
                // state, and one whose download failed is tried again.
                int index = mAdsList.indexOf(myAd);
                if (index < 0) {
                    mAdsList.add(myAd);
                } else {
                    myAd = mAdsList.get(index);
                }
                saveAd(myAd);
            }

            Ad queuedAd;
            // Drops every queued ad whose id is not in the new list, scanning the list once per
            // queued ad.
            for (Iterator<Ad> it = mAdsList.iterator(); it.hasNext(); ) {
                queuedAd = it.next();
                boolean has = false;
                for (com.belledor.common.server.model.incoming.Ad raw : response.ads) {
                    if (raw.id == queuedAd.id) {
                        has = true;
                        break;
                    }
                }

                if (!has) {
                    // Removed from the queue before removeAd, so removeAd's search for a shared
                    // file does not find the ad itself.
                    it.remove();
                    removeAd(queuedAd);
                }
            }

            // Saved so the next initialize() restores this list.
            mPreferences.edit().put(AD_RESPONSE_PREFERENCE, response.jsonObject).save();
        }
    }

    /**
     * Rotates the queue head to the tail until a downloaded ad comes up, at most once round.
     * Example: [A unsaved, B saved, C] returns B and leaves [C, A, B]; with nothing saved it
     * returns null after a full turn, with the order unchanged.
     */
    private Ad getNextAd() {
        Ad ad = null;
        int size = mAdsList.size();
        if (mAdsList.isEmpty()) {
            return ad;
        }

        for (int i = 0; i < size; i++) {
            ad = mAdsList.removeFirst();
            mAdsList.addLast(ad);
            if (ad.saved) {
                return ad;
            }
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void update() {
        // After stop() the pending run ends here without rescheduling, which ends the loop.
        if (!mRunning) {
            return;
        }
        // An empty queue shows the loading view and asks for a list on every update until one
        // arrives; requestAds ignores calls while a request is running.
        if (mAdsList.isEmpty()) {
            mLoadingView.show();
            requestAds();
        } else if (mCurrentUpdate % UPDATES_BEFORE_REFRESH == 0) {
            mCurrentUpdate = 0;
            requestAds();
        }

        mCurrentUpdate++;
        // Picked from the current queue even right after a refresh request, since the new list
        // only arrives later in onPostExecute.
        Ad ad = getNextAd();
        if (ad != null) {
            mLoadingView.hide();
            mGifView.setImageFile(ad.file);
            mCurrentAd = ad;
        } else {
            // Ads that are queued but not yet downloaded leave the loading view showing.
            mLoadingView.show();
        }

        // Removing first keeps a single pending update, even if start() posted one too.
        removeCallbacks(mUpdateRunnable);
        postDelayed(mUpdateRunnable, AD_DURATION_MILLIS);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int w = getWidth();
        int h = getHeight();
        int cw = mGifView.getWidth();
        int ch = mGifView.getHeight();
        // Scales the image uniformly to fit inside this view. Example: a 1920×1080 view and a
        // 640×480 image give 3 and 2.25, so the scale is 2.25 and the image fills the height.
        // Float division by a zero size gives infinity or NaN rather than throwing, so computing s
        // before the check is harmless.
        float hor = (float) w / cw;
        float ver = (float) h / ch;
        float s = Math.min(hor, ver);
        // An image without a size yet has no scale to fit.
        if (cw > 0 && ch > 0) {
            mGifView.setScaleX(s);
            mGifView.setScaleY(s);
        }

        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * The returned builder still needs start() and may first be merged with others.
     */
    public ViewActivationUtil.Builder activate() {
        return ViewActivationUtil.beginSet()
                .activate(this);
    }

    public ViewActivationUtil.Builder deactivate() {
        return ViewActivationUtil.beginSet()
                .deactivate(this);
    }

    public void start() {
        // The first update runs after 50 ms instead of waiting a full ad duration.
        mRunning = true;
        removeCallbacks(mUpdateRunnable);
        postDelayed(mUpdateRunnable, 50);
    }

    public void stop() {
        // A pending update still runs once and stops at the mRunning check.
        mRunning = false;
    }

    public void onClick() {
        if (mCurrentAd == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mCurrentAd.url));
            // Any exception from starting the chooser is caught below, and then no click is
            // reported.
            intent = Intent.createChooser(intent, "Choose app");
            getContext().startActivity(intent);
            // A report still running for this ad is cancelled, so only one per ad is in flight.
            if (mCurrentAd.clicker != null && mCurrentAd.clicker.getStatus() == AsyncTask.Status.RUNNING) {
                mCurrentAd.clicker.cancel(true);
            }
            mCurrentAd.clicker = new AdClicker(mCurrentAd);
            mCurrentAd.clicker.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class AdListLoader extends AsyncTask<Void, Void, Exception> {
        private AdResponse mResponse;

        @Override
        protected Exception doInBackground(Void... params) {
            AdResponse response;
            try {
                // Failures come back as the result instead of being thrown, so onPostExecute runs
                // either way.
                response = mActivity.getServer().adList();
            } catch (Exception e) {
                return e;
            }

            // Read in onPostExecute on the UI thread once doInBackground has finished.
            mResponse = response;
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // A failed request leaves the queue as it was; an empty queue retries on the next
            // update.
            if (exception == null) {
                addAdsToQueue(mResponse);
            }
        }
    }

    private class AdLoader extends AsyncTask<Void, Void, Exception> {

        private Ad mAd;

        public AdLoader(Ad ad) {
            mAd = ad;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Named after the last segment of the image path, so ads with the same file name
                // share one file.
                File file = new File(mAdsDir, mAd.image_name);
                // An existing file is reused without downloading, so images kept from earlier runs
                // need no new fetch.
                if (!file.exists()) {
                    NetworkUtil.saveFile(mAd.image, file);
                }

                // Set only after a save that did not throw; with no onPostExecute, the ad appears
                // at the next update that reaches it.
                mAd.file = file;
                mAd.saved = true;
            } catch (Exception e) {
                return e;
            }

            return null;
        }
    }

    private class AdClicker extends AsyncTask<Void, Void, Exception> {
        private Ad mAd;

        public AdClicker(Ad ad) {
            mAd = ad;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The outcome is not used; a failure only ends the task.
                mActivity.getServer().adClick(mAd.id);
            } catch (Exception e) {
                return e;
            }

            return null;
        }
    }

    private static class Ad {
        public int id;
        public String url;
        public String image;
        public String image_name;
        public boolean expired;
        // Set by the download thread after file, and read on the UI thread.
        public volatile boolean saved;
        public AdLoader loader;
        public AdClicker clicker;
        public File file;

        public Ad(com.belledor.common.server.model.incoming.Ad ad, String imgBase) {
            this.id = ad.id;
            // The full download address is the list's base joined to the image path.
            this.image = imgBase + ad.image;
            this.url = ad.url;
            // Example: an image path "banners/spring.gif" gives "spring.gif"; a path without '/'
            // is used whole, since lastIndexOf returns -1.
            this.image_name = ad.image.substring(ad.image.lastIndexOf('/') + 1);
            this.expired = false;
        }

        @Override
        public boolean equals(Object o) {
            // Ads are equal when their ids match, which indexOf in addAdsToQueue relies on.
            return o != null && o instanceof Ad && ((Ad) o).id == id;
        }

        @Override
        public String toString() {
            // Example: ad 7 after its download prints {7, saved}.
            return String.format("{%s%s}", id, saved ? ", saved": "");
        }
    }
}
