/*
 * Builds a PIN entry view in code: a row of dot indicators above a 3-by-4 grid of keys, with the
 * entered digits held in a StringBuilder. Each key press goes through onKey, which appends a digit
 * up to the length limit or removes the last digit, then redraws the dots and notifies the
 * listener. A digit pressed when the text is full is ignored. Callers read the text with
 * getPassCodeText and clear it with reset.
 */
package obretec.valuetech.parentapp_qimam.PasscodeLib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A 4-digit PIN pad: a row of four dots over keys 1-9, 0 and a backspace. The listener gets the
 * whole entered text after every key.
 */
public class PassCodeView extends LinearLayout {
    private static final int LENGTH = 4;
    /**
     * Laid out three per row. The empty entry leaves a blank cell at bottom left, and the last
     * entry is the backspace, which onKey recognises by its position.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"};

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private final StringBuilder mText = new StringBuilder();
    private final TextView[] mDots = new TextView[LENGTH];
    /**
     * Sized to KEYS but with a null slot for the blank cell, so loops over it must skip nulls.
     */
    private final Button[] mKeys = new Button[KEYS.length];
    private TextChangeListener mListener;

    public PassCodeView(Context context) {
        this(context, null);
    }

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        for (int i = 0; i < LENGTH; i++) {
            mDots[i] = new TextView(context);
            mDots[i].setTextSize(28);
            mDots[i].setPadding(20, 0, 20, 0);
            dots.addView(mDots[i]);
        }
        addView(dots, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new row starts at every index divisible by 3, so indexes 0-2, 3-5, 6-8 and 9-11
            // share rows; index 0 creates the first row, so row is set before use.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Zero width with weight 1 gives every cell, blank or key, an equal third of the row.
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            if (KEYS[i].isEmpty()) {
                row.addView(new View(context), lp);
                continue;
            }
            final String key = KEYS[i];
            // Passing borderlessButtonStyle as the default style attribute makes the keys flat.
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(key);
            button.setTextSize(24);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            mKeys[i] = button;
            row.addView(button, lp);
        }
        updateDots();
    }

    private void onKey(String key) {
        // Backspace on empty text removes nothing but still redraws and notifies the listener with
        // the same empty text.
        if (key.equals(KEYS[KEYS.length - 1])) {
            if (mText.length() > 0) {
                mText.deleteCharAt(mText.length() - 1);
            }
        } else if (mText.length() < LENGTH) {
            mText.append(key);
        } else {
            // A fifth digit returns before notifying, so the listener never sees more than four
            // digits.
            return;
        }
        updateDots();
        if (mListener != null) {
            mListener.onTextChanged(mText.toString());
        }
    }

    private void updateDots() {
        for (int i = 0; i < LENGTH; i++) {
            // Filled dots mark entered digits and hollow dots the rest; with "12" entered the row
            // shows two filled and then two hollow.
            mDots[i].setText(i < mText.length() ? "\u25CF" : "\u25CB");
        }
    }

    public void setTypeFace(Typeface typeface) {
        for (Button key : mKeys) {
            if (key != null) key.setTypeface(typeface);
        }
    }

    public void setKeyTextColor(int color) {
        for (Button key : mKeys) {
            if (key != null) key.setTextColor(color);
        }
        for (TextView dot : mDots) {
            dot.setTextColor(color);
        }
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        mListener = listener;
    }

    public String getPassCodeText() {
        return mText.toString();
    }

    public void reset() {
        // The listener is not notified of this change.
        mText.setLength(0);
        updateDots();
    }
}
