/*
 * Base for settings screens: a subclass calls setupPage from its own creation path with a layout,
 * an optional title and icon, and the preference rows to fill. setupPage stores the title and icon
 * ids before setContentView, because setContentView triggers onContentChanged, which reads them to
 * install the custom title bar. It then binds each row's title, summary and tinted icon by view
 * id. After creation, onPostCreate tints the overscroll glow with the theme color, logging any
 * failure instead of letting it escape.
 */
package co.caldeto.messenger.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.model.ColorPreset;
import app.model.PrefKey;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import th.com.sentsms.messenger.R;

public abstract class PreferencePageActivity extends BaseActivity {
	
	protected void setupPage(Bundle savedInstanceState, int layoutResourceId, Integer titleResId, Integer iconResId, PrefKey[] prefKeys ){
		super.onCreate(savedInstanceState);
		
		// The custom-title feature has to be requested before setContentView, or onContentChanged
		// cannot install the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		 
		pageTitleResId = titleResId;
		pageIconResId = iconResId;
		
		setContentView(layoutResourceId);

		// On pre-Honeycomb versions the theme helper runs first, and when it returns true the
		// layout is inflated a second time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			legacyTheme = MessengerUtils.applyThemeToViews(this);
			if (legacyTheme) {
				setContentView(layoutResourceId);
			}
		}
		
		
		initViews();
		int color = MessengerUtils.getAccentTextColor();

		// Rows whose view id is absent from the layout are skipped without error.
		for(PrefKey pr: prefKeys){

			View parent = findViewById(pr.getViewId());
			if(parent != null) {

				((TextView) parent.findViewById(R.id.preference_title_textview))
						.setText(pr.getTitleRes());

				TextView summary = ((TextView) parent.findViewById(R.id.preference_summary_textview));

				// 436437 marks a preference that shows only its title
				if (pr.getSummaryRes() != null && !pr.getSummaryRes().equals(436437)) {
					summary.setText(pr.getSummaryRes());
				} else if (pr.getSummaryRes() == null) {
					summary.setVisibility(View.GONE);
				}

				if(pr.getIconRes() != null) {
					ImageView imageHandler = ((ImageView) parent.findViewById(R.id.preference_image_imageview));

					// SRC_ATOP keeps the icon's alpha shape and replaces its color with the accent
					// text color.
					Drawable d = ResourcesCompat.getDrawable(getResources(), pr.getIconRes(), null);
					d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					imageHandler.setImageDrawable(d);
				}
			}
		}

		PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	private Integer pageTitleResId;
	private Integer pageIconResId;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		 // Both ids stay null until setupPage assigns them, so content set by any other path gets
		 // no custom title or icon.
		 if(pageTitleResId != null){
			 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			 TextView title = ((TextView) findViewById(R.id.title_textview));
			 title.setText(this.pageTitleResId);
		 }
		 
		 if(pageIconResId != null){
			 ((ImageView)findViewById(R.id.icon_imageview)).setImageDrawable(getResources().getDrawable(this.pageIconResId));
		 }
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		try {
			ColorPreset cp = AppState.getThemeColor();
			AppUtils.tintOverscrollGlow(cp.getColorValue());
		} catch (Exception e) {
			log.error("Error during setting the custom style",e);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
}
