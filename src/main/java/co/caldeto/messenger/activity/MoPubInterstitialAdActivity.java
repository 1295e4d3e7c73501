/*
 * Shows a MoPub native ad as a full-screen interstitial. The NativeAd and its listener come from
 * MoPubInterstitialLoader's shared collections, keyed by the "iagi" extra. onCreate sizes a
 * centred container from the screen and, in landscape, shrinks the main image so the card fits the
 * fixed height. It then tints the close icon for the theme and hands the content layout to the
 * NativeAd to render and track. Closing reports dismissal and removes both shared entries for this
 * index before finishing.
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

import com.mopub.nativeads.NativeAd;

import app.callback.AdEventListener;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;
import app.util.MoPubInterstitialLoader;

import th.com.sentsms.messenger.R;

public class MoPubInterstitialAdActivity extends BaseActivity {

    int adIndex;
    ViewGroup closeView;
    ImageView closeIcon;
    RelativeLayout adContentLayout;
    TextView descriptionText;
    ImageView iconImage;
    ImageView imageImage;
    Button ctaButton;
    AdEventListener adListener;
    NativeAd nativeAd;

    /**
     * The close icon is taken as child 0 of the close view, so the layout must keep it first.
     */
    @Override
    protected void initViews() {
        closeView = (ViewGroup) findViewById(R.id.close_view);
        closeIcon = (ImageView) closeView.getChildAt(0);
        adContentLayout = (RelativeLayout) findViewById(R.id.ad_content_relativelayout);
        descriptionText = (TextView) findViewById(R.id.ad_description_textview);
        iconImage = (ImageView) findViewById(R.id.ad_icon_imageview);
        imageImage = (ImageView) findViewById(R.id.ad_image_imageview);
        ctaButton = (Button) findViewById(R.id.ad_button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            setTheme(R.style.transparent_light_theme);
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            setTheme(R.style.transparent_dark_theme);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout relativeLayoutContainer = new RelativeLayout(this);
        View interstitialLyt = LayoutInflater.from(this).inflate(R.layout.interstitial_ad_mopub, null);

        int screenWidth = AppUtils.getScreenMetrics().widthPixels;
        int screenHeight = AppUtils.getScreenMetrics().heightPixels;

        int orientation = getResources().getConfiguration().orientation;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int width;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (screenHeight * 0.99);
            width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            width = (int) (screenWidth * 0.99);
        }
        RelativeLayout.LayoutParams intersititalLayoutParams = new RelativeLayout.LayoutParams(width, height);
        intersititalLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayoutContainer.addView(interstitialLyt, intersititalLayoutParams);
        setContentView(relativeLayoutContainer);

        initViews();

        // In landscape the image gets whatever height is left from 99% of the screen height. Fixed
        // dp gaps, the 48dp icon and the natural heights of the description and button are
        // subtracted; measure(0, 0) gives those heights unconstrained. With 1069 px, 2 px per dp,
        // a 40 px description and a 96 px button: 1069 - 128 - 96 - 40 - 28 - 96 - 32 = 649 px.
        int rectHeight = height;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            iconImage.measure(0,0);
            int iconHeight = (int) AppUtils.dpToPx(48, this);
            ctaButton.measure(0,0);
            descriptionText.measure(0, 0);
            int discriptionHeight = descriptionText.getMeasuredHeight();
            int btnHeight = ctaButton.getMeasuredHeight();
            int imageHeight = (int)
                    (rectHeight -
                            AppUtils.dpToPx(64, this) -
                            iconHeight -
                            discriptionHeight -
                            AppUtils.dpToPx(14, this) -
                            btnHeight -
                            AppUtils.dpToPx(16, this));
            imageImage.getLayoutParams().height = imageHeight;
        }

        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            closeIcon.setColorFilter(Color.parseColor("#5D5D5D"), PorterDuff.Mode.SRC_ATOP);
            ctaButton.setTextColor(MessengerUtils.getTextColor(AppState.getThemeColor(), this));
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            closeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        }

        // It is -1 when the extra is missing; a missing ad entry finishes the activity before the
        // close handler is set.
        adIndex = getIntent().getIntExtra("iagi", -1);

        nativeAd = MoPubInterstitialLoader.getNativeAds().get(adIndex);

        if (nativeAd == null) {
            finish();
            return;
        }

        adListener = MoPubInterstitialLoader.getListeners().get(adIndex);

        // Same order as elsewhere: notify the listener, drop both shared entries for this index,
        // then finish.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adListener != null) {
                    adListener.onAdDismissed();
                }
                MoPubInterstitialLoader.getNativeAds().remove(Integer.valueOf(adIndex));
                MoPubInterstitialLoader.getListeners().remove(Integer.valueOf(adIndex));
                finish();
            }
        });

        // Order matters: clear removes tracking left on the layout, renderAdView fills it with the
        // ad's assets, and prepare attaches impression and click tracking to the filled view.
        nativeAd.clear(adContentLayout);
        nativeAd.renderAdView(adContentLayout);
        nativeAd.prepare(adContentLayout);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Back is ignored; only the close view leaves the ad.
     */
    @Override
    public void onBackPressed() {
        // swallow
    }
}
