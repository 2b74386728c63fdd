/*
 * Drives PostersMenuWrapper with a 100-item loader that records every block it is asked for. The
 * first test checks that the first block loads off the main thread with start and done callbacks.
 * The second checks that paging by bound positions loads whole 20-item blocks, frees distant ones
 * and asks again for a block that failed. The third checks that the centred poster's title and
 * click reflect its item only once its block has loaded. The shared fields collect requests,
 * listener letters and clicks for the assertions.
 */
package com.belledor.common.menu.posters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.belledor.common.R;
import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.menu.base.BaseMenuHolder;
import com.belledor.common.view.CentralRecyclerView;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PostersMenuWrapperTest extends LauncherTestSupport {
    /**
     * Synchronized because the loader adds entries from worker threads while the test reads the
     * list on the main thread.
     */
    private final List<String> mAsked = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One 'S' per loading start and one 'D' per done, so one finished load reads "SD".
     */
    private final StringBuilder mHeard = new StringBuilder();
    private final StringBuilder mClicked = new StringBuilder();
    /**
     * The title switcher the wrapper writes the centred poster's text into; the tests read its
     * current child.
     */
    private TextSwitcher mTitle;

    /** 100 posters "Film 0" to "Film 99" from a loader that notes each block ("!" on the main thread) and fails 80 once. */
    private PostersMenuAdapter wrap(CentralRecyclerView recyclerView) {
        mTitle = new TextSwitcher(mActivity);
        // A TextSwitcher needs both children before text can be set, because it alternates between
        // them.
        mTitle.addView(new TextView(mActivity));
        mTitle.addView(new TextView(mActivity));
        new PostersMenuWrapper(recyclerView, mTitle, R.layout.layout_bg_item).wrap(100, new PostersMenuWrapper.ItemsLoader() {
            @Override
            public PostersMenuItem[] loadItemsAsync(int offset, int limit) throws Exception {
                // The key is offset+limit, such as "80+20", with "!" appended when the call runs
                // on the main thread, so any "!" in mAsked shows a load on the main thread.
                String block = offset + "+" + limit + (Looper.myLooper() == Looper.getMainLooper() ? "!" : "");
                mAsked.add(block);
                // The 150 ms delay keeps a load in flight long enough for the centred-poster test
                // to draw and tap while item 21 has no data.
                Thread.sleep(150);
                // mAsked already holds this call's own entry, so the count is 1 on the first
                // request for block 80, which throws. It is 2 on the retry, which succeeds.
                if (offset == 80 && Collections.frequency(mAsked, block) == 1) throw new IOException("lost");
                PostersMenuItem[] items = new PostersMenuItem[limit];
                for (int i = 0; i < limit; i++) {
                    final String text = "Film " + (offset + i);
                    items[i] = new PostersMenuItemRes() {
                        @Override
                        public int getDrawableResourceId() {
                            return R.drawable.ic_plus;
                        }

                        @Override
                        public String getText() {
                            return text;
                        }

                        @Override
                        public void onClick(BaseMenuHolder holder) {
                            mClicked.append(text);
                        }
                    };
                }
                return items;
            }
        }, new PostersMenuWrapper.OnLoadListener() {
            @Override
            public void onItemsLoadingStart() {
                mHeard.append('S');
            }

            @Override
            public void onItemsLoadingDone() {
                mHeard.append('D');
            }
        });
        return (PostersMenuAdapter) recyclerView.getAdapter();
    }

    /** Binds item indices as the list does, each after the loads before it are done. */
    private void bind(PostersMenuAdapter adapter, RecyclerView.ViewHolder holder, int... indices) throws InterruptedException {
        for (int index : indices) {
            // Adapter positions run one ahead of item indices, as getItem(position - 1) in the
            // last test shows, so index 35 binds position 36.
            adapter.onBindViewHolder(holder, index + 1, Collections.emptyList());
            settle(500);
        }
    }

    @Test
    public void wrapLoadsBlocksOffMainThreadAndShowsThem() throws Exception {
        launch();
        CentralRecyclerView recyclerView = new CentralRecyclerView(mActivity);
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(recyclerView, 960, 100);
        wrap(recyclerView);
        // Only block 0+20 is requested without any binding, and it carries no "!", so it was
        // loaded off the main thread.
        settle(1000);
        assertEquals("[0+20]", mAsked.toString());
        assertEquals("SD", mHeard.toString());
        assertTrue(recyclerView.findViewHolderForAdapterPosition(1) instanceof PostersMenuHolderRes);
    }

    @Test
    public void pagingKeepsWholeBlocksFreesPastFortyAndRetriesFailed() throws Exception {
        launch();
        CentralRecyclerView recyclerView = new CentralRecyclerView(mActivity);
        PostersMenuAdapter adapter = wrap(recyclerView);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(recyclerView, 0);
        bind(adapter, holder, 35, 19);
        // the block around 35 is kept whole, so 19 asks for the one before and leaves no gap
        assertNotNull(adapter.getItem(22));
        // past 40 held, 61 and 62 free the blocks farthest behind
        bind(adapter, holder, 41, 61, 62);
        // Block 20–39 is gone while 40–59 remains, so items are freed in whole blocks, starting
        // with the block farthest behind.
        assertNull(adapter.getItem(39));
        assertNotNull(adapter.getItem(40));
        // block 80 fails once and is asked again
        bind(adapter, holder, 81, 81);
        // Each block is requested once except 80. It appears twice: the failed first try, then the
        // retry started by binding 81 again. No entry carries "!".
        assertEquals("[20+20, 0+20, 40+20, 60+20, 80+20, 80+20]", mAsked.toString());
        // The string must be a run of "SD" pairs, so no load's start came before the previous
        // load's done.
        assertTrue(mHeard.toString(), mHeard.toString().matches("(SD)+"));
        assertNotNull(adapter.getItem(81));
    }

    @Test
    public void centredPosterIsItsOwnItemOnceLoadedAndNoneBefore() throws Exception {
        launch();
        CentralRecyclerView recyclerView = new CentralRecyclerView(mActivity);
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(recyclerView, 960, 100);
        PostersMenuAdapter adapter = wrap(recyclerView);
        settle(1000);
        // item 21 is centred while its block is loading: it shows and clicks nothing
        recyclerView.scrollImmediate(21);
        // Drawing into an offscreen bitmap makes the list lay out and draw its children after the
        // jump to item 21.
        recyclerView.draw(new Canvas(Bitmap.createBitmap(960, 100, Bitmap.Config.ARGB_8888)));
        assertEquals("", ((TextView) mTitle.getCurrentView()).getText().toString());
        tap(recyclerView);
        assertEquals("", mClicked.toString());
        // once the block is in, the centre reports its own item and each poster shows its own image
        settle(500);
        assertEquals("Film 21", ((TextView) mTitle.getCurrentView()).getText().toString());
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof PostersMenuHolder) {
                // Each poster holder must carry the item at its adapter position minus one, and
                // its image must have been set.
                assertEquals(adapter.getItem(holder.getAdapterPosition() - 1), ((PostersMenuHolder) holder).item);
                assertNotNull(((PostersMenuHolder) holder).imageView.getDrawable());
            }
        }
    }
}
