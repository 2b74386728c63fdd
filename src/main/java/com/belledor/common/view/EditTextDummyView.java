/*
 * A TextView that looks like an empty input field: it keeps the real text apart from what is
 * drawn. While the text is null, empty or "null", it shows the placeholder dimmed to 30% alpha,
 * and getText returns the real text, never the placeholder.
 */
package com.belledor.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belledor.common.util.StringUtil;

public class EditTextDummyView extends TextView {

    /**
     * Must stay without an initializer: TextView's constructor calls setText before field
     * initializers run, and an initializer here would wipe what it stored.
     */
    private CharSequence mText;
    private CharSequence mPlaceholder;

    public EditTextDummyView(Context context) {
        super(context);
    }

    public EditTextDummyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextDummyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlaceholder(CharSequence placeholder) {
        mPlaceholder = placeholder;
        // Goes through setText so a new placeholder shows at once when the field is empty.
        if (StringUtil.isNullOrEmpty(mText)) {
            setText(mText);
        }
    }

    @Override
    public CharSequence getText() {
        if (mText == null) {
            // Null text reads as "", so callers need no null check.
            return "";
        }
        return mText;
    }

    public String getPlaceholder() {
        return StringUtil.isNullOrEmpty(mPlaceholder) ? "" : mPlaceholder.toString();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        mText = text;
        if (StringUtil.isNullOrEmpty(text)) {
            text = mPlaceholder;
            // Dimmed to mark placeholder text; a real value restores full opacity.
            setAlpha(0.3f);
        } else {
            setAlpha(1f);
        }

        super.setText(text, type);
    }

}
