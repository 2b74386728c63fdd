/*
 * Shows the current time and date in two text switchers, refreshed by a runnable that re-posts
 * itself every five seconds. Touches are turned into a click that plays a short shrink-and-restore
 * animation, and activate/deactivate return ViewActivationUtil builders for this view.
 */
package com.belledor.common.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;

import com.belledor.common.base.MediatorLayout;
import com.belledor.common.launcher.R;
import com.belledor.common.util.TimeUtil;
import com.belledor.common.util.ViewActivationUtil;

public class ClockView extends MediatorLayout {
    private TextSwitcher mTimeTextSwitcher;
    private TextSwitcher mDateTextSwitcher;
    private Runnable mUpdateRunnable;

    public ClockView(Context context) {
        super(context);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initialize() {
        mLayoutInflater.inflate(R.layout.layout_clock, this, true);

        mTimeTextSwitcher = (TextSwitcher) this.findViewById(R.id.clock_time_text_switcher);
        mDateTextSwitcher = (TextSwitcher) this.findViewById(R.id.clock_date_text_switcher);


        // Kept in a field so each update can post the same runnable instance again.
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };

        // The first update runs immediately and schedules the next; from then on each run
        // schedules its successor 5000 ms later.
        update();

        setOnClick();
    }


    private void update() {
        mTimeTextSwitcher.setText(TimeUtil.currentTime());

        int time = TimeUtil.currentUnixTime();
        // The date text reads "<day name>, <date> <month name>", with both names taken from the
        // same Unix time.
        mDateTextSwitcher.setText(
                String.format("%s, %s %s",

                        TimeUtil.getDayOfWeekName(time),
                        TimeUtil.getDate(),
                        TimeUtil.getMonthName(time)
                )
        );

        postDelayed(mUpdateRunnable, 5000);
    }

    public void setOnClick() {
        // The view must be clickable because the listener returns false on ACTION_DOWN; the view's
        // own touch handling then consumes the down, which keeps the following move and up events
        // coming to this listener.
        this.setClickable(true);
        this.setFocusableInTouchMode(false);
        this.setFocusable(false);
        this.setOnTouchListener(new View.OnTouchListener() {
            boolean down = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A click needs ACTION_DOWN followed directly by ACTION_UP; any other action in
                // between, such as a move or cancel, clears the flag and the later up is ignored.
                // Only a completed click returns true.
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    down = true;
                } else if (MotionEvent.ACTION_UP == event.getAction() && down) {
                    down = false;
                    onClick();
                    return true;
                } else {
                    down = false;
                }
                return false;
            }
        });
    }

    public ViewActivationUtil.Builder activate() {
        return ViewActivationUtil.beginSet().activate(this);
    }

    public ViewActivationUtil.Builder deactivate() {
        return ViewActivationUtil.beginSet().deactivate(this);
    }

    /**
     * Scales to 90% over ANIMATION_DURATION_SHORT, then the end action scales back to full size
     * over the same duration.
     */
    public void onClick() {
        this.animate()
                .scaleY(0.9f)
                .scaleX(0.9f)
                .setDuration(ANIMATION_DURATION_SHORT)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ClockView.this.animate()
                                .scaleY(1)
                                .scaleX(1)
                                .setDuration(ANIMATION_DURATION_SHORT)
                                .start();
                    }
                })
                .start();
    }
}
