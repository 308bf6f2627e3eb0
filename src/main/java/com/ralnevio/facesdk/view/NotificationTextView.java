/*
 * Shows a hint line that fades in and then gets its text, or disappears at once when the hint is
 * cleared. setHintText keeps the last hint so that repeats are skipped, and showText runs as the
 * fade's end action.
 */
package com.ralnevio.facesdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralnevio.facesdk.ResourceIds;

public final class NotificationTextView extends AppCompatTextView {

    private String hintText = "";

    /**
     * No attributes are applied here, unlike in the constructors that take an AttributeSet.
     */
    public NotificationTextView(final Context context) {
        super(context);
    }

    public NotificationTextView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public NotificationTextView(final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                ResourceIds.StyleableIds.BLINK_ATTRS,
                0, 0
        );
        try {
            setShowBlinkingAnimation(typedArray.getBoolean(ResourceIds.StyleableIds.SHOW_BLINKING_ANIMATION, false));
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * A repeat of the current hint returns early, but because the null check guards equals, a
     * second null hint runs the hide branch again. Null or empty text cancels any running fade,
     * zeroes alpha and hides the view. Other text fades alpha to 1 over 250 ms and is set, with
     * the view made visible, only when the fade ends normally, so a hide during the fade keeps the
     * text from appearing.
     */
    public void setHintText(String text) {
        if (hintText != null && hintText.equals(text)) {
            return;
        }

        hintText = text;

        if (text == null || text.isEmpty()) {
            animate().cancel();
            setAlpha(0);
            setVisibility(GONE);
        } else
            animate()
                    .withEndAction(() -> showText(text))
                    .alpha(1)
                    .setDuration(250)
                    .start();
    }

    private void showText(String text) {
        setText(text);
        setVisibility(VISIBLE);
    }

    public void setShowBlinkingAnimation(boolean showBlinkingAnimation) {
    }
}
