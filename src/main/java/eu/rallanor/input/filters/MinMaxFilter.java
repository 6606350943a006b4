/*
 * Accepts an edit to a text field only if the resulting text parses as an int within the
 * configured bounds.
 */
package eu.rallanor.input.filters;

import android.text.InputFilter;
import android.text.Spanned;

public class MinMaxFilter implements InputFilter {
	private final int mMin, mMax;

	public MinMaxFilter(int min, int max) {
		mMin = min;
		mMax = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		try {
			// Builds the text the edit would produce: dest without dstart..dend, with source
			// inserted at dstart. For example, dest "12" with "2" replaced by "5" gives "15".
			String removedResultString = dest.toString().substring(0, dstart)
					+ dest.toString().substring(dend, dest.toString().length());
			int data = Integer.parseInt(removedResultString.substring(0,
					dstart)
					+ source.toString()
					+ removedResultString.substring(dstart,
							removedResultString.length()));
			if (isInRange(mMin, mMax, data))
				return null;
		} catch (NumberFormatException nfe) {
		}
		// Text that cannot be parsed, or is out of range, ends here, and the edit is replaced by
		// nothing.
		return "";
	}

	private boolean isInRange(int min, int max, int value) {
		// The bounds may be given in either order, so MinMaxFilter(10, 1) still accepts 5.
		return max > min ? value >= min && value <= max : value >= max
				&& value <= min;
	}
}
