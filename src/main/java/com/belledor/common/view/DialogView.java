/*
 * Builds and runs a modal dialog: the static show makes a DialogView, turns each Element into a
 * view in the elements column, adds one platform button per Button, pushes the dialog on SHOWN and
 * hands it to the activity to display. While it is up, touch reaches the widgets directly, and
 * D-pad keys move a focus index through the selectable elements and then across the button row,
 * with refreshControlState painting the focused control. A Button's onClick decides whether to
 * call hide(), which takes the dialog off SHOWN at once and passes the pressed button index to the
 * OnHiddenListener only when the activity's hideView runs its callback.
 */
package com.belledor.common.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belledor.common.R;
import com.belledor.common.base.MediatorActivity;
import com.belledor.common.base.MediatorLayout;
import com.belledor.common.util.RC;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Dialog overlay of texts, text fields, check boxes and a row of buttons. A dialog shown while
 * another is up stacks on it.
 */
public class DialogView extends MediatorLayout {

    /**
     * ARGB: alpha 0x40 (64 of 255) over full white, a faint light wash on the focused control.
     */
    private static final int HIGHLIGHT_COLOR = 0x40ffffff;

    /**
     * Shown dialogs, the top one last. A dialog leaves it when hide() starts.
     */
    private static final Stack<DialogView> SHOWN = new Stack<>();

    /**
     * Found by initialize() in the inflated layout; show() appends the element views and the
     * buttons to these.
     */
    private LinearLayout mElementsLayout;
    private LinearLayout mButtonsLayout;

    /**
     * Kept as given to show() and handed back unchanged to the hidden listener; an index into
     * mButtons matches the child at the same index in mButtonsLayout, which press() and the D-pad
     * rely on.
     */
    private Element[] mElements;
    private Button[] mButtons;
    private OnHiddenListener mListener;

    /**
     * Text fields and check boxes, which the D-pad moves between; mFocus equal to their count
     * means the button row.
     */
    private List<Element> mSelectables;
    /**
     * Both start at 0, Java's default, so with no selectable elements the focus starts on the
     * button row; mFocus stays within 0..mSelectables.size().
     */
    private int mFocus;
    private int mFocusedButton;

    /**
     * The button that was pressed last, -1 for Back; handed to the hidden listener.
     */
    private int mPressedButton;

    /**
     * Each call builds a new view, so its layouts start empty and the focus starts at 0.
     */
    public static void show(MediatorActivity activity, Element[] elements, Button[] buttons, OnHiddenListener listener) {
        new DialogView(activity).show(elements, buttons, listener);
    }

    /**
     * The listener then gets button 0 for OK, or -1 when Back closed the dialog.
     */
    public static void showInfo(MediatorActivity activity, String title, String text, OnHiddenListener listener) {
        show(activity,
                new Element[]{new LargeText(title), new SmallText(text)},
                new Button[]{
                        new Button(activity.getString(R.string.ok)) {
                            @Override
                            public boolean onClick(DialogView dialogView) {
                                dialogView.hide();
                                return true;
                            }
                        }
                }, listener);
    }

    /**
     * @return the dialog on top, or null when none is shown
     */
    public static DialogView getShownDialog() {
        // SHOWN is static, so this answers for every DialogView instance, not just one.
        return SHOWN.empty() ? null : SHOWN.peek();
    }

    public DialogView(Context context) {
        super(context);
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Attaching to this makes the inflated layout this view's child, so the findViewById
        // lookups below find its children.
        mLayoutInflater.inflate(R.layout.mediator_layout_dialog, this, true);

        mElementsLayout = (LinearLayout) findViewById(R.id.mediator_dialog_elements);
        mButtonsLayout = (LinearLayout) findViewById(R.id.mediator_dialog_buttons);
    }

    private void show(Element[] elements, Button[] buttons, OnHiddenListener listener) {
        mElements = elements;
        mButtons = buttons;
        mListener = listener;
        mSelectables = new ArrayList<>();
        // A dialog closed without any button press therefore reports -1, the Back value.
        mPressedButton = -1;

        // 8 dp in pixels: density 2.0 gives 16, and 1.5 gives 12; the cast drops any fraction.
        int padding = (int) (8 * mResources.getDisplayMetrics().density);

        for (Element element : elements) {
            // The element keeps its view so refreshControlState can highlight it and
            // Checkbox.onSelect can toggle it.
            element.mView = element.createView(getContext());
            element.mView.setPadding(padding, padding, padding, padding);
            mElementsLayout.addView(element.mView);

            // Selectables keep the order of the elements array, which is the order D-pad up and
            // down walk through.
            if (element.isSelectable())
                mSelectables.add(element);
        }

        for (int i = 0; i < buttons.length; i++) {
            // A final copy of i is needed so each anonymous listener captures its own button
            // number.
            final int index = i;
            android.widget.Button view = new android.widget.Button(getContext());
            view.setText(buttons[i].mText);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(index);
                }
            });
            mButtonsLayout.addView(view);
        }

        // Paints the starting focus before the dialog is displayed.
        refreshControlState();

        // Pushed before showView, so getShownDialog returns this dialog and onKeyDown accepts keys
        // from the moment it appears.
        SHOWN.push(this);
        mActivity.showView(this);
    }

    /**
     * Fades the dialog out, once; the hidden listener is called when it is gone.
     */
    public void hide() {
        // Stack.remove returns false when the dialog is no longer on the stack, so a second hide()
        // does nothing; removing by object also lets a dialog below the top one be hidden.
        if (SHOWN.remove(this))
            mActivity.hideView(this, new Runnable() {
                @Override
                public void run() {
                    // mPressedButton is read when the hide completes, so it holds the last press
                    // made before then.
                    if (mListener != null)
                        mListener.onHidden(mPressedButton, DialogView.this, mElements, mButtons);
                }
            });
    }

    /**
     * Handed over by MediatorActivity. No element starts an activity, so there is nothing to do.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The index is stored before onClick so that a hide() inside onClick reports this button; the
     * button's handled flag becomes onKeyDown's result for D-pad centre.
     */
    private boolean press(int button) {
        mPressedButton = button;
        return mButtons[button].onClick(this);
    }

    /**
     * Returns true for every key except a D-pad centre on the button row whose Button.onClick
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that come during the fade-out are taken and dropped.
        if (!SHOWN.contains(this))
            return true;

        boolean result = true;
        // One past the last selectable stands for the button row: two text fields and a check box
        // give 3, so focus 0 to 2 picks an element and 3 the buttons.
        int buttonRow = mSelectables.size();

        // Cases are matched on the value RC.get returns, not on the raw keyCode.
        switch (RC.get(keyCode)) {
            case KeyEvent.KEYCODE_BACK:
                // Reset here because an earlier button press may have left its index; Back closes
                // with -1.
                mPressedButton = -1;
                hide();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Clamped at both ends with no wrap: up on the first selectable and down on the
                // button row do nothing.
                if (mFocus > 0)
                    mFocus--;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mFocus < buttonRow)
                    mFocus++;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right act only on the button row, kept within 0..mButtons.length-1.
                if (mFocus == buttonRow && mFocusedButton > 0)
                    mFocusedButton--;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mFocus == buttonRow && mFocusedButton < mButtons.length - 1)
                    mFocusedButton++;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                // On an element, centre calls its onSelect (a text field opens the keyboard, a
                // check box toggles) and the key counts as handled; on the row, the pressed
                // button's own result is returned.
                if (mFocus < buttonRow)
                    mSelectables.get(mFocus).onSelect(this);
                else
                    result = press(mFocusedButton);
                break;
        }

        // Runs after every key, including ones the switch ignores.
        refreshControlState();

        return result;
    }

    /**
     * With the D-pad the focused field, check box or button gets a light background.
     */
    @Override
    protected void refreshControlState() {
        // On the button row the focused view is the mFocusedButton-th child of mButtonsLayout;
        // with no buttons getChildAt gives null and nothing is highlighted.
        View focused = mFocus < mSelectables.size() ? mSelectables.get(mFocus).mView : mButtonsLayout.getChildAt(mFocusedButton);

        // Every selectable and every button is repainted, which clears the highlight left on the
        // previously focused control.
        for (Element element : mSelectables)
            highlight(element.mView, focused);

        for (int i = 0; i < mButtonsLayout.getChildCount(); i++)
            highlight(mButtonsLayout.getChildAt(i), focused);
    }

    private void highlight(View view, View focused) {
        // The wash shows only in keyboard control mode; in any other mode all controls, the
        // focused one too, get a transparent background.
        view.setBackgroundColor(view == focused && mControlMode == CONTROL_MODE_KEYBOARD ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
    }

    /**
     * Gets the same element and button arrays passed to show, so values such as TextField.getValue
     * can be read after the dialog closes.
     */
    public interface OnHiddenListener {
        /**
         * @param button index of the button that closed the dialog, -1 for Back
         */
        void onHidden(int button, DialogView dialogView, Element[] elements, Button[] buttons);
    }

    /**
     * A button of the dialog. onClick returns whether it handled the press; it hides the dialog
     * itself, with hide(), when it should close.
     */
    public static abstract class Button {

        private final String mText;

        public Button(String text) {
            mText = text;
        }

        public abstract boolean onClick(DialogView dialogView);
    }

    public static abstract class Element {

        /**
         * Set by show(); null until the dialog holding this element is shown.
         */
        View mView;

        /**
         * Called once per show; a subclass may keep the widgets it makes, as TextField keeps its
         * EditText.
         */
        abstract View createView(Context context);

        /**
         * Whether the D-pad can move onto it.
         */
        boolean isSelectable() {
            // Left false for plain texts, so D-pad focus skips them.
            return false;
        }

        /**
         * D-pad centre on a selectable element.
         */
        void onSelect(DialogView dialogView) {
        }
    }

    static class Text extends Element {

        private final String mText;
        private final float mSize;

        /**
         * size goes to TextView.setTextSize, which reads it as scaled pixels (sp).
         */
        Text(String text, float size) {
            mText = text;
            mSize = size;
        }

        @Override
        View createView(Context context) {
            TextView textView = new TextView(context);
            textView.setText(mText);
            textView.setTextSize(mSize);
            return textView;
        }
    }

    public static class LargeText extends Text {

        public LargeText(String text) {
            super(text, 24);
        }
    }

    public static class SmallText extends Text {

        public SmallText(String text) {
            super(text, 16);
        }
    }

    /**
     * Typed into directly by touch; with the D-pad, centre opens the on-screen keyboard.
     */
    public static class TextField extends Element {

        private final String mLabel;
        /**
         * mValue holds the value set before the view exists; once mEditText exists, getValue reads
         * the widget so touch typing is seen.
         */
        private String mValue;
        private EditText mEditText;

        public TextField(String label) {
            mLabel = label;
        }

        public void setValue(String value) {
            mValue = value;

            // Null before show; createView then applies mValue to the new EditText.
            if (mEditText != null)
                mEditText.setText(value);
        }

        public String getValue() {
            // setValue("a") before show gives "a"; after show and the user typing "ab", this gives
            // "ab" though mValue is still "a".
            return mEditText != null ? mEditText.getText().toString() : mValue;
        }

        @Override
        View createView(Context context) {
            TextInputLayout layout = new TextInputLayout(context);
            mEditText = new EditText(context);
            mEditText.setSingleLine();
            mEditText.setText(mValue);
            layout.addView(mEditText);
            layout.setHint(mLabel);
            return layout;
        }

        @Override
        boolean isSelectable() {
            return true;
        }

        @Override
        void onSelect(DialogView dialogView) {
            // Opens the keyboard with the field's label and current text; Enter writes the typed
            // text back through setValue, which also updates the EditText.
            KeyboardView.show(dialogView.mActivity, mLabel, getValue(), new KeyboardView.KeyboardListener() {
                @Override
                public void onEnter(KeyboardView keyboardView) {
                    setValue(keyboardView.getText());
                }
            });
        }
    }

    public static class Checkbox extends Element {

        private final String mLabel;
        /**
         * Only the starting state; later changes live in the CheckBox widget and reach onChange.
         */
        private final boolean mChecked;

        public Checkbox(String label, boolean checked) {
            mLabel = label;
            mChecked = checked;
        }

        /**
         * Called on every change, by touch or by the D-pad.
         */
        public void onChange(boolean checked) {
        }

        @Override
        View createView(Context context) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(mLabel);
            checkBox.setChecked(mChecked);
            // Set after setChecked above, so the starting state does not call onChange; only later
            // changes do.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onChange(isChecked);
                }
            });
            return checkBox;
        }

        @Override
        boolean isSelectable() {
            return true;
        }

        /**
         * toggle() fires the check-change listener, so D-pad changes reach onChange the same way
         * as touch.
         */
        @Override
        void onSelect(DialogView dialogView) {
            ((CheckBox) mView).toggle();
        }
    }
}
