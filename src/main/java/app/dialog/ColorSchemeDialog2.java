/*
 * Color picker dialog that shows every ColorPreset as a swatch in a table, with 7 columns in
 * portrait and 14 in landscape. onContentChanged sets the window to 99% of the screen width and
 * stores that width, which onCreate divides by the column count to size the cells. Tapping a
 * swatch moves a grey highlight to it and stores the preset in selectedScheme, which subclasses
 * read. The previous highlight is restored to the light or dark background that matches the
 * configured ThemeMode.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.model.ColorPreset;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;

import th.com.sentsms.messenger.R;

public class ColorSchemeDialog2 extends BaseDialog {

	/**
	 * Pixel width of the dialog window; it stays 0 until onContentChanged has run, and then every
	 * cell would be 0 pixels high.
	 */
	int windowWidth;
	Button cancelButton;

	TableLayout schemeTable;
	ColorPreset selectedScheme;
	View selectedView;
	private int lightColor;
	private int darkColor;
	Context context;

	public ColorSchemeDialog2(Context context, ColorPreset scheme) {
		super(context);

		this.context = context;
		lightColor = context.getResources().getColor(android.R.color.background_light);
		darkColor = context.getResources().getColor(android.R.color.background_dark);
		this.selectedScheme = scheme;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		// For example, a 1080 px wide screen gives 1069.2, truncated to 1069.
		double dialogWidth = 0.99 * screenWidth;
		windowWidth = (int) dialogWidth;
		getWindow().setLayout(windowWidth,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createLayout(savedInstanceState, R.layout.color_scheme_dialog);

		int columns;

		Configuration config = context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = 14;
		} else {
			columns = 7;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		ColorPreset[] values = ColorPreset.values();

		View contentView;
		TableRow row = null;
		for (int i = 0; i < values.length; i++) {
			final ColorPreset scheme = values[i];

			// A new row starts at every multiple of columns, so row is set at index 0 before it is
			// first used.
			if (i % columns == 0) {
				row = new TableRow(context);
				row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
				row.setOrientation(LinearLayout.VERTICAL);
				schemeTable.addView(row);
			}
			contentView = inflater.inflate(R.layout.color_scheme_item, null);

			View schemeView = contentView.findViewById(th.com.sentsms.messenger.R.id.color_scheme_view);
			schemeView.setBackgroundColor(scheme.getColorValue());

			// Only the swatch matching the preset passed in starts highlighted; with a null
			// preset, no swatch is highlighted.
			if (scheme == selectedScheme) {
				selectedView = contentView;
				selectedView.setBackgroundColor(Color.parseColor("#CACACA"));;
			}

			final View contentViewRef = contentView;
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The ThemeMode is looked up on each tap, so a theme change made while the
					// dialog is open is taken into account.
					ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), AppState.getConfigStore().themeMode);
					if (selectedView != null) {
						if (themeMode.equals(ThemeMode.LIGHT))
							selectedView.setBackgroundColor(lightColor);
						else
							selectedView.setBackgroundColor(darkColor);
					}
					selectedScheme = scheme;

					selectedView = contentViewRef;
					selectedView.setBackgroundColor(Color.parseColor("#CACACA"));;
				}
			});

			// Each cell is imageSize pixels high, e.g. 1069 / 7 = 152. Width 0 with weight 1 then
			// overrides the fixed width, so the cells in a row share its width equally.
			int imageSize = windowWidth / columns;
			row.addView(contentView, imageSize, imageSize);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
			params.width = 0;
			params.weight = 1;
		}

		// fill the last row with transparent spacers
		if (ColorPreset.values().length % columns > 0) {
			// Pads the last row to a full row, e.g. 20 presets in 7 columns leave a remainder of 6
			// and need 1 spacer; in 14 columns they need 8.
			int remainder = ColorPreset.values().length % columns;
			int spacers = columns - remainder;
			for (int i = 0; i < spacers; i++) {
				contentView = inflater.inflate(R.layout.color_scheme_item, null);

				contentView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

				int imageSize = windowWidth / columns;
				row.addView(contentView, imageSize, imageSize);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
				params.width = 0;
				params.weight = 1;
			}
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	protected void bindViews() {
		schemeTable = (TableLayout) findViewById(th.com.sentsms.messenger.R.id.color_schemes_tablelayout);
		cancelButton = (Button) findViewById(th.com.sentsms.messenger.R.id.cancel_button);
	}

}
