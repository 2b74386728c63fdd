/*
 * A full-screen black overlay that blocks use of the activity under it and shows a block image.
 * One shared instance is moved into the content view of whichever activity calls
 * show(MediatorActivity, String), taking over key handling there; hide removes it. The image comes
 * from a file in the ads directory named after the address. If that file is missing, the image
 * loads from the network while a background task saves it for later, with a lock icon as
 * placeholder or fallback. Key presses are consumed, and those spaced more than 10 apart in
 * TimeUtil time also call the activity's hello().
 */
package com.belledor.common.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belledor.common.R;
import com.belledor.common.base.MediatorActivity;
import com.belledor.common.base.MediatorApplication;
import com.belledor.common.base.MediatorLayout;
import com.belledor.common.util.NetworkUtil;
import com.belledor.common.util.StringUtil;
import com.belledor.common.util.TimeUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URL;

public class BlockView extends MediatorLayout {

    /**
     * Created with the context of the first activity that shows it, then reused.
     */
    private static BlockView INSTANCE = null;

    /**
     * Starts at 0, so the first key press always calls hello().
     */
    private int mLastUpdateTimestamp;

    public BlockView(Context context) {
        super(context);
    }

    public BlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initialize() {
        // Being clickable, it takes the touches meant for views beneath it.
        setClickable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.BLACK);

        registerAsKeyListener();
    }

    /**
     * Example: a URL with path /img/block.png and a query gives block.png, since getPath()
     * excludes the query.
     */
    private static String getFilenameFromURL(URL url) {
        return new File(url.getPath()).getName();
    }

    protected void show(final String imageUrl) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT for both sides, so the image fills the overlay.
        addView(imageView, -1, -1);
        if (StringUtil.isNullOrEmpty(imageUrl)) {
            Picasso.with(getContext())
                    .load(R.drawable.ic_lock)
                    .into(imageView);
        } else {
            try {
                final File imageFile = new File(
                        MediatorApplication.getInstance().getAdsDir(),
                        getFilenameFromURL(new URL(imageUrl)));

                // Same directory and naming as AdView's downloads, so an ad image with the same
                // file name is reused here.
                if (imageFile.exists()) {
                    Picasso.with(getContext())
                            .load(imageFile)
                            .placeholder(R.drawable.ic_lock)
                            .into(imageView);
                } else {
                    // Saves the image for the next show while Picasso loads it directly now; a
                    // failed save is only logged.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                NetworkUtil.saveFile(imageUrl, imageFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();

                    Picasso.with(getContext())
                            .load(imageUrl)
                            .placeholder(R.drawable.ic_lock)
                            .into(imageView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An address that cannot be read shows the lock icon.
                imageView.setImageResource(R.drawable.ic_lock);
            }
        }
    }

    public static void hide(MediatorActivity activity) {
        // The instance is kept, so the next show reuses it.
        if (INSTANCE != null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(INSTANCE);
            INSTANCE.unregisterAsKeyListener();
        }
    }

    public static void show(MediatorActivity activity, String imageUrl) {
        if (INSTANCE == null) {
            INSTANCE = new BlockView(activity);
        }
        // isShown() is false while detached, so a fresh attach loads the image; a visible overlay
        // keeps its current image.
        if (!INSTANCE.isShown()) {
            if (INSTANCE.getParent() == null) {
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(INSTANCE, -1, -1);
            }

            INSTANCE.show(imageUrl);
        }

        // Taken from wherever it is, which may be an earlier activity's content view.
        ((ViewGroup) INSTANCE.getParent()).removeView(INSTANCE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(INSTANCE, -1, -1);
        // Keeps it above anything added to the content view before it.
        INSTANCE.bringToFront();
        // Takes the keys back from a view registered since, as the launcher's view is on resume.
        INSTANCE.unregisterAsKeyListener();
        // The keys and hellos go to the activity that shows it now.
        INSTANCE.mActivity = activity;
        INSTANCE.registerAsKeyListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int nowTimestamp = TimeUtil.currentUnixTime();
        // Example: after a hello at time 100, presses up to 110 are only consumed, and one at 111
        // sends hello again.
        if (nowTimestamp - mLastUpdateTimestamp > 10) {
            mLastUpdateTimestamp = nowTimestamp;
            mActivity.hello();
        }

        // Returns true for every key, so each press counts as handled here.
        return true;
    }
}
