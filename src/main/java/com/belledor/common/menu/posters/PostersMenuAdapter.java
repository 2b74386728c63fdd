/*
 * Adapter for a poster menu that fetches its items in pages from an ItemsLoader as positions are
 * bound, keeping only a window of loaded items in mItems. Each bindElement runs check on the
 * position. check frees a page at the far end once more than CACHE_SIZE items are held, then
 * starts an AsyncTask for a page the position needs. Results arrive on the main thread in
 * loadCallback, which stores them, rebinds visible holders and updates the loaded range. A
 * running-load counter reports start and done to the listener, with the start delayed so that
 * quick loads report nothing.
 */
package com.belledor.common.menu.posters;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belledor.common.R;
import com.belledor.common.base.MediatorActivity;
import com.belledor.common.menu.base.BaseMenuAdapter;
import com.belledor.common.view.CentralRecyclerView;

import java.util.ArrayList;

public class PostersMenuAdapter extends BaseMenuAdapter<PostersMenuItem> {


    /**
     * When more than this many items are stored, the next check frees one page.
     */
    private static final int CACHE_SIZE = 40;
    /**
     * Only shifts the first load: the position minus BUFFER_SIZE / 2, rounded down to a page.
     */
    private static final int BUFFER_SIZE = 20;
    /**
     * Page size. Loads start on a multiple of it and are rounded up to whole pages.
     */
    private static final int SERVER_BUFFER_SIZE = 20;
    /**
     * Delay before the listener hears that loading started. Loads that all finish sooner report
     * neither start nor done.
     */
    private static final int SCHEDULED_LOADING_INTERVAL_MILLIS = 20;


    private int mLayoutId;
    private MediatorActivity mActivity;
    /**
     * mCountLoaded is the number of stored items, mFirstLoaded and mLastLoaded bound the stored
     * range, and mItemsCount is the total the menu can show.
     */
    private int mCountLoaded, mItemsCount, mFirstLoaded, mLastLoaded;
    private PostersMenuWrapper mWrapper;
    private PostersMenuWrapper.ItemsLoader mItemsLoader;
    /**
     * Loaders still in flight; an equal request is not started twice.
     */
    private ArrayList<MediaListLoader> mLoaders;
    private PostersMenuWrapper.OnLoadListener mOnLoadListener;
    /**
     * mLoadingCount is the number of loads still running.
     */
    private int mWidthMeasureSpec, mHeightMeasureSpec, mLoadingCount = 0;
    private Runnable mScheduledLoadingRunnable;
    /**
     * Set once onItemsLoadingStart has been sent, so onItemsLoadingDone follows only a reported
     * start.
     */
    private boolean mCalledOnLoadingStart;


    public PostersMenuAdapter(@NonNull PostersMenuWrapper wrapper,
                              @NonNull CentralRecyclerView recyclerView,
                              int itemsCount, boolean infinity, int layoutId,
                              @NonNull PostersMenuWrapper.ItemsLoader itemsLoader,
                              @Nullable PostersMenuWrapper.OnLoadListener onLoadListener) {
        super(recyclerView, itemsCount, infinity);
        mLoaders = new ArrayList<>();
        // Both specs are EXACTLY the item width dimension, the height spec included.
        mWidthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(mRecyclerView.getResources()
                            .getDimensionPixelSize(R.dimen.mediator_poster_menu_item_width),
                        View.MeasureSpec.EXACTLY);
        mHeightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(mRecyclerView.getResources()
                        .getDimensionPixelSize(R.dimen.mediator_poster_menu_item_width),
                        View.MeasureSpec.EXACTLY);
        mWrapper = wrapper;
        mItemsCount = itemsCount;
        mItemsLoader = itemsLoader;
        mOnLoadListener = onLoadListener;
        mLayoutId = layoutId;
        // An empty range: no position is both at least MAX_VALUE and at most MIN_VALUE, so
        // bindElement binds no item until a load arrives.
        mFirstLoaded = Integer.MAX_VALUE;
        mLastLoaded = Integer.MIN_VALUE;
        // The recycler's context must be a MediatorActivity, or this cast throws.
        mActivity = (MediatorActivity) recyclerView.getContext();
        mScheduledLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                scheduledLoading();
            }
        };
    }


    @Override
    public CentralRecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        PostersMenuHolder holder;
        View v = inflate(mLayoutId, parent);
        v.measure(mWidthMeasureSpec, mHeightMeasureSpec);
        // Width is the measured width plus 2 px, and height fills the parent.
        v.setLayoutParams(new RelativeLayout.LayoutParams(v.getMeasuredWidth() + 2,
                ViewGroup.LayoutParams.MATCH_PARENT));
        switch (viewType) {
            case PostersMenuItem.TYPE_URL: holder = new PostersMenuHolderUrl(v);
                break;
            case PostersMenuItem.TYPE_RES: holder = new PostersMenuHolderRes(v);
                break;
            case PostersMenuItem.TYPE_DRAWABLE: holder = new PostersMenuHolderDrawable(v);
                break;
            case PostersMenuItem.TYPE_FILE: holder = new PostersMenuHolderFile(v);
                break;
            // Type 0, which getItemType gives for a position with no stored item, and any unknown
            // type get the empty holder.
            default: holder = new PostersMenuHolderEmpty(v);
                break;
        }
        return holder;
    }


    @Override
    public int getItemType(int position) {
        PostersMenuItem item = getItem(position);
        return item == null ? 0 : item.getType();
    }


    @Override
    public void bindHolder(CentralRecyclerView.ViewHolder holder, int position, PostersMenuItem item) {
        ((PostersMenuHolder) holder).bindItem(item);
        // Poster items are bound straight through the holder, without the base bindHolder, and
        // made non-clickable.
        holder.itemView.setClickable(false);
    }


    @Override
    protected void bindElement(CentralRecyclerView.ViewHolder holder, int position) {
        // Only positions inside the loaded range bind their item; the others bind none (-1), so a
        // recycled holder keeps no earlier item. Scrolling stops when this position asked for a
        // block and exactly one load is in flight.
        super.bindElement(holder, position >= mFirstLoaded && position <= mLastLoaded ? position : -1);
        if (check(position) && mLoaders.size() == 1) mRecyclerView.stopScroll();
    }


    /**
     * Each new load re-posts the start notice, so it fires 20 ms after the latest load began, and
     * only if loads are still running then.
     */
    private void incLoading() {
        mLoadingCount++;
        mActivity.removeCallbacks(mScheduledLoadingRunnable);
        mActivity.postDelayed(mScheduledLoadingRunnable, SCHEDULED_LOADING_INTERVAL_MILLIS);
    }


    private void decLoading() {
        mLoadingCount--;
        // Sends done only when the last load ends and a start was actually reported.
        if (mLoadingCount == 0 && mCalledOnLoadingStart) {
            if (mOnLoadListener != null) mOnLoadListener.onItemsLoadingDone();
            mCalledOnLoadingStart = false;
        }
    }


    private void scheduledLoading() {
        // If every load finished within the delay, the count is 0 and nothing is sent.
        if (mLoadingCount > 0) {
            if (mOnLoadListener != null) mOnLoadListener.onItemsLoadingStart();
            mCalledOnLoadingStart = true;
        }
    }


    private boolean check(int newCurrent) {
        boolean result;
        // Positions outside 0..mItemsCount-1 neither free nor load.
        if (newCurrent >= 0 && newCurrent < mItemsCount) {
            // Freeing runs first, so the range it leaves decides whether a new page is needed.
            checkOnFree(newCurrent);
            result = checkForLoading(newCurrent);
        } else result =  false;
        return result;
    }


    /**
     * With nothing loaded, it loads the whole block around the position: 35 gives first = 20. A
     * position before the loaded range loads the previous block. A position past the range loads
     * the next block, if one is left. A position exactly one past the end does not trigger a load.
     */
    private boolean checkForLoading(int newCurrent) {
        boolean result;
        if (mCountLoaded == 0) {
            int first = (newCurrent - BUFFER_SIZE / 2) / SERVER_BUFFER_SIZE * SERVER_BUFFER_SIZE;
            if (first < 0) first = 0;
            load(first, SERVER_BUFFER_SIZE);
            result = true;
        } else {
            if (newCurrent - mFirstLoaded < 0 && mFirstLoaded >= 0) {
                int first = mFirstLoaded - SERVER_BUFFER_SIZE;
                if (first < 0) first = 0;
                load(first, SERVER_BUFFER_SIZE);
                result = true;
            } else {
                if (mFirstLoaded + mCountLoaded - newCurrent < 0 && mFirstLoaded + mCountLoaded < mItemsCount) {
                    load(mFirstLoaded + mCountLoaded, SERVER_BUFFER_SIZE);
                    result = true;
                } else result = false;
            }
        }
        return result;
    }


    private void load(int first, int count) {
        // first is rounded down to a page, count is rounded up to whole pages, and the result is
        // clipped to the end. first 45, count 20, mItemsCount 50 gives from 40, offset 5, count
        // 10. offset and cOffset travel with the loader so loadCallback copies only the requested
        // part.
        int offset = first % SERVER_BUFFER_SIZE;
        int from = first - offset;
        int cOffset = count % SERVER_BUFFER_SIZE;
        if (from < 0) from = 0;
        if (cOffset != 0) count += SERVER_BUFFER_SIZE - cOffset;
        if (from + count > mItemsCount) count = mItemsCount - from;
        MediaListLoader newLoader = new MediaListLoader(from, count, first, offset, cOffset);
        // equals compares all five fields, so a request identical to one in flight is dropped.
        // loadCallback removes finished loaders, so the same page can be requested again later.
        if (!mLoaders.contains(newLoader)) {
            incLoading();
            newLoader.execute();
            mLoaders.add(newLoader);
        }
    }


    private void checkOnFree(int newCurrent) {
        // Frees the page farthest from the position. With 60 items stored from 0, position 10
        // (below 0 + 30) frees 40..59, and position 45 frees 0..19.
        if (mCountLoaded > CACHE_SIZE) {
            if (newCurrent < mFirstLoaded + mCountLoaded / 2) free(mFirstLoaded + mCountLoaded - SERVER_BUFFER_SIZE, SERVER_BUFFER_SIZE);
            else free(mFirstLoaded, SERVER_BUFFER_SIZE);
        }
    }


    private void free(int first, int count) {
        int i = first;
        for (int j = 0; j < count; j++) {
            // Only stored items are removed and counted down; empty keys in the span are skipped.
            PostersMenuItem item = mItems.get(i);
            if (item != null) {
                mItems.remove(i);
                mCountLoaded--;
            }
            i++;
        }
        // Only freeing the front page moves mFirstLoaded. mLastLoaded is left as is until
        // loadCallback recomputes it.
        if (first == mFirstLoaded) mFirstLoaded = first + count;
    }


    private void loadCallback(MediaListLoader loader, PostersMenuItem[] items,
                              int first, int count, int offset, int cOffset) {
        // Adapter positions are item indices plus one, hence the -1 on these positions and the +1
        // when looking up holders and notifying.
        int firstVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForLayoutPosition(0);
        // Holders at the first and last layout positions give the laid-out span, which can reach
        // past the visible one. If either holder is missing, the visible position is used instead.
        int firstPosition = (holder == null ? firstVisiblePosition : holder.getAdapterPosition()) - 1;
        holder = mRecyclerView.findViewHolderForLayoutPosition(mRecyclerView.getChildCount() - 1);
        int lastPosition = (holder == null ? lastVisiblePosition : holder.getAdapterPosition()) - 1;
        // The item at the middle of the visible span is reported to the wrapper as changed and
        // selected when it arrives.
        int centerPosition = (firstVisiblePosition + lastVisiblePosition) / 2 - 1;
        mLoaders.remove(loader);
        decLoading();
        mRecyclerView.restore();
        // On failure nothing is stored, but the loader is already removed, so the page can be
        // requested again.
        int i = first;
        // items is null when loading failed
        if (items != null && items.length > 0) {
            // items[j] belongs at position from + j. Copying starts at offset and stops before the
            // rounded-up part, so the loader must return at least count - cOffset items.
            for (int j = offset; j < count - cOffset; j++) {
                // Positions already filled are kept, so overlapping loads never count an item
                // twice.
                if (mItems.get(i) == null) {
                    mCountLoaded++;
                    mItems.append(i, items[j]);
                    if (i >= firstPosition && i <= lastPosition) {
                        PostersMenuHolder viewHolder = (PostersMenuHolder) mRecyclerView.findViewHolderForAdapterPosition(i + 1);
                        if (viewHolder != null) {
                            viewHolder.bindItem(items[j]);
                            if (centerPosition == i) {
                                mWrapper.onChange(viewHolder);
                                mWrapper.onSelect(viewHolder);
                            }
                        }
                    }
                }
                i++;
            }
            // Only lowers mFirstLoaded. A page after the range extends it through mCountLoaded
            // instead.
            if (first < mFirstLoaded) mFirstLoaded = first;
            notifyItemRangeChanged(first + 1, count - cOffset - offset);
        }
        // Treats the stored items as contiguous from mFirstLoaded: first 20 with 40 stored gives
        // 59. This runs after a failed load too.
        mLastLoaded = mFirstLoaded + mCountLoaded - 1;
    }




    /**
     * Background task for one page request. Its five fields are both its identity for equals and
     * the values loadCallback needs.
     */
    class MediaListLoader extends AsyncTask<Integer, Void, PostersMenuItem[]> {

        private int first, from, count, offset, cOffset;

        public MediaListLoader(int from, int count, int first, int offset, int cOffset) {
            this.first = first;
            this.count = count;
            this.from = from;
            this.offset = offset;
            this.cOffset = cOffset;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj instanceof MediaListLoader) {
                MediaListLoader loader = (MediaListLoader) obj;
                if (loader.first == first && loader.from == from && loader.count == count &&
                        loader.offset == offset && loader.cOffset == cOffset) result = true;
            }
            return result;
        }

        @Override
        protected PostersMenuItem[] doInBackground(Integer... objects) {
            PostersMenuItem[] mediaObjects = null;
            try {
                // Runs off the main thread. Any exception yields null, which loadCallback treats
                // as a failed load.
                mediaObjects = mItemsLoader.loadItemsAsync(from, count);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mediaObjects;
        }

        @Override
        protected void onPostExecute(PostersMenuItem[] mediaObjects) {
            // onPostExecute runs on the main thread, so loadCallback may touch views and adapter
            // state.
            loadCallback(this, mediaObjects, first, count, offset, cOffset);
        }

    }

}
