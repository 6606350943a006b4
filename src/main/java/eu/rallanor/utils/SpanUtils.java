package eu.rallanor.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Helpers for styled text.
 */
public final class SpanUtils {

    private SpanUtils() {
    }

    /**
     * Appends the text in bold and returns the same builder, so appends can be chained. A null
     * text appends "null", as SpannableStringBuilder.append does.
     */
    public static SpannableStringBuilder bold(SpannableStringBuilder builder, String text) {
        int start = builder.length();
        builder.append(String.valueOf(text));
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
