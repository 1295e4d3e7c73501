/*
 * Adds OK and reset buttons to ColorSchemeDialog2 and reports through a ValueCallback. The
 * constructor turns the current colour into a ColorPreset for the parent, so a colour that matches
 * no preset starts with nothing selected. OK reports the parent's selectedScheme. Both buttons
 * call the callback before dismissing.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.callback.ValueCallback;
import app.model.ColorPreset;
import app.model.ThemeMode;

import th.com.sentsms.messenger.R;

/**
 * Text colour picker over the ColorPreset grid. OK hands the picked colour to the callback, or
 * null when none is picked; reset hands over the default text colour of the given theme mode.
 */
public class ColorSchemeDialog extends ColorSchemeDialog2 {

	ValueCallback<Integer> callback;
	ThemeMode themeMode;
	Button okButton;
	Button resetButton;

	public ColorSchemeDialog(Context context, Integer color, ValueCallback<Integer> callback, ThemeMode themeMode) {
		// findPreset is static because it runs inside the super(...) argument, before the instance
		// exists.
		super(context, findPreset(color));
		this.callback = callback;
		this.themeMode = themeMode;
	}

	static ColorPreset findPreset(Integer color) {
		if (color != null) {
			for (ColorPreset preset : ColorPreset.values()) {
				// color is unboxed for ==, so the int values are compared, not object identity.
				if (preset.getColorValue() == color) {
					return preset;
				}
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		okButton = (Button) findViewById(R.id.ok_button);
		resetButton = (Button) findViewById(R.id.reset_button);
		resetButton.setVisibility(View.VISIBLE);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onValue(selectedScheme != null ? selectedScheme.getColorValue() : null);
				dismiss();
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any theme mode other than LIGHT or DARK, including null, makes reset report
				// null.
				Integer defaultColor = null;
				if (ThemeMode.LIGHT.equals(themeMode)) {
					defaultColor = getContext().getResources().getColor(android.R.color.primary_text_light);
				} else if (ThemeMode.DARK.equals(themeMode)) {
					defaultColor = getContext().getResources().getColor(android.R.color.primary_text_dark);
				}
				callback.onValue(defaultColor);
				dismiss();
			}
		});
	}
}
