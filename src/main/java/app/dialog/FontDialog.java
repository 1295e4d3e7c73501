/*
 * Hands the label set of a label-to-font-name map to RadioItemsDialog and wraps the callback, so
 * the chosen label is turned back into its font name. findLabel does the reverse to preselect the
 * current font.
 */
package app.dialog;

import android.content.Context;

import app.callback.Callback;

import java.util.Map;

import th.com.sentsms.messenger.R;

/**
 * Single-choice list of font labels that shows itself as soon as it is constructed. A tap hands
 * the chosen label's font name (null for the default font) to the callback and closes the dialog.
 */
public class FontDialog extends RadioItemsDialog<String> {

	public FontDialog(final Map<String, String> fonts, String fontName, final Callback<String> callback, Context context) {
		super(fonts.keySet(), new Callback<String>() {
			@Override
			public void onResult(String label) {
				callback.onResult(fonts.get(label));
			}
		}, context.getString(R.string.font), findLabel(fonts, fontName), false, context);
		// show() is called in the constructor, after the superclass is set up, so creating the
		// dialog is enough to display it.
		show();
	}

	/**
	 * Returns the first label whose value equals the font name, a null name matching a null value.
	 */
	static String findLabel(Map<String, String> fonts, String fontName) {
		// Labels are visited in the map's own order, so when two labels share a value the first
		// one in that order wins.
		for (String label : fonts.keySet()) {
			String value = fonts.get(label);
			if (value == null ? fontName == null : value.equals(fontName)) {
				return label;
			}
		}
		return null;
	}
}
