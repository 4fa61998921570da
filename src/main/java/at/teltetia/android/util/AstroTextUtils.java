/*
 * Static text and font helpers. trimEnd cuts trailing whitespace and control characters. Other
 * helpers load typefaces from bundled font assets and build SpannableStrings styled over their
 * full length. The styled strings build on each other: the last-seen and typing strings start from
 * the italic typeface span, then add a size or colour span on top.
 */
package at.teltetia.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import at.teltetia.android.enums.FontType;
import at.teltetia.android.view.CustomTypefaceSpan;

public class AstroTextUtils {

    /**
     * Every char with code 32 or below counts, so spaces, tabs and newlines are all dropped; "ab
     * \n" stops at i = 2 and returns "ab", and an all-whitespace string returns "".
     */
    public static String trimEnd(String string) {
        int i = string.length();
        char[] value = string.toCharArray();

        // Drop trailing whitespace and control characters
        while ((i > 0) && (value[i - 1] <= ' ')) {
            i--;
        }

        return string.substring(0, i);

    }

    public static SpannableString getLastSeenSpannableString(Context context, String name, String lastSeenString) {
        // The name and the formatted last-seen text are joined with one space, and every span
        // below covers this whole combined string.
        String x = name + " " + DateTimeUtils.getInstance().getTimestampLastSeen(lastSeenString);
        SpannableString s = getSpannableItalicString(context, x);
        // Scales the italic text to 0.8 of its normal size across the full length.
        s.setSpan(new RelativeSizeSpan(0.8f), 0, x.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    public static SpannableString getTypingSpannableString(Context context, String x) {
        SpannableString s = getSpannableItalicString(context, x);

        return s;
    }

    public static SpannableString getTypingSpannableStringOrange(Context context, String x) {
        SpannableString s = getTypingSpannableString(context, x);
        // Adds a fixed foreground colour over the whole string on top of the italic span from
        // getTypingSpannableString.
        s.setSpan(new ForegroundColorSpan(Color.rgb(254, 190, 39)), 0, x.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    public static Typeface getBasicFont(Context context) {
        // Each call creates a new Typeface from the asset; this class keeps no reference to it.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");

        return tf;
    }

    public static Typeface getBasicBoldFont(Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-SemiBold.ttf");

        return tf;
    }

    public static Typeface getBasicItalicFont(Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Italic.ttf");

        return tf;
    }

    public static SpannableString getSpannableString(Context context, String x) {
        Typeface tf = getBasicFont(context);
        SpannableString y = new SpannableString(x);
        // EXCLUSIVE_EXCLUSIVE from 0 to the length means text later inserted at either end does
        // not pick up the typeface.
        y.setSpan(new CustomTypefaceSpan("Raleway-Regular", tf), 0, y.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return y;
    }

    public static SpannableString getSpannableItalicString(Context context, String x) {
        Typeface tf = getBasicItalicFont(context);
        SpannableString y = new SpannableString(x);
        y.setSpan(new CustomTypefaceSpan("Raleway-Italic", tf), 0, y.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return y;
    }


    public static Typeface getRobotoRegularFont(Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");

        return tf;
    }

    public static Typeface getRobotoBoldFont(Context context) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");

        return tf;
    }

    public static FontType getFontTypeFromInt(int type) {
        // Treats type as an index into the enum's declaration order, so 0 gives the first constant
        // and a value outside the range throws ArrayIndexOutOfBoundsException.
        return FontType.values()[type];
    }
}
