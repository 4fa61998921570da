/*
 * Dialer key filtering that first rewrites non-ASCII digits and keypad letters into ASCII digits,
 * so the base DialerKeyListener accepts input it would otherwise reject.
 */
package at.teltetia.android.listener;

import android.telephony.PhoneNumberUtils;
import android.text.Spanned;
import android.text.method.DialerKeyListener;

/**
 * Subclass of {@link DialerKeyListener} which allows for non-ASCII digits.
 */
public class UnicodeDialerKeyListener extends DialerKeyListener {
	public static final UnicodeDialerKeyListener INSTANCE = new UnicodeDialerKeyListener();

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String filtered = source.toString();
		filtered = PhoneNumberUtils.replaceUnicodeDigits(filtered);
		filtered = PhoneNumberUtils.convertKeypadLettersToDigits(filtered);
		CharSequence result = super.filter(filtered, start, end, dest, dstart, dend);
		// Null from the base filter means it accepts the text as given; if the conversion changed
		// it, the converted range is returned instead, so a typed 'A' reaches the field as '2'.
		if (result == null) {
			if (source.equals(filtered)) {
				return null;
			} else {
				result = filtered.subSequence(start, end);
			}
		}
		return result;
	}
}
