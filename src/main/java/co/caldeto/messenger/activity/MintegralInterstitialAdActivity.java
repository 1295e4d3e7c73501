/*
 * Shows a Mintegral native campaign as a full-screen interstitial. The campaign and its listener
 * come from MintegralInterstitialLoader's shared collections, keyed by the integer in the "iagi"
 * extra. onCreate applies the theme, builds a centred container sized from the screen, binds the
 * views and fills them from the Campaign. It then registers the views with the campaign's
 * MtgNativeHandler so clicks are tracked. The close view is the only exit: it reports dismissal
 * and removes both shared entries for this index.
 */
package co.caldeto.messenger.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mintegral.msdk.nativex.view.MTGMediaView;
import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.MtgNativeHandler;
import com.mintegral.msdk.widget.MTGAdChoice;

import app.callback.AdEventListener;
import app.model.ThemeMode;
import app.settings.AppState;
import app.settings.MintegralAd;
import app.util.AppUtils;
import app.util.MessengerUtils;
import app.util.MintegralInterstitialLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import th.com.sentsms.messenger.R;

public class MintegralInterstitialAdActivity extends BaseActivity {

    /**
     * Key into the loader's campaign and listener collections; it is -1 when the launching intent
     * had no "iagi" extra.
     */
    int adIndex;
    ViewGroup closeView;
    ImageView closeIcon;
    RelativeLayout adContentLayout;
    MTGAdChoice adChoicesView;
    ImageView iconImage;
    TextView titleText;
    TextView descriptionText;
    MTGMediaView mediaView;
    Button ctaButton;
    AdEventListener adListener;

    /**
     * Must run after setContentView; the close icon is taken as child 0 of the close view, so the
     * layout has to keep the icon first.
     */
    @Override
    protected void initViews() {
        closeView = (ViewGroup) findViewById(R.id.close_view);
        closeIcon = (ImageView) closeView.getChildAt(0);
        adContentLayout = (RelativeLayout) findViewById(R.id.ad_content_relativelayout);
        adChoicesView = (MTGAdChoice) findViewById(R.id.ad_choices_view);
        iconImage = (ImageView) findViewById(R.id.ad_icon_imageview);
        titleText = (TextView) findViewById(R.id.ad_title_textview);
        descriptionText = (TextView) findViewById(R.id.ad_description_textview);
        mediaView = (MTGMediaView) findViewById(R.id.ad_image_mediaview);
        ctaButton = (Button) findViewById(R.id.ad_button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before any inflation so the views pick it up; a mode matching neither
        // LIGHT nor DARK keeps the declared theme.
        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            setTheme(R.style.transparent_light_theme);
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            setTheme(R.style.transparent_dark_theme);
        }

        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout relativeLayoutContainer = new RelativeLayout(this);
        View interstitialLyt = LayoutInflater.from(this).inflate(R.layout.interstitial_ad_mintegral, null);

        int screenWidth = AppUtils.getScreenMetrics().widthPixels;
        int screenHeight = AppUtils.getScreenMetrics().heightPixels;

        // Only one axis is fixed. Portrait pins the width to 99% of the screen width and lets the
        // height wrap; landscape pins the height and wraps the width. For a 1080 px wide portrait
        // screen, width is (int)(1080 * 0.99) = 1069.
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

        // Tints the close icon grey in light mode and white in dark mode; the call-to-action text
        // colour is recomputed from the theme colour only in light mode.
        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            closeIcon.setColorFilter(Color.parseColor("#5D5D5D"), PorterDuff.Mode.SRC_ATOP);
            ctaButton.setTextColor(MessengerUtils.getTextColor(AppState.getThemeColor(), this));
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            closeIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        }

        adIndex = getIntent().getIntExtra("iagi", -1);

        // Video in the media view starts muted.
        mediaView.setVideoSoundOnOff(false);

        // The entry may already be gone, for example after an earlier close removed it; with no
        // campaign the activity finishes before anything is registered.
        final MintegralAd mintegralAd = MintegralInterstitialLoader.getCampaigns().get(adIndex);
        final Campaign campaign = mintegralAd == null ? null : mintegralAd.campaign;
        MtgNativeHandler handler = mintegralAd == null ? null : mintegralAd.handler;

        if (campaign == null) {
            finish();
            return;
        }

        adListener = MintegralInterstitialLoader.getListeners().get(adIndex);

        // The listener is told first, then both shared entries are dropped and the activity
        // finishes. Integer.valueOf boxes the key so the remove(Object) overload is chosen rather
        // than a positional remove.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adListener != null) {
                    adListener.onAdDismissed();
                }
                MintegralInterstitialLoader.getCampaigns().remove(Integer.valueOf(adIndex));
                MintegralInterstitialLoader.getListeners().remove(Integer.valueOf(adIndex));
                finish();
            }
        });

        String appName = campaign.getAppName();
        String appButton = campaign.getAdCall();
        String appDesc = campaign.getAppDesc();

        titleText.setText(appName);
        descriptionText.setText(appDesc);
        ctaButton.setText(appButton);
        adChoicesView.setCampaign(campaign);
        mediaView.setNativeAd(campaign);

        // The icon is fetched only for a non-empty URL; a failure to start the task is ignored and
        // the ad still shows without an icon.
        if (!TextUtils.isEmpty(campaign.getIconUrl())) {
            try {
                new AsyncTask<String, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        InputStream in = null;
                        Bitmap bitmap = null;
                        // Fetch or decode failures are logged only while the trial flag is on; the
                        // stream is closed either way and a null bitmap is returned.
                        try {
                            in = (InputStream) new URL(params[0]).getContent();
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (Exception e) {
                            if (AppState.getTrialActive()) {
                                log.error("", e);
                            }
                        } finally {
                            AppUtils.closeQuietly(in);
                        }
                        return bitmap;
                    }

                    // The icon is set once it has downloaded, off the main thread.
                    @Override
                    protected void onPostExecute(Bitmap bitmapIcon) {
                        // A null bitmap leaves the icon empty and skips re-registration; otherwise
                        // the same five views are registered again, now with the filled icon.
                        if (bitmapIcon != null) {
                            iconImage.setImageBitmap(bitmapIcon);
                            List<View> clickViews = new ArrayList<>();
                            clickViews.add(titleText);
                            clickViews.add(descriptionText);
                            clickViews.add(ctaButton);
                            clickViews.add(iconImage);
                            clickViews.add(mediaView);
                            handler.registerView(adContentLayout, clickViews, campaign);
                        }
                    }
                }.execute(campaign.getIconUrl());
            } catch (Exception e2) {
                // swallow
            }
        }

        // Registration happens at once, without waiting for the icon, so the ad is clickable even
        // if the download is slow or fails.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(titleText);
        clickViews.add(descriptionText);
        clickViews.add(ctaButton);
        clickViews.add(iconImage);
        clickViews.add(mediaView);
        handler.registerView(adContentLayout, clickViews, campaign);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Back is ignored, so the close view is the only way to leave the ad.
     */
    @Override
    public void onBackPressed() {
        // swallow
    }
}
