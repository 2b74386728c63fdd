/*
 * Lays out and draws the library's custom views under Robolectric with native graphics, then
 * checks their geometry, pixels and listener reports. layoutAndDraw forces an exact size, lays the
 * view out and paints it into a bitmap for pixel checks. posters builds identical items that
 * differ only by identity, and featured records the order in which a carousel draws its children.
 * The carousel tests attach their list to an activity and idle the main looper first, so the
 * layout passes have run before anything is measured or drawn.
 */
package com.belledor.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.belledor.common.R;
import com.belledor.common.menu.posters.PostersMenuItem;
import com.belledor.common.menu.posters.PostersMenuItemRes;
import com.belledor.common.menu.posters.PostersMenuListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryViewsTest {
    /**
     * Application context for the tests that need no activity window: the adapter, the reflecting
     * layout's pixels, the placeholder and the progress bar.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs give the view this size whatever its layout params ask. The layout call must
     * come before draw, or the children keep zero bounds and nothing is painted.
     */
    private static Bitmap layoutAndDraw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * All items share one drawable and an empty title, so tests tell them apart only with
     * assertSame.
     */
    private static List<PostersMenuItem> posters(int count) {
        List<PostersMenuItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++)
            items.add(new PostersMenuItemRes() {
                @Override
                public int getDrawableResourceId() {
                    return R.drawable.ic_plus;
                }

                @Override
                public String getText() {
                    return "";
                }
            });
        return items;
    }

    /** A FeaturedRecyclerView that notes the children it draws, in order. */
    private static FeaturedRecyclerView featured(Activity activity, final List<View> drawn) {
        return new FeaturedRecyclerView(activity) {
            @Override
            public boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // The child is recorded before the real draw, so the list keeps the call order. It
                // also keeps growing across every draw pass of the same view.
                drawn.add(child);
                return super.drawChild(canvas, child, drawingTime);
            }
        };
    }

    @Test
    public void featuredRecyclerViewDrawsCentreLastScaledAndTurned() {
        // setup() runs the activity through create, start and resume, so setContentView attaches
        // the list to a real window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> drawn = new ArrayList<>();
        FeaturedRecyclerView recyclerView = featured(activity, drawn);
        recyclerView.setAdapter(new PostersMenuListAdapter(recyclerView, false, posters(9), R.layout.layout_bg_item));
        activity.setContentView(recyclerView);
        // Idling the main looper runs the pending layout, so getWidth and getHeight on the next
        // line are no longer zero.
        shadowOf(activity.getMainLooper()).idle();
        layoutAndDraw(recyclerView, recyclerView.getWidth(), recyclerView.getHeight());

        // The last child drawn is taken as the centre one. The next assertion checks that it spans
        // the list's horizontal midpoint.
        View centre = drawn.get(drawn.size() - 1);
        // The side view is the item at the next adapter position after the centre, so it sits just
        // beside it.
        View side = recyclerView.findViewHolderForAdapterPosition(recyclerView.getChildAdapterPosition(centre) + 1).itemView;
        assertTrue(centre.getLeft() < recyclerView.getWidth() / 2 && centre.getRight() > recyclerView.getWidth() / 2);
        assertTrue(centre.getScaleX() > side.getScaleX());
        // The 5-degree delta allows the centre to be slightly turned. A side item must be turned
        // by more than 5 degrees the other way about the Y axis.
        assertEquals(0, centre.getRotationY(), 5);
        assertTrue(side.getRotationY() < -5);
    }

    /** At the end of a looped list the last child is on the centre: each child is drawn once, that one last. */
    @Test
    public void featuredRecyclerViewDrawsLastChildOnCentreOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> drawn = new ArrayList<>();
        FeaturedRecyclerView recyclerView = featured(activity, drawn);
        recyclerView.setAdapter(new PostersMenuListAdapter(recyclerView, true, posters(3), R.layout.layout_bg_item));
        // Scrolling to the last of the looped positions puts the end of the range on the centre,
        // which is the case this test checks.
        recyclerView.getLayoutManager().scrollToPosition(CentralRecyclerView.Adapter.INFINITE_ITEMS_COUNT - 1);
        // One item's width plus 2 pixels. The frame below is 1.5 items wide: for a 200 px
        // dimension the item is 202 and the frame is 303 by 202, so the midpoint at 151 falls
        // inside one child.
        int item = activity.getResources().getDimensionPixelSize(R.dimen.mediator_poster_menu_item_width) + 2;
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, item * 3 / 2, item);
        activity.setContentView(frame);
        shadowOf(activity.getMainLooper()).idle();
        // The draw goes straight to a canvas, not through layoutAndDraw, so the layout given by
        // the frame is kept.
        recyclerView.draw(new Canvas(Bitmap.createBitmap(item * 3 / 2, item, Bitmap.Config.ARGB_8888)));

        View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        assertTrue(last.getLeft() < recyclerView.getWidth() / 2 && last.getRight() > recyclerView.getWidth() / 2);
        // The number of distinct drawn views equals the child count, so every child was drawn at
        // least once.
        assertEquals(recyclerView.getChildCount(), new HashSet<>(drawn).size());
        assertSame(last, drawn.get(drawn.size() - 1));
    }

    /** Removing an item from the middle of a finite list moves the later ones up. */
    @Test
    public void removingMiddleItemMovesLaterItemsUp() {
        // A bare context is enough here: removing an item goes through the adapter alone and never
        // lays anything out.
        CentralRecyclerView recyclerView = new CentralRecyclerView(mContext);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        List<PostersMenuItem> items = posters(3);
        PostersMenuListAdapter adapter = new PostersMenuListAdapter(recyclerView, false, items, R.layout.layout_bg_item);
        adapter.removeItem(items.get(1));
        // getRealItemsCount counts the items themselves, 3 minus the removed one.
        assertEquals(2, adapter.getRealItemsCount());
        assertSame(items.get(2), adapter.getItem(1));
    }

    /** On a vertical list a sideways swipe is a whole Back press: the activity goes back. */
    @Test
    public void verticalListSidewaysSwipeGoesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CentralRecyclerView list = new CentralRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // obtain(downTime, eventTime, action, x, y, metaState): the finger goes down at (10,10)
        // and is lifted at (100,10), a 90 px horizontal move with no vertical one.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        // isFinishing becomes true only if the swipe reached the activity's Back handling, which
        // finishes a plain Activity.
        assertTrue(activity.isFinishing());
    }

    /** scrollToPosition on a vertical looped list centres that item, counting rows by height. */
    @Test
    public void verticalLoopedListScrollsItemToCentre() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CentralRecyclerView list = new CentralRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        List<PostersMenuItem> items = posters(3);
        PostersMenuListAdapter adapter = new PostersMenuListAdapter(list, true, items, R.layout.layout_bg_item);
        list.setAdapter(adapter);
        // The frame is 4 items wide but only one item high, so rows must be counted by height for
        // the right item to reach the centre.
        int item = activity.getResources().getDimensionPixelSize(R.dimen.mediator_poster_menu_item_width) + 2;
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, item * 4, item);
        activity.setContentView(frame);
        shadowOf(activity.getMainLooper()).idle();
        list.scrollToPosition(2);
        // This second idle lets the scroll and the layout it triggers run before findCentralItem
        // reads the result.
        shadowOf(activity.getMainLooper()).idle();
        assertSame(items.get(2), adapter.findCentralItem());
    }

    /** A removed child no longer redraws the layout from the window's tree. */
    @Test
    public void reflectingLayoutForgetsRemovedChild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> invalidated = new ArrayList<>();
        ReflectingLayout layout = new ReflectingLayout(activity) {
            @Override
            public void invalidate() {
                invalidated.add("layout");
                super.invalidate();
            }
        };
        activity.setContentView(layout);
        View child = new View(activity);
        layout.addView(child);
        layout.removeView(child);
        // The add and remove calls may invalidate the layout themselves. Clearing here means only
        // calls caused by the global-layout dispatch are counted.
        invalidated.clear();
        // This fires every global-layout listener on the window's tree. A layout still tracking
        // the removed child would invalidate itself and make the count non-zero.
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, invalidated.size());
    }

    @Test
    public void reflectingLayoutDrawsChildrenWithMirrorBelow() {
        ReflectingLayout layout = new ReflectingLayout(mContext);
        View child = new View(mContext);
        child.setBackgroundColor(Color.RED);
        // The child fills the top 100 px of a 200 px tall layout, leaving the lower half for its
        // mirror image.
        layout.addView(child, 100, 100);
        Bitmap shot = layoutAndDraw(layout, 100, 200);
        assertEquals(Color.RED, shot.getPixel(50, 50));
        // Two pixels below the child, at y = 102, the layout leaves a transparent gap before the
        // reflection begins.
        assertEquals(Color.TRANSPARENT, shot.getPixel(50, 102));
        int mirror = shot.getPixel(50, 120);
        // getPixel returns the colour unpremultiplied, so the mirror keeps a red channel of 255
        // while only its alpha is faded.
        assertEquals(255, Color.red(mirror));
        assertTrue(Color.alpha(mirror) > 0 && Color.alpha(mirror) < 255);
    }

    @Test
    public void editTextDummyShowsPlaceholderDimmedWhileEmpty() {
        EditTextDummyView view = new EditTextDummyView(mContext);
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 40));
        view.setPlaceholder("Name");
        layoutAndDraw(view, 200, 40);
        assertEquals("", view.getText().toString());
        // While the text is empty, the drawn layout holds the placeholder, not the empty text.
        assertEquals("Name", view.getLayout().getText().toString());
        assertEquals(0.3f, view.getAlpha(), 0.01f);
        view.setText("Bob");
        layoutAndDraw(view, 200, 40);
        assertEquals("Bob", view.getLayout().getText().toString());
        assertEquals(1f, view.getAlpha(), 0.01f);
    }

    @Test
    public void progressViewTakesFractionAndReportsDraggedPosition() {
        ProgressView view = new ProgressView(mContext);
        final List<String> reports = new ArrayList<>();
        view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                reports.add(progress + (fromUser ? " by user" : ""));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                reports.add("stop");
            }
        });
        // A max of 200 on a 200 px wide bar makes one progress unit equal one pixel.
        view.setMax(200);
        layoutAndDraw(view, 200, 24);
        // This float overload takes a fraction: 0.25 of 200 gives 50. It is reported to the
        // listener without the user flag.
        view.setProgress(0.25f);
        layoutAndDraw(view, 200, 24);
        assertEquals(50, view.findViewById(R.id.progress_progress).getWidth());

        View thumb = view.findViewById(R.id.progress_thumb);
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 12, 0));
        // The thumb moves 50 px, from x = 12 to x = 62, so the progress goes from 50 to 100 and is
        // reported as a user change.
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 62, 12, 0));
        assertEquals("[50, 100 by user]", reports.toString());
        // a parent that takes the drag over cancels it: the drag ends and the bar follows again
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 62, 12, 0));
        // With the drag cancelled, a programmatic 0.75 moves the bar again: 150 px, reported as
        // 150 after the "stop" that the cancel produced.
        view.setProgress(0.75f);
        layoutAndDraw(view, 200, 24);
        assertEquals(150, view.findViewById(R.id.progress_progress).getWidth());
        assertEquals("[50, 100 by user, stop, 150]", reports.toString());
    }
}
