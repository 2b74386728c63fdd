package com.belledor.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryViewsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static Bitmap layoutAndDraw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void featuredRecyclerViewDrawsCentreLastScaledAndTurned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<View> drawn = new ArrayList<>();
        FeaturedRecyclerView recyclerView = new FeaturedRecyclerView(activity) {
            @Override
            public boolean drawChild(Canvas canvas, View child, long drawingTime) {
                drawn.add(child);
                return super.drawChild(canvas, child, drawingTime);
            }
        };
        List<PostersMenuItem> items = new ArrayList<>();
        for (int i = 0; i < 9; i++)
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
        recyclerView.setAdapter(new PostersMenuListAdapter(recyclerView, false, items, R.layout.layout_bg_item));
        activity.setContentView(recyclerView);
        shadowOf(activity.getMainLooper()).idle();
        layoutAndDraw(recyclerView, recyclerView.getWidth(), recyclerView.getHeight());

        View centre = drawn.get(drawn.size() - 1);
        View side = recyclerView.findViewHolderForAdapterPosition(recyclerView.getChildAdapterPosition(centre) + 1).itemView;
        assertTrue(centre.getLeft() < recyclerView.getWidth() / 2 && centre.getRight() > recyclerView.getWidth() / 2);
        assertTrue(centre.getScaleX() > side.getScaleX());
        assertEquals(0, centre.getRotationY(), 5);
        assertTrue(side.getRotationY() < -5);
    }

    @Test
    public void reflectingLayoutDrawsChildrenWithMirrorBelow() {
        ReflectingLayout layout = new ReflectingLayout(mContext);
        View child = new View(mContext);
        child.setBackgroundColor(Color.RED);
        layout.addView(child, 100, 100);
        Bitmap shot = layoutAndDraw(layout, 100, 200);
        assertEquals(Color.RED, shot.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, shot.getPixel(50, 102));
        int mirror = shot.getPixel(50, 120);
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
            }
        });
        view.setMax(200);
        layoutAndDraw(view, 200, 24);
        view.setProgress(0.25f);
        layoutAndDraw(view, 200, 24);
        assertEquals(50, view.findViewById(R.id.progress_progress).getWidth());

        View thumb = view.findViewById(R.id.progress_thumb);
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 12, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 62, 12, 0));
        assertEquals("[50, 100 by user]", reports.toString());
    }
}
