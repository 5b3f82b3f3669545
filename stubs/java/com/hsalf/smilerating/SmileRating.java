// Stand-in for SmileRating (com.hsalf.smilerating, not served here): a plain row of five named choices.
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmileRating extends LinearLayout {

    private int rating;

    public SmileRating(Context context) {
        this(context, null);
    }

    /**
     * Five plain text labels stand in for the library's drawn smiley faces; a tap only sets the
     * rating and bolds its label.
     */
    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 5; i++) {
            TextView smile = new TextView(context);
            smile.setGravity(Gravity.CENTER);
            smile.setPadding(8, 16, 8, 16);
            final int value = i + 1;
            smile.setOnClickListener(v -> select(value));
            addView(smile, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setNameForSmile(int smile, String title) {
        ((TextView) getChildAt(smile)).setText(title);
    }

    /** 1 (worst) to 5 (best), 0 while nothing is chosen. */
    public int getRating() {
        return rating;
    }

    private void select(int value) {
        rating = value;
        for (int i = 0; i < 5; i++)
            ((TextView) getChildAt(i)).setTypeface(null, i == value - 1 ? Typeface.BOLD : Typeface.NORMAL);
    }
}
