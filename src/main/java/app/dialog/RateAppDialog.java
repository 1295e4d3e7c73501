/*
 * Rate-the-app prompt shown over MainActivity; every exit path finishes that activity through
 * finishWithCleanup. Opening it adds one to the showing count under "notrds" and resets the
 * "raybcd" and "ranbcd" times to -1. Yes opens the app's store page and writes "raybc", "raybcd"
 * and "notrds". No and Back store the current time under "ranbcd".
 */
package app.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;

import co.caldeto.messenger.activity.MainActivity;

import th.com.sentsms.messenger.R;

public class RateAppDialog extends BaseDialog {
	
	MainActivity activity;
	
	public RateAppDialog(MainActivity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * Set in onCreate, so onBackPressed depends on the dialog having been created.
	 */
	SharedPreferences prefs;
	TextView titleView;
	Button yesButton;
	Button noButton;
	
    @Override
    protected void bindViews() {
        titleView = (TextView) findViewById(R.id.dialog_title_textview);
        yesButton = (Button) findViewById(R.id.yes_button);
        noButton = (Button) findViewById(R.id.no_button);
    }
	
	@Override
	public void onBackPressed() {
		//store the time the dialog was declined
		final long time = System.currentTimeMillis();
		// Same write as the No button, so Back is recorded just like No.
		prefs.edit().putLong("ranbcd", time).commit();
		
		activity.finishWithCleanup();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.createLayout(savedInstanceState, R.layout.rate_app2);

		titleView.setText(R.string.rate_app);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		//increase dialog show count by 1
		long showCount = prefs.getLong("notrds", 0) + 1;
		// The count starts from 0 when the key is absent, so the first showing stores 1.
		prefs.edit().putLong("notrds", showCount).commit();
		
		//reset yes and no click dates to -1
		prefs.edit().putLong("raybcd", -1).commit();
		prefs.edit().putLong("ranbcd", -1).commit();
		
		//set yes button action
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String appPackageName = AppState.getAppContext().getPackageName();
					String url = null;
					// The first store check that passes picks the URL scheme, and the package name
					// fills its placeholder.
					if (AppUtils.isInstalledFromAmazon()){
						url = String.format("amzn://apps/android?p=%s", appPackageName);
					} else if (AppUtils.isMarketAvailable()) {
						url = String.format("market://details?id=%s", appPackageName);
					}
				    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    activity.startActivity(myAppLinkToMarket);
				    // These writes run only after startActivity returns. Any exception skips them
				    // and is logged, and the finally block still finishes the activity.
				    prefs.edit().putBoolean("raybc", true).commit();
					prefs.edit().putLong("raybcd", System.currentTimeMillis()).commit();
					// Zeroing the show count happens only after Yes; No and Back leave it as is.
					prefs.edit().putLong("notrds", 0).commit();
				} catch (Exception ex) {
					logger.error("", ex);
				} finally {
					activity.finishWithCleanup();
				}
			}
		});
		
		//set no button action
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final long time = System.currentTimeMillis();
				prefs.edit().putLong("ranbcd", time).commit();
				activity.finishWithCleanup();
			}
		});

        // A theme mode other than light or dark leaves the No button with its default text color.
        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            noButton.setTextColor(getContext().getResources().getColor(R.color.no_to_rating_text_color_light));
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)){
            noButton.setTextColor(getContext().getResources().getColor(R.color.no_to_rating_text_color_dark));
        }
	}
}
