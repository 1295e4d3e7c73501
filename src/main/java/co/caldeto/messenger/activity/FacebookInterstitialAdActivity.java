/*
 * Shows a com.facebook.ads NativeAd in a transparent, title-less window. The ad and its
 * AdEventListener are fetched from NativeAdHolder under the index from the "iagi" extra. The box
 * takes 99% of the screen width in portrait or 99% of the height in landscape. In landscape, the
 * MediaView gets whatever height is left after the icon, description, button and fixed margins.
 * The close view notifies the listener, removes both entries from NativeAdHolder and finishes.
 * Back is ignored, so the close view is the user's way out.
 */
package co.caldeto.messenger.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import app.callback.AdEventListener;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;
import app.util.NativeAdHolder;

import java.util.ArrayList;
import java.util.List;

import th.com.sentsms.messenger.R;

public class FacebookInterstitialAdActivity extends BaseActivity {

	NativeAd nativeAd;
	ViewGroup closeView;
	ImageView closeIcon;
	RelativeLayout adContentLayout;
	RelativeLayout adChoicesLayout;
	ImageView adIconView;
	TextView adTitleView;
	TextView adDescriptionView;
	MediaView adImageView;
	Button adButton;

	/**
	 * Key for both NativeAdHolder collections, or -1 when the extra is missing.
	 */
	int adIndex;
	AdEventListener adListener;

	@Override
	protected void initViews() {
		closeView = (ViewGroup) findViewById(R.id.close_view);
		closeIcon = (ImageView) closeView.getChildAt(0);
		adContentLayout = (RelativeLayout) findViewById(R.id.ad_content_relativelayout);
		adChoicesLayout = (RelativeLayout) findViewById(R.id.ad_choices_relativelayout);
		adIconView = (ImageView) findViewById(R.id.ad_icon_imageview);
		adTitleView = (TextView) findViewById(R.id.ad_title_textview);
		adDescriptionView = (TextView) findViewById(R.id.ad_description_textview);
		adImageView = (MediaView) findViewById(R.id.ad_image_mediaview);
		adButton = (Button) findViewById(R.id.ad_button);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
			this.setTheme(R.style.transparent_light_theme);
		} else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
			this.setTheme(R.style.transparent_dark_theme);
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Parent view
		RelativeLayout main = new RelativeLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View regularContent = inflater.inflate(R.layout.interstitial_ad, null);

		// Width, height
		int width = AppUtils.getScreenMetrics().widthPixels;
		int height = AppUtils.getScreenMetrics().heightPixels;
		// Stays WRAP_CONTENT in portrait. Only the landscape branch sets a pixel height, and only
		// landscape uses it for the media view.
		int windowHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams lParams;
		// Example: a landscape height of 1080 px gives (int) 1069.2 = 1069 px. A portrait width of
		// 1080 px gives the same 1069 px width.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			double window = height * 0.99;
			windowHeight = (int) window;
			lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, windowHeight);
		} else {
			double window = width * 0.99;
			lParams = new RelativeLayout.LayoutParams((int) window, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		main.addView(regularContent, lParams);

		setContentView(main);
		initViews();

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adIconView.measure(0, 0);
			// A fixed 48dp is used for the icon, not its measured height.
			int iconHeight = (int) AppUtils.dpToPx(48, this);

			adButton.measure(0, 0);
			adDescriptionView.measure(0, 0);
			int descriptionHeight = adDescriptionView.getMeasuredHeight();
			int buttonHeight = adButton.getMeasuredHeight();

			// Media view takes the height left by the other ad parts
			int coverHeight = (int) (windowHeight - AppUtils.dpToPx(64, this) - iconHeight - descriptionHeight
					- AppUtils.dpToPx(14, this) - buttonHeight - AppUtils.dpToPx(16, this));
			// Example at a density of 2: 1069 - 128 (64dp) - 96 (icon) - 100 (description) - 28
			// (14dp) - 90 (button) - 32 (16dp) = 595 px.
			adImageView.getLayoutParams().height = coverHeight;
		}

		if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
			int iconTextColor = Color.parseColor("#5D5D5D");
			closeIcon.setColorFilter(iconTextColor, PorterDuff.Mode.SRC_ATOP);
			// In the light theme, the button text color comes from MessengerUtils.getTextColor for
			// the theme color. In the dark theme, only the close icon is tinted.
			adButton.setTextColor(MessengerUtils.getTextColor(AppState.getThemeColor(), this));
		} else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
			int iconTextColor = Color.parseColor("#FFFFFF");
			closeIcon.setColorFilter(iconTextColor, PorterDuff.Mode.SRC_ATOP);
		}

		adIndex = getIntent().getIntExtra("iagi", -1);

		nativeAd = NativeAdHolder.getAds().get(adIndex);
		// With no ad under adIndex the activity finishes before any listener, text or click target
		// is set up.
		if (nativeAd == null) {
			finish();
			return;
		} else {
			adListener = NativeAdHolder.getListeners().get(adIndex);
		}

		// Close
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Callback
				if (adListener != null) {
					adListener.onAdDismissed();
				}

				// Remove
				NativeAdHolder.getAds().remove(Integer.valueOf(adIndex));
				NativeAdHolder.getListeners().remove(Integer.valueOf(adIndex));

				finish();
			}
		});

		// Data
		String adTitle = nativeAd.getAdHeadline();
		String adCallToAction = nativeAd.getAdCallToAction();
		String adBody = nativeAd.getAdBodyText();

		// Setting the Text
		adTitleView.setText(adTitle);
		adDescriptionView.setText(adBody);
		adButton.setText(adCallToAction);

		// Add adChoices icon
		adChoicesLayout.removeAllViews();
		AdChoicesView adInfoView = new AdChoicesView(this, nativeAd, true);
		adChoicesLayout.addView(adInfoView);

		// Views that react to clicks on the ad
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(adIconView);
		clickableViews.add(adTitleView);
		clickableViews.add(adDescriptionView);
		clickableViews.add(adImageView);
		clickableViews.add(adButton);

		// Register the ad container, media view, icon view and clickable views
		nativeAd.registerViewForInteraction(adContentLayout, adImageView, adIconView, clickableViews);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Left empty so back does nothing. onAdDismissed is therefore sent only from the close view.
	 */
	@Override
	public void onBackPressed() {
		// Back button is disabled
	}
}
