/*
 * Builds the About screen: onCreate sets the title icon from the trial state, shows the app name
 * and version, adds a centered line for each IconCredit value, and adds a tappable tile for each
 * of two promoted apps. Tapping a tile opens an Amazon store link, a Google Play market link, or
 * an http page on ServerConfig.serverHost, in that order of preference. The other-apps section is
 * hidden in landscape. On the first window focus, onWindowFocusChanged grows that section so that
 * the status bar, action bar, app info and section fill the screen height, and sizeAdjusted stops
 * this from repeating.
 */
package co.caldeto.messenger.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.callback.IoRunnable;
import app.model.IconCredit;
import app.model.PromotedApp;
import app.model.ServerConfig;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;

import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import th.com.sentsms.messenger.R;

public class AboutActivity extends BaseActivity {

	private static org.slf4j.Logger log2 = LoggerFactory.getLogger(AboutActivity.class);

	TextView programInfoTextView;
	TextView designedByTextView;
	LinearLayout designersLayout;
	TextView otherAppsTextView;
	RelativeLayout appInfoLayout;
	RelativeLayout otherAppsLayout;
	LinearLayout otherAppsContainer;
	/**
	 * Set after the first resize in onWindowFocusChanged, so later focus changes leave the
	 * other-apps height alone.
	 */
	private boolean sizeAdjusted;

	@Override
	void initViews() {
		// App Info
		programInfoTextView = (TextView) findViewById(R.id.about_program_info_textview);
		designedByTextView = (TextView) findViewById(R.id.icons_designed_by_textview);
		designersLayout = (LinearLayout) findViewById(R.id.icons_designers_linearlayout);

		// Other Apps
		otherAppsTextView = (TextView) findViewById(R.id.other_apps_textview);
		appInfoLayout = (RelativeLayout) findViewById(R.id.app_info_relativelayout);
		otherAppsLayout = (RelativeLayout) findViewById(R.id.other_apps_relativelayout);

		otherAppsContainer = (LinearLayout) findViewById(R.id.other_apps_linearlayout);
	}

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState) {
		int titleIconId = AppState.getTrialActive() ? R.drawable.about_development
				: R.drawable.about;
		// createWithLayout is called here instead of super.onCreate, which is why the
		// MissingSuperCall lint warning is suppressed on this method.
		super.createWithLayout(savedInstanceState, R.string.about, titleIconId);

		setContentView(R.layout.about);
		// Must follow setContentView: until the about layout is set, findViewById cannot find
		// these ids.
		initViews();

		// Stays empty if the package lookup fails, so the text becomes the app name, the version
		// label and a trailing space.
		String version = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			log2.error("", ex);
		}

		programInfoTextView.setText(String.format("%s %s %s", this.getString(R.string.app_name),
				this.getString(R.string.version), version));

		// Colors
		if (AppState.getConfigStore().themeMode.equals(ThemeMode.LIGHT.value())) {
			int grey = Color.parseColor("#5c5c5c");
			programInfoTextView.setTextColor(grey);
			designedByTextView.setTextColor(grey);
			otherAppsTextView.setTextColor(grey);
		}

		// Icon designers
		int iconCreditsColor = Color.parseColor("#5d5d5d");
		// One TextView per IconCredit constant, in declaration order. Each is 16sp and centered,
		// with a 7dp top margin converted to pixels for this device.
		for (IconCredit iconCredit : IconCredit.values()) {
			TextView textView = new TextView(this);
			textView.setText(iconCredit.value());
			textView.setTextSize(16);
			// The theme is checked again for each credit. In non-light themes the text keeps the
			// default color.
			if (AppState.getConfigStore().themeMode.equals(ThemeMode.LIGHT.value())) {
				textView.setTextColor(iconCreditsColor);
			}
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lParams.topMargin = (int) AppUtils.dpToPx(7, this);
			designersLayout.addView(textView, lParams);
		}

		// Other apps
		int otherAppsColor = Color.parseColor("#5c5c5c");
		LayoutInflater layoutInflater = getLayoutInflater();

		// Tiles are added to otherAppsContainer in this list's order.
		List<PromotedApp> promotedApps = new ArrayList<>();
		promotedApps.add(PromotedApp.KEEP_MY_NOTES);
		promotedApps.add(PromotedApp.QUICKEY_CALCULATOR);
		// promotedApp is final so the anonymous click listener below can capture it.
		for (final PromotedApp promotedApp : promotedApps) {
			// Layout
			View appContainer = layoutInflater.inflate(R.layout.app, null);

			ImageView appIcon = (ImageView) appContainer.findViewById(R.id.app_icon_imageview);
			appIcon.setImageResource(promotedApp.getIconRes());

			TextView appName = (TextView) appContainer.findViewById(R.id.app_text_textview);
			if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
				appName.setTextColor(otherAppsColor);
			}
			appName.setText(promotedApp.getTitleRes());

			// Action
			appContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					runSafely(new IoRunnable() {
						@Override
						public void run() {
							// Get market url in Amazon, Google Play, or website if neither is available
							String marketUrl = null;
							if (AppUtils.isInstalledFromAmazon()) {
								marketUrl = "amzn://apps/android?p=" + promotedApp.getPackageName();
							} else if (AppUtils.isMarketAvailable()) {
								marketUrl = "market://details?id=" + promotedApp.getPackageName();
							}

							if (marketUrl == null) {
								// Market not available on device
								String url = promotedApp.getPackageName().substring(
										promotedApp.getPackageName().lastIndexOf(".") + 1);
								marketUrl = String.format(Locale.ENGLISH, "http://%s/%s", ServerConfig.serverHost, url);
							}

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
							startActivity(intent);
						}
					});
				}
			});

			// Add container in view
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(106, this),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			otherAppsContainer.addView(appContainer, lParams);
		}

		// Visibility is decided once per creation from the current orientation. An orientation
		// change only updates it if the activity is recreated.
		updateOtherAppsVisibility();

		AppState.getTrialActive();
	}

	private void updateOtherAppsVisibility() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			otherAppsLayout.setVisibility(View.GONE);
		} else {
			otherAppsLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Example: screen 1920, status bar 60, action bar 150, app info 800, section 300, offset
		// 40 gives 1350 < 1920, so the section height becomes 1920-60-150-800-40 = 870. The
		// section's current height counts in the check but not in the new height.
		if (!sizeAdjusted) {
			int screenHeight = AppUtils.getScreenMetrics().heightPixels;
			int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.top_navigation_height);
			// Measured from its children rather than read from getHeight, so the result is the
			// content's own height.
			int appInfoHeight = measureChildrenHeight(appInfoLayout);
			int statusBarHeight = AppUtils.getStatusBarHeight();
			int offset = getResources()
					.getDimensionPixelSize(R.dimen.hint_margin);

			int lengthToCheck = statusBarHeight + actionBarHeight + appInfoHeight + otherAppsLayout.getHeight() + offset;
			if (lengthToCheck < screenHeight) {
				otherAppsLayout.getLayoutParams().height = screenHeight - statusBarHeight - actionBarHeight
						- appInfoHeight - offset;
			}

			sizeAdjusted = true;
		}
	}

	/**
	 * Each child is measured with a spec of 0, which is UNSPECIFIED, so it reports the height it
	 * wants regardless of the parent. The heights are summed as if stacked vertically. ScrollView
	 * children add only their measured height. Other children also add their top and bottom
	 * margins from their RelativeLayout params. An empty layout gives 0.
	 */
	private int measureChildrenHeight(RelativeLayout parentLayout) {
		int totalHeight = 0;

		int childCount = parentLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parentLayout.getChildAt(i);
			if (child instanceof ScrollView) {
				child.measure(0, 0);
				totalHeight += child.getMeasuredHeight();
			} else {
				RelativeLayout.LayoutParams lParams;
				child.measure(0, 0);
				totalHeight += child.getMeasuredHeight();

				lParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
				totalHeight += lParams.topMargin;
				totalHeight += lParams.bottomMargin;
			}
		}

		return totalHeight;
	}
}
