/*
 * Shows an on-screen keyboard over an activity for editing one text value, driven either by touch
 * or by a remote's D-pad. The static show finds or creates the view in the activity's content
 * view, then stores the title, value and listener. It also records the view in a static field,
 * which the shared static key objects use to send their clicks and touches back to it. The digit
 * and bottom rows are shared, while the three middle rows change with language or symbol mode.
 * D-pad moves a line and key index and animates a highlight to that key. Enter, back or hide fades
 * the view out, removes it and notifies the listener.
 */
package com.belledor.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belledor.common.R;
import com.belledor.common.base.MediatorActivity;
import com.belledor.common.base.MediatorLayout;
import com.belledor.common.util.RC;

import java.util.Stack;

/**
 * The overlay lives in the activity's content view under the id LAYOUT_ID, so the static show and
 * hide can find an existing instance by that id instead of creating another.
 */
public final class KeyboardView extends MediatorLayout {

    /**
     * The same id is first used by the inflated inner layout; initialize moves it from that layout
     * to this view.
     */
    private static final int LAYOUT_ID = R.id.mediator_keyboard_layout;

    private static final String ALPHA_LABEL = "abc";
    private static final String SYMBOLS_LABEL = ")]}";

    /**
     * With MENU_LEVEL_EDIT_TEXT, D-pad keys move the cursor in the text field; with
     * MENU_LEVEL_KEYBOARD they move the highlight over the keys.
     */
    private static final int MENU_LEVEL_EDIT_TEXT = 1;
    private static final int MENU_LEVEL_KEYBOARD = 2;

    /**
     * Index of the space key in KeyboardLayout.LINE5, which is symbols, lang, space, period,
     * comma, enter.
     */
    private static final int SPACE_POSITION_IN_LINE = 2;

    /**
     * The last view passed through the static show; every Key routes its input here, because key
     * objects are static and shared by all layouts.
     */
    private static KeyboardView INSTANCE;

    private KeyboardListener mListener;

    private RelativeLayout mLayout;

    private LinearLayout mLine1Layout;
    private LinearLayout mLine2Layout;
    private LinearLayout mLine3Layout;
    private LinearLayout mLine4Layout;
    private LinearLayout mLine5Layout;

    /**
     * mBacklightContainer holds the pooled touch highlights, while mBacklightLayout is the single
     * D-pad highlight moved by refreshBacklightPosition.
     */
    private FrameLayout mBacklightContainer;
    private FrameLayout mBacklightLayout;
    /**
     * Start and end margins are fields so the shared animator listener can read the values of the
     * latest move; the start is the margin in effect when the move begins.
     */
    private FrameLayout.LayoutParams mBacklightLayoutParams;
    private int mBacklightEndTop;
    private int mBacklightStartTop;
    private int mBacklightEndLeft;
    private int mBacklightStartLeft;
    private ValueAnimator mBacklightAnimator;

    private TextInputLayout mTextInputLayout;
    private EditText mEditText;

    /**
     * Language layout chosen with the lang key; symbol mode is held apart in mSymbols, so leaving
     * symbols can return to this layout.
     */
    private KeyboardLayout mCurrentKeyboardLayout;

    private int mMenuLevel;

    private boolean mShift = false;
    private boolean mSymbols = false;
    private boolean mWasSpace = false;

    /**
     * Pools of detached views: key views go back here when a line is cleared, and touch highlights
     * when their fade-out ends, so rebuilding rows reuses views instead of inflating new ones.
     */
    private Stack<FrameLayout> mBacklightsStack = new Stack<>();
    private Stack<TextView> mTextViewsStack = new Stack<>();
    private Stack<ImageView> mImageViewsStack = new Stack<>();

    /**
     * Pixel sizes read from resources; a key of size n is n times mKeyWidth wide, and each line is
     * mLineHeight tall.
     */
    private int mBacklightSize;
    private int mKeyWidth;
    private int mLineHeight;

    private int mCurrentKeyInLine;
    private int mCurrentLine;

    /**
     * Hint and starting text, copied into the text field on each show.
     */
    private String mTitle;
    private String mValue;

    /**
     * Reuses a keyboard already in the activity, else creates one covering the whole content view,
     * then shows it. Setting the title, value and listener before show matters, since show copies
     * them into the text field and calls onShown.
     */
    public static void show(MediatorActivity activity, String title, String value, KeyboardListener listener) {
        KeyboardView keyboardView = (KeyboardView) activity.findViewById(LAYOUT_ID);
        if (keyboardView == null) {
            keyboardView = new KeyboardView(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(keyboardView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        keyboardView.mListener = listener;
        keyboardView.mTitle = title;
        keyboardView.mValue = value;
        // Brings a reused overlay back on top of views added to the content view after it.
        keyboardView.bringToFront();
        keyboardView.show();
        // Set only after show, so key events reach this view from now on.
        INSTANCE = keyboardView;
    }

    /**
     * Does nothing when no keyboard is attached to the activity.
     */
    public static void hide(MediatorActivity activity) {
        KeyboardView keyboardView = (KeyboardView) activity.findViewById(LAYOUT_ID);
        if (keyboardView != null) keyboardView.hide();
    }

    // ---- constructors

    public KeyboardView(Context context) {
        super(context);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ---- initialization

    @Override
    protected void initialize() {
        super.initialize();

        // Starts invisible; show fades it in.
        setAlpha(0f);

        // The inflated layout is attached as a child of this view.
        mLayoutInflater.inflate(R.layout.mediator_layout_keyboard, this, true);

        mLayout = (RelativeLayout) findViewById(R.id.mediator_keyboard_layout);
        mBacklightContainer = (FrameLayout) findViewById(R.id.mediator_keyboard_backlight_container);

        mLine1Layout = (LinearLayout) findViewById(R.id.mediator_keyboard_line1_layout);
        mLine2Layout = (LinearLayout) findViewById(R.id.mediator_keyboard_line2_layout);
        mLine3Layout = (LinearLayout) findViewById(R.id.mediator_keyboard_line3_layout);
        mLine4Layout = (LinearLayout) findViewById(R.id.mediator_keyboard_line4_layout);
        mLine5Layout = (LinearLayout) findViewById(R.id.mediator_keyboard_line5_layout);

        mBacklightLayout = (FrameLayout) findViewById(R.id.mediator_keyboard_backlight);

        mTextInputLayout = (TextInputLayout) findViewById(R.id.mediator_keyboard_edit_text_layout);
        mEditText = (EditText) findViewById(R.id.mediator_keyboard_edit_text);

        final FrameLayout backlightContainer = mBacklightContainer;
        // Runs once after the first layout, when heights are known, and then removes itself.
        backlightContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                backlightContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // If the backlight container is taller than the key layout, the D-pad highlight
                // gets that surplus as bottom margin; for example 600 against 560 gives a bottom
                // margin of 40.
                int additionalHeight = mBacklightContainer.getHeight() - mLayout.getHeight();
                if (additionalHeight > 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBacklightLayout.getLayoutParams();
                    params.bottomMargin = additionalHeight;
                    mBacklightLayout.requestLayout();
                }
            }
        });

        // Sizes are in pixels, as needed by the margin arithmetic in refreshBacklightPosition and
        // onKeyDown.
        mKeyWidth = getResources().getDimensionPixelSize(R.dimen.mediator_keyboard_key_width);
        mLineHeight = getResources().getDimensionPixelSize(R.dimen.mediator_keyboard_line_height);
        mBacklightSize = getResources().getDimensionPixelSize(R.dimen.mediator_keyboard_key_backlight_size);

        // The inner layout drops the shared id so that findViewById(LAYOUT_ID) in the static
        // methods returns this view and the cast to KeyboardView holds.
        mLayout.setId(View.NO_ID);
        setId(LAYOUT_ID);
        setBackgroundColor(Color.BLACK);
        // Being clickable makes this full-screen view consume touches that miss the keys.
        setClickable(true);

        // The D-pad highlight stays hidden until refreshControlState fades it in.
        mBacklightLayout.setAlpha(0f);
    }

    /**
     * Sets up keyboard with animation, initial keyboard layout, menu level, registers a key listener for the layout
     */
    private void show() {
        mTextInputLayout.setHintTextAppearance(R.style.mediator_text_small);
        clearLine(mLine1Layout);
        clearLine(mLine5Layout);
        showKeys(mLine1Layout, KeyboardLayout.LINE1);
        showKeys(mLine5Layout, KeyboardLayout.LINE5);
        mLine5Layout.getChildAt(SPACE_POSITION_IN_LINE).setAlpha(0.3f);
        // Always starts in English letters with symbols off, and calls registerAsKeyListener
        // through showKeyboardLayout.
        setKeyboardLayout(EnglishLayout.INSTANCE);

        // Also runs refreshControlState, which fades in the highlight and dims the text field when
        // D-pad control is in use.
        this.setMenuLevel(MENU_LEVEL_KEYBOARD);

        this.animate()
                .alpha(1f)
                .setDuration(ANIMATION_DURATION_SHORT)
                .start();

        mTextInputLayout.setHint(mTitle);
        mEditText.setText(mValue);
        mEditText.requestFocus();
        // Puts the cursor after the last character of the starting value.
        mEditText.setSelection(mEditText.length());

        if (mListener != null) mListener.onShown(this);
    }

    /**
     * Hides and removes keyboard from screen and disconnects key listener from it
     */
    private void hide() {
        // The view is removed only after the fade-out ends, and onHidden is called after removal.
        animate()
                .alpha(0f)
                .setDuration(ANIMATION_DURATION_SHORT)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) getParent()).removeView(KeyboardView.this);
                        if (mListener != null) mListener.onHidden(KeyboardView.this);
                        // Key listening stops 100 ms after removal and not in the same frame.
                        mActivity.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                KeyboardView.this.unregisterAsKeyListener();
                            }
                        }, 100);
                    }
                })
                .start();


    }

    @Override
    protected void onGlobalLayoutFirstTime() {
        // Places the D-pad highlight at once, without animation, after the first layout, when
        // mLayout.getWidth() is no longer 0.
        refreshBacklightPosition(false);
    }

    // ---- UI routine

    private void setKeyboardLayout(KeyboardLayout keyboardLayout) {
        // Choosing a language always leaves symbol mode.
        mSymbols = false;
        mCurrentKeyboardLayout = keyboardLayout;
        showKeyboardLayout(keyboardLayout);
        // The symbols key, first in line 5, names the symbols again.
        ((TextView) mLine5Layout.getChildAt(0)).setText(SYMBOLS_LABEL);
        // A shorter line keeps the D-pad on its last key.
        mCurrentKeyInLine = Math.min(mCurrentKeyInLine, getKeyCount(mCurrentLine) - 1);
    }

    private void showKeyboardLayout(KeyboardLayout keyboardLayout) {
        clearLine(mLine2Layout);
        showKeys(mLine2Layout, keyboardLayout.getLine2());
        clearLine(mLine3Layout);
        showKeys(mLine3Layout, keyboardLayout.getLine3());
        clearLine(mLine4Layout);
        showKeys(mLine4Layout, keyboardLayout.getLine4());
        registerAsKeyListener();
    }

    /**
     * Adds keys from the keys list to the line layout
     *
     * @param lineLayout a parent layout
     * @param keys       keys to be displayed
     */
    private void showKeys(LinearLayout lineLayout, Key[] keys) {
        // Keys are added in array order, so child index i of a line layout is key i of that line;
        // onSelect depends on this.
        for (Key key : keys) {
            addKey(lineLayout, key);
        }
    }

    /**
     * Adds key to the line layout, key can be shown as just text or as an icon,
     * also the key can have a size more than one in case of 'space'.
     * <p>
     * Key object is a {@link View.OnClickListener}, while system onClick() is implemented as onEnter()
     *
     * @param lineLayout line layout
     * @param key        key to be added to the layout
     * @see Key
     */
    private void addKey(LinearLayout lineLayout, Key key) {
        // Icon keys need an ImageView and text keys a TextView; each kind comes from its own pool,
        // so a recycled view is always of the kind clearLine stored.
        View view;
        if (key.isIcon()) {
            ImageView imageView;
            if (mImageViewsStack.empty()) {
                imageView = (ImageView) mLayoutInflater.inflate(R.layout.mediator_layout_keyboard_key_icon, lineLayout, false);
            } else {
                imageView = mImageViewsStack.pop();
            }
            imageView.setImageResource(key.getIcon(false));
            view = imageView;
        } else {
            TextView textView;
            if (mTextViewsStack.empty()) {
                textView = (TextView) mLayoutInflater.inflate(R.layout.mediator_layout_keyboard_key_text, lineLayout, false);
            } else {
                textView = mTextViewsStack.pop();
            }
            // Text follows the current shift state, so letters rebuilt while shift is on come out
            // in upper case.
            textView.setText(key.getText(mShift));
            view = textView;
        }
        // A wide key is stretched to size times the key width, for example the space key of size 5
        // with a key width of 100 px gets 500 px.
        if (key.getSize() > 1) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = mKeyWidth * key.getSize();
        }
        // The Key handles both: a click runs onEnter, and a touch shows or fades its highlight.
        view.setOnClickListener(key);
        view.setOnTouchListener(key);
        lineLayout.addView(view);
    }

    /**
     * Always takes child 0, because removing a view shifts the rest down; the count is read once
     * before the loop.
     */
    private void clearLine(LinearLayout lineLayout) {
        int children = lineLayout.getChildCount();
        for (int i = 0; i < children; i++) {
            View child = lineLayout.getChildAt(0);
            lineLayout.removeView(child);
            if (child instanceof ImageView) {
                mImageViewsStack.push((ImageView) child);
            } else {
                mTextViewsStack.push((TextView) child);
            }
        }
    }

    // ---- input handling

    private void onInput(String inputLower, String inputUpper) {
        // Keys carry both cases and the shift state picks one; the text is applied to the field
        // only here.
        String input = mShift ? inputUpper : inputLower;
        // getSelectionStart and getSelectionEnd can be -1 when there is no selection, so they are
        // raised to 0.
        int selectionStart = Math.max(mEditText.getSelectionStart(), 0);
        int selectionEnd = Math.max(mEditText.getSelectionEnd(), 0);
        // Replaces the selected range with the input, ordered so a reversed selection also works;
        // start 5 and end 2 replace characters 2 to 5, and an empty selection just inserts at the
        // cursor.
        mEditText.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), input, 0, input.length());
    }

    private void onShift(View shiftView) {
        mShift = !mShift;
        refreshCase(mLine2Layout);
        refreshCase(mLine3Layout);
        refreshCase(mLine4Layout);
        ((ImageView) shiftView).setImageResource(mShift ? R.drawable.ic_shift_triggered : R.drawable.ic_shift);
    }

    /**
     * Recases the label text itself with toUpperCase or toLowerCase instead of reading the key's
     * mUppercase or mLowercase; image keys are left alone.
     */
    private void refreshCase(LinearLayout lineLayout) {
        for (int i = 0; i < lineLayout.getChildCount(); i++) {
            View child = lineLayout.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setText(mShift ? textView.getText().toString().toUpperCase() : textView.getText().toString().toLowerCase());
            }
        }
    }

    /**
     * Sends a DEL key-down to the text field, so the field does the deletion itself.
     */
    private void onBackspace() {
        mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    private void onSymbols(View symbolsView) {
        mShift = false;
        if (mSymbols) {
            showKeyboardLayout(mCurrentKeyboardLayout);
            ((TextView) symbolsView).setText(SYMBOLS_LABEL);
        } else {
            showKeyboardLayout(SymbolLayout.INSTANCE);
            ((TextView) symbolsView).setText(ALPHA_LABEL);
        }
        mSymbols = !mSymbols;
        // The symbol rows can be shorter than the language rows, so the D-pad index is clamped to
        // the current line's key count; getKeys already reads the flipped mSymbols.
        mCurrentKeyInLine = Math.min(mCurrentKeyInLine, getKeyCount(mCurrentLine) - 1);
    }

    /**
     * Cycles English, Russian, Ukrainian and back; any other layout goes to English.
     */
    private void onLang() {
        if (mCurrentKeyboardLayout == EnglishLayout.INSTANCE) {
            setKeyboardLayout(RussianLayout.INSTANCE);
        } else if (mCurrentKeyboardLayout == RussianLayout.INSTANCE) {
            setKeyboardLayout(UkrainianLayout.INSTANCE);
        } else {
            setKeyboardLayout(EnglishLayout.INSTANCE);
        }
    }

    /**
     * The listener hears onEnter while the view is still shown; hide follows.
     */
    private void onEnter() {
        if (mListener != null) mListener.onEnter(this);
        hide();
    }

    /**
     * Each press takes a highlight from the pool or inflates one, adds it to the container and
     * fades it in over the pressed key.
     */
    private void onKeyDown(final Key key, View keyView) {
        final FrameLayout backlight;
        if (mBacklightsStack.empty()) {
            backlight = (FrameLayout) mLayoutInflater.inflate(R.layout.mediator_layout_keyboard_key_backlight, mBacklightContainer, false);
        } else {
            backlight = mBacklightsStack.pop();
        }
        // A pooled highlight keeps alpha 0 from its fade-out, and a new one starts at 0 too, so
        // the fade always begins from invisible.
        backlight.setAlpha(0f);
        mBacklightContainer.addView(backlight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) backlight.getLayoutParams();
        // Centres the highlight on the key; a key at left 300 px and 100 px wide under a 150 px
        // highlight gives a left margin of 300 - 25 = 275.
        params.leftMargin = keyView.getLeft() - (mBacklightSize - keyView.getWidth()) / 2;
        // Vertical position comes from the key's row layout, since the key's own top is relative
        // to that row.
        params.topMargin = ((View) keyView.getParent()).getTop() - (mBacklightSize - keyView.getHeight()) / 2;
        backlight.animate()
                .alpha(1f)
                .setDuration(ANIMATION_DURATION_SHORT)
                .start();
        // The key view remembers its highlight so onKeyUp fades out the same one.
        keyView.setTag(R.id.TAG_BACKLIGHT, backlight);
    }

    private void onKeyUp(Key key, View keyView) {
        // No tag means no press was seen for this view, so nothing is faded.
        final FrameLayout backlight = (FrameLayout) keyView.getTag(R.id.TAG_BACKLIGHT);
        if (backlight != null) {
            backlight.animate()
                    .alpha(0f)
                    .setDuration(ANIMATION_DURATION_SHORT)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The highlight is removed and returned to the pool only when its fade
                            // ends, so pooled highlights are detached.
                            mBacklightContainer.removeView(backlight);
                            mBacklightsStack.push(backlight);
                        }
                    })
                    .start();
        }
    }

    /**
     * Under touch the text field and touch highlights are full and the D-pad highlight hidden;
     * under D-pad the focused area (text field or keys) is full and the other half transparent.
     */
    @Override
    protected void refreshControlState() {
        if (this.isControlledByTouchscreen()) {
            mBacklightLayout.animate()
                    .alpha(0f)
                    .setDuration(ANIMATION_DURATION_SHORT)
                    .start();
            mTextInputLayout.animate()
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION_SHORT)
                    .start();
            mBacklightContainer.animate()
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION_SHORT)
                    .start();
        } else {
            switch (mMenuLevel) {
                case MENU_LEVEL_EDIT_TEXT:
                    mBacklightLayout.animate()
                            .alpha(0f)
                            .setDuration(ANIMATION_DURATION_SHORT)
                            .start();
                    mBacklightContainer.animate()
                            .alpha(0.5f)
                            .setDuration(ANIMATION_DURATION_SHORT)
                            .start();
                    mTextInputLayout.animate()
                            .alpha(1f)
                            .setDuration(ANIMATION_DURATION_SHORT)
                            .start();
                    break;
                case MENU_LEVEL_KEYBOARD:
                    mTextInputLayout.animate()
                            .alpha(0.5f)
                            .setDuration(ANIMATION_DURATION_SHORT)
                            .start();
                    mBacklightLayout.animate()
                            .alpha(1f)
                            .setDuration(ANIMATION_DURATION_SHORT)
                            .start();
                    mBacklightContainer.animate()
                            .alpha(1f)
                            .setDuration(ANIMATION_DURATION_SHORT)
                            .start();
                    break;
            }
        }
    }

    /**
     * Public, so callers can switch the D-pad focus; each change reruns refreshControlState.
     */
    public void setMenuLevel(int level) {
        mMenuLevel = level;
        refreshControlState();
    }

    // ---- key events processing

    private Key[] getKeys(int currentLine) {
        // Gives the key array for a line index 0 to 4 from the same sources as the views, symbol
        // rows when mSymbols is set; any other index gives an empty array.
        Key[] result = new Key[]{};
        KeyboardLayout keyboardLayout = mSymbols ? SymbolLayout.INSTANCE : mCurrentKeyboardLayout;
        switch (currentLine) {
            case 0:
                result = KeyboardLayout.LINE1;
                break;
            case 1:
                result = keyboardLayout.getLine2();
                break;
            case 2:
                result = keyboardLayout.getLine3();
                break;
            case 3:
                result = keyboardLayout.getLine4();
                break;
            case 4:
                result = KeyboardLayout.LINE5;
                break;
        }
        return result;
    }

    private int getLineSize(int currentLine, int currentKeyInLine) {
        int result = 0;
        Key[] lineKeys = getKeys(currentLine);
        for (int i = 0; i < currentKeyInLine && i < lineKeys.length; i++) {
            Key key = lineKeys[i];
            result += key.getSize();
        }
        return result;
    }

    private int getLineSize(int currentLine) {
        return getLineSize(currentLine, Integer.MAX_VALUE);
    }

    /**
     * Counts keys, not widths, so the space key counts as one.
     */
    private int getKeyCount(int currentLine) {
        return getKeys(currentLine).length;
    }

    private boolean isSpace() {
        return mCurrentLine == 4 && mCurrentKeyInLine == 2;
    }

    /**
     * Calculates x and y offset for the backlight
     *
     * @param animated whether to animate correction
     */
    void refreshBacklightPosition(boolean animated) {
        // Keys are taken as centred in a line of width mLayout.getWidth(), and the highlight is
        // centred on the current key.
        int lineSize = getLineSize(mCurrentLine);
        int layoutWidth = mLayout.getWidth();
        // Width of the key under the cursor; mCurrentKeyInLine must be in range for the current
        // line.
        int nextButtonWidth = getKeys(mCurrentLine)[mCurrentKeyInLine].getSize() * mKeyWidth;

        mBacklightEndTop = mCurrentLine * mLineHeight - (mBacklightSize - mLineHeight) / 2;
        mBacklightEndLeft = (layoutWidth - mKeyWidth * lineSize) / 2 +
                getLineSize(mCurrentLine, mCurrentKeyInLine) * mKeyWidth -
                (mBacklightSize - nextButtonWidth) / 2;

        mBacklightLayoutParams = (FrameLayout.LayoutParams) mBacklightLayout.getLayoutParams();
        // The start is wherever the highlight stands now, so an interrupted move continues from
        // its current spot.
        mBacklightStartTop = mBacklightLayoutParams.topMargin;
        mBacklightStartLeft = mBacklightLayoutParams.leftMargin;

        if (animated) {
            // One animator is created lazily and reused; its listener always reads the latest
            // start and end fields.
            if (mBacklightAnimator == null) {
                mBacklightAnimator = ValueAnimator.ofFloat(0f, 1f);
                mBacklightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = (float) animation.getAnimatedValue();
                        mBacklightLayoutParams.topMargin = mBacklightStartTop + (int) ((mBacklightEndTop - mBacklightStartTop) * progress);
                        mBacklightLayoutParams.leftMargin = mBacklightStartLeft + (int) ((mBacklightEndLeft - mBacklightStartLeft) * progress);
                        mBacklightLayout.requestLayout();
                    }
                });
                mBacklightAnimator.setDuration(ANIMATION_DURATION_SHORT);
            } else {
                // Cancels a move in progress before restarting from the margins just captured.
                mBacklightAnimator.cancel();
            }
            mBacklightAnimator.start();
        } else {
            // Without animation the highlight jumps straight to the target.
            mBacklightLayoutParams.topMargin = mBacklightEndTop;
            mBacklightLayoutParams.leftMargin = mBacklightEndLeft;
            mBacklightLayout.requestLayout();
        }
    }

    /**
     * Navigates to a specific keyboard line, same as moving up or down in keyboard UI
     *
     * @param nextLine a keyboard line to go
     */
    private void gotoLine(int nextLine) {
        mCurrentLine = nextLine;
        int nextLineKeyCount = getKeyCount(mCurrentLine);
        if (mCurrentKeyInLine >= nextLineKeyCount) {
            mCurrentKeyInLine = nextLineKeyCount - 1;
        }
        refreshBacklightPosition(true);
    }

    /**
     * Runs the highlighted key's onEnter with its view, the same as a click on that key.
     */
    private void onSelect() {
        LinearLayout layout;
        switch (mCurrentLine) {
            case 0:
                layout = mLine1Layout;
                break;
            case 1:
                layout = mLine2Layout;
                break;
            case 2:
                layout = mLine3Layout;
                break;
            case 3:
                layout = mLine4Layout;
                break;
            case 4:
                layout = mLine5Layout;
                break;
            default:
                return;
        }
        // Child index equals key index because showKeys adds keys in order.
        Key key = getKeys(mCurrentLine)[mCurrentKeyInLine];
        key.onEnter(layout.getChildAt(mCurrentKeyInLine));
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Focus goes back to the text field on every key event.
        mEditText.requestFocus();
        // Only key-down events are handled, and other actions are consumed as well.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Key codes pass through RC.get first, and the switches below compare its result.
        int rcKeyCode = RC.get(event.getKeyCode());
        switch (rcKeyCode) {
            // Back closes the keyboard at either menu level, after onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                if (mListener != null) mListener.onBackPressed(this);
                hide();
                return true;
        }

        switch (mMenuLevel) {
            case MENU_LEVEL_EDIT_TEXT:
                switch (rcKeyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right and left move the cursor one character and stop at the ends of the
                        // text.
                        int selectionStart = mEditText.getSelectionStart();
                        if (selectionStart < mEditText.length()) {
                            mEditText.setSelection(selectionStart + 1);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        selectionStart = mEditText.getSelectionStart();
                        if (selectionStart > 0) {
                            mEditText.setSelection(selectionStart - 1);
                        }
                        break;
                    // Down leaves the text field and returns D-pad focus to the keys.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        setMenuLevel(MENU_LEVEL_KEYBOARD);
                        break;
                }
                break;
            case MENU_LEVEL_KEYBOARD:
                switch (rcKeyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left and right stop at the ends of the line; the highlight is refreshed
                        // either way.
                        if (mCurrentKeyInLine > 0) {
                            mCurrentKeyInLine--;
                        }
                        refreshBacklightPosition(true);
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mCurrentKeyInLine < getKeyCount(mCurrentLine) - 1) {
                            mCurrentKeyInLine++;
                        }
                        refreshBacklightPosition(true);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (mCurrentLine < 4) {
                            gotoLine(mCurrentLine + 1);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up from the top line moves focus to the text field instead of a line.
                        if (mCurrentLine == 0) {
                            setMenuLevel(MENU_LEVEL_EDIT_TEXT);
                        } else {
                            gotoLine(mCurrentLine - 1);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        onSelect();
                        break;
                }
                break;
        }
        // Always returns true, so no key event reaches the default handling.
        return true;
    }

    /**
     * Text currently in the field, as edited so far.
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    // ---- inner classes / keys

    private static abstract class Key implements View.OnClickListener, View.OnTouchListener {

        /**
         * A click runs onEnter; subclasses put their action there and the base does nothing.
         */
        @Override
        public void onClick(View v) {
            onEnter(v);
        }

        public void onEnter(View keyView) {
        }

        /**
         * Returns false so the view still gets its click; the touch only shows the highlight on
         * down and fades it on up or cancel.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (INSTANCE != null) INSTANCE.onKeyDown(this, v);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (INSTANCE != null) INSTANCE.onKeyUp(this, v);
                    break;
            }
            return false;
        }

        /**
         * Returns the width size multiplier (in other words, how many simple keys are included here)
         *
         * @return width size multiplier
         */
        public int getSize() {
            return 1;
        }

        public boolean isIcon() {
            return false;
        }

        public boolean isText() {
            return false;
        }

        /**
         * Returns text for simple text key
         *
         * @param shift whether shift is on
         * @return key label
         */
        public String getText(boolean shift) {
            return null;
        }

        public int getIcon(boolean shift) {
            return -1;
        }
    }

    /**
     * Types one string and shows it as its label; shift picks the upper-case form.
     */
    private static class AlphanumericKey extends Key {

        public String mLowercase;
        public String mUppercase;

        public AlphanumericKey(String text) {
            // The upper-case form comes from toUpperCase in the default locale.
            this(text, text.toUpperCase());
        }

        public AlphanumericKey(String lowercase, String uppercase) {
            mLowercase = lowercase;
            mUppercase = uppercase;
        }

        @Override
        public void onEnter(View keyView) {
            if (INSTANCE != null) INSTANCE.onInput(mLowercase, mUppercase);
        }

        @Override
        public String getText(boolean shift) {
            return shift ? mUppercase : mLowercase;
        }
    }

    /**
     * Icon key that deletes through onBackspace.
     */
    private static class BackspaceKey extends Key {

        @Override
        public void onEnter(View keyView) {
            if (INSTANCE != null) INSTANCE.onBackspace();
        }

        @Override
        public boolean isIcon() {
            return true;
        }

        @Override
        public int getIcon(boolean shift) {
            return R.drawable.ic_backspace;
        }
    }

    /**
     * Icon key whose icon is replaced by onShift when pressed.
     */
    private static class ShiftKey extends Key {

        @Override
        public void onEnter(View keyView) {
            if (INSTANCE != null) INSTANCE.onShift(keyView);
        }

        @Override
        public boolean isIcon() {
            return true;
        }

        @Override
        public int getIcon(boolean shift) {
            return R.drawable.ic_shift;
        }
    }

    /**
     * Text key that toggles symbol mode; its label is set by onSymbols and setKeyboardLayout.
     */
    private static class SymbolsKey extends Key {

        @Override
        public void onEnter(View keyView) {
            if (INSTANCE != null) INSTANCE.onSymbols(keyView);
        }

        @Override
        public boolean isText() {
            return true;
        }

        @Override
        public String getText(boolean shift) {
            return SYMBOLS_LABEL;
        }
    }

    /**
     * Icon key that moves to the next language through onLang.
     */
    private static class LangKey extends Key {

        @Override
        public void onEnter(View keyView) {
            if (INSTANCE != null) INSTANCE.onLang();
        }

        @Override
        public boolean isIcon() {
            return true;
        }

        @Override
        public int getIcon(boolean shift) {
            return R.drawable.ic_earth;
        }
    }

    /**
     * Icon key that ends editing through onEnter, which notifies the listener and hides.
     */
    private static class EnterKey extends Key {

        @Override
        public void onEnter(View keyView) {
            if (INSTANCE != null) INSTANCE.onEnter();
        }

        @Override
        public boolean isIcon() {
            return true;
        }

        @Override
        public int getIcon(boolean shift) {
            return R.drawable.ic_check_green;
        }
    }

    /**
     * Inherits typing from AlphanumericKey, so it inserts a single space while shown as an icon.
     */
    private static class SpaceKey extends AlphanumericKey {

        public SpaceKey() {
            super(" ");
        }

        @Override
        public int getSize() {
            // Five key widths, used in both view width and highlight arithmetic.
            return 5;
        }

        @Override
        public boolean isIcon() {
            return true;
        }

        @Override
        public int getIcon(boolean shift) {
            return R.drawable.ic_space;
        }
    }

    private static abstract class KeyboardLayout {

        /**
         * Single shift and backspace objects are put into every layout that has them.
         */
        public static final Key SHIFT = new ShiftKey();
        public static final Key BACKSPACE = new BackspaceKey();
        /**
         * Digit row, line index 0.
         */
        public static final Key[] LINE1 = new Key[]{
                new AlphanumericKey("1"),
                new AlphanumericKey("2"),
                new AlphanumericKey("3"),
                new AlphanumericKey("4"),
                new AlphanumericKey("5"),
                new AlphanumericKey("6"),
                new AlphanumericKey("7"),
                new AlphanumericKey("8"),
                new AlphanumericKey("9"),
                new AlphanumericKey("0")
        };
        /**
         * Bottom row, line index 4; its order fixes SPACE_POSITION_IN_LINE and the first key
         * relabelled by setKeyboardLayout and onSymbols.
         */
        public static final Key[] LINE5 = new Key[]{
                new SymbolsKey(),
                new LangKey(),
                new SpaceKey(),
                new AlphanumericKey("."),
                new AlphanumericKey(","),
                new EnterKey()
        };

        /**
         * Each array's order is the order keys appear and the order D-pad indices follow.
         */
        public abstract Key[] getLine2();

        public abstract Key[] getLine3();

        public abstract Key[] getLine4();

    }

    /**
     * Each concrete layout is a single shared instance; onLang compares by identity.
     */
    private static class EnglishLayout extends KeyboardLayout {

        public static KeyboardLayout INSTANCE = new EnglishLayout();

        private static final Key[] LINE2 = new Key[]{
                new AlphanumericKey("q"),
                new AlphanumericKey("w"),
                new AlphanumericKey("e"),
                new AlphanumericKey("r"),
                new AlphanumericKey("t"),
                new AlphanumericKey("y"),
                new AlphanumericKey("u"),
                new AlphanumericKey("i"),
                new AlphanumericKey("o"),
                new AlphanumericKey("p")
        };
        private static final Key[] LINE3 = new Key[]{
                new AlphanumericKey("a"),
                new AlphanumericKey("s"),
                new AlphanumericKey("d"),
                new AlphanumericKey("f"),
                new AlphanumericKey("g"),
                new AlphanumericKey("h"),
                new AlphanumericKey("j"),
                new AlphanumericKey("k"),
                new AlphanumericKey("l")
        };
        /**
         * Shift first and backspace last, as in the other language layouts.
         */
        private static final Key[] LINE4 = new Key[]{
                SHIFT,
                new AlphanumericKey("z"),
                new AlphanumericKey("x"),
                new AlphanumericKey("c"),
                new AlphanumericKey("v"),
                new AlphanumericKey("b"),
                new AlphanumericKey("n"),
                new AlphanumericKey("m"),
                BACKSPACE
        };

        private EnglishLayout() {
        }

        @Override
        public Key[] getLine2() {
            return LINE2;
        }

        @Override
        public Key[] getLine3() {
            return LINE3;
        }

        @Override
        public Key[] getLine4() {
            return LINE4;
        }
    }

    private static class RussianLayout extends KeyboardLayout {

        public static KeyboardLayout INSTANCE = new RussianLayout();

        private static final Key[] LINE2 = new Key[]{
                new AlphanumericKey("й"),
                new AlphanumericKey("ц"),
                new AlphanumericKey("у"),
                new AlphanumericKey("к"),
                new AlphanumericKey("е"),
                new AlphanumericKey("н"),
                new AlphanumericKey("г"),
                new AlphanumericKey("ш"),
                new AlphanumericKey("щ"),
                new AlphanumericKey("з"),
                new AlphanumericKey("х"),
                new AlphanumericKey("ъ")
        };
        private static final Key[] LINE3 = new Key[]{
                new AlphanumericKey("ф"),
                new AlphanumericKey("ы"),
                new AlphanumericKey("в"),
                new AlphanumericKey("а"),
                new AlphanumericKey("п"),
                new AlphanumericKey("р"),
                new AlphanumericKey("о"),
                new AlphanumericKey("л"),
                new AlphanumericKey("д"),
                new AlphanumericKey("ж"),
                new AlphanumericKey("э")
        };
        /**
         * Eleven keys with shift and backspace included.
         */
        private static final Key[] LINE4 = new Key[]{
                SHIFT,
                new AlphanumericKey("я"),
                new AlphanumericKey("ч"),
                new AlphanumericKey("с"),
                new AlphanumericKey("м"),
                new AlphanumericKey("и"),
                new AlphanumericKey("т"),
                new AlphanumericKey("ь"),
                new AlphanumericKey("б"),
                new AlphanumericKey("ю"),
                BACKSPACE
        };

        private RussianLayout() {
        }

        @Override
        public Key[] getLine2() {
            return LINE2;
        }

        @Override
        public Key[] getLine3() {
            return LINE3;
        }

        @Override
        public Key[] getLine4() {
            return LINE4;
        }
    }

    /**
     * Same key counts as RussianLayout, differing in a few letters.
     */
    private static class UkrainianLayout extends KeyboardLayout {

        public static KeyboardLayout INSTANCE = new UkrainianLayout();

        private static final Key[] LINE2 = new Key[]{
                new AlphanumericKey("й"),
                new AlphanumericKey("ц"),
                new AlphanumericKey("у"),
                new AlphanumericKey("к"),
                new AlphanumericKey("е"),
                new AlphanumericKey("н"),
                new AlphanumericKey("г"),
                new AlphanumericKey("ш"),
                new AlphanumericKey("щ"),
                new AlphanumericKey("з"),
                new AlphanumericKey("х"),
                new AlphanumericKey("ї")
        };
        private static final Key[] LINE3 = new Key[]{
                new AlphanumericKey("ф"),
                new AlphanumericKey("і"),
                new AlphanumericKey("в"),
                new AlphanumericKey("а"),
                new AlphanumericKey("п"),
                new AlphanumericKey("р"),
                new AlphanumericKey("о"),
                new AlphanumericKey("л"),
                new AlphanumericKey("д"),
                new AlphanumericKey("ж"),
                new AlphanumericKey("є")
        };
        private static final Key[] LINE4 = new Key[]{
                SHIFT,
                new AlphanumericKey("я"),
                new AlphanumericKey("ч"),
                new AlphanumericKey("с"),
                new AlphanumericKey("м"),
                new AlphanumericKey("и"),
                new AlphanumericKey("т"),
                new AlphanumericKey("ь"),
                new AlphanumericKey("б"),
                new AlphanumericKey("ю"),
                BACKSPACE
        };

        private UkrainianLayout() {
        }

        @Override
        public Key[] getLine2() {
            return LINE2;
        }

        @Override
        public Key[] getLine3() {
            return LINE3;
        }

        @Override
        public Key[] getLine4() {
            return LINE4;
        }
    }

    /**
     * Shown only while mSymbols is set; onLang never selects it.
     */
    private static class SymbolLayout extends KeyboardLayout {

        public static KeyboardLayout INSTANCE = new SymbolLayout();

        private static final Key[] LINE2 = new Key[]{
                new AlphanumericKey("!"),
                new AlphanumericKey("@"),
                new AlphanumericKey("#"),
                new AlphanumericKey("$"),
                new AlphanumericKey("%"),
                new AlphanumericKey("^"),
                new AlphanumericKey("&"),
                new AlphanumericKey("&"),
                new AlphanumericKey("*"),
                new AlphanumericKey("("),
                new AlphanumericKey(")"),
        };
        private static final Key[] LINE3 = new Key[]{
                new AlphanumericKey("-"),
                new AlphanumericKey("+"),
                new AlphanumericKey("="),
                new AlphanumericKey("_"),
                new AlphanumericKey("/"),
                new AlphanumericKey("\\"),
                new AlphanumericKey("["),
                new AlphanumericKey("]"),
                new AlphanumericKey("{"),
                new AlphanumericKey("}"),
                new AlphanumericKey("|")
        };
        /**
         * No shift key here; backspace is last.
         */
        private static final Key[] LINE4 = new Key[]{
                new AlphanumericKey(";"),
                new AlphanumericKey(":"),
                new AlphanumericKey("'"),
                new AlphanumericKey("\""),
                new AlphanumericKey("?"),
                new AlphanumericKey("~"),
                new AlphanumericKey("<"),
                new AlphanumericKey(">"),
                BACKSPACE
        };

        private SymbolLayout() {

        }

        @Override
        public Key[] getLine2() {
            return LINE2;
        }

        @Override
        public Key[] getLine3() {
            return LINE3;
        }

        @Override
        public Key[] getLine4() {
            return LINE4;
        }
    }

    /**
     * Callbacks with empty bodies, so a caller overrides only the ones it needs; onEnter and
     * onBackPressed come before hide, and onHidden comes after the view is removed.
     */
    public static class KeyboardListener {

        public void onShown(KeyboardView keyboardView) {
        }

        public void onHidden(KeyboardView keyboardView) {
        }

        public void onBackPressed(KeyboardView keyboardView) {
        }

        public void onEnter(KeyboardView keyboardView) {
        }
    }
}
