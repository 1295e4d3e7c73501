/*
 * Static helpers for an SMS/MMS messenger, grouped around shared global state in AppState. They
 * recolor drawables from the theme preset and lazily fill list placeholders with messages or
 * conversations. They also import system messages and sync contacts into the app database, send
 * and resend SMS and MMS, cache and place native ads, and back up or restore the database file.
 * initApp must run first: it stores the application context, opens the database and loads the
 * config row that most color, send and ad helpers read. Background work shares one fixed pool of
 * three threads from getExecutor.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import co.caldeto.messenger.MmsFileProvider;
import co.caldeto.messenger.SentMessageReceiver;
import co.caldeto.messenger.customview.ListItemLayout;

import com.mopub.mobileads.AdColonyInterstitial;
import com.mopub.mobileads.AppBrainCustomEventInterstitial;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.CustomEventInterstitialAdapter;
import com.mopub.mobileads.FacebookInterstitial;
import com.mopub.mobileads.FacebookNativeCustomEventInterstitial;
import com.mopub.mobileads.InMobiInterstitialCustomEvent;
import com.mopub.mobileads.MintegralInterstitial;
import com.mopub.mobileads.MintegralNativeCustomEventInterstitial;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubNativeCustomEventInterstitial;
import com.mopub.mobileads.ResponseBodyInterstitial;
import com.mopub.mobileads.TikTokCustomEventInterstitial;
import com.mopub.mobileads.UnityInterstitial;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.InHouseNativeAdRenderer;
import com.mopub.nativeads.InMobiNativeAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.TikTokAdRenderer;

import app.adapter.AdViewHolder;
import app.cache.ApnCache;
import app.cache.BlockedNumberDao;
import app.cache.MessageDao;
import app.cache.EntityCache;
import app.cache.MessageDao2;
import app.cache.SettingsStore;
import app.contact.AbstractRecord;
import app.contact.Apn;
import app.contact.Attachment;
import app.contact.BlacklistEntry;
import app.contact.Conversation;
import app.contact.ConversationDao.Properties2;
import app.contact.Message2;
import app.contact.MessageDao.MessageProperties;
import app.contact.MmsMessage;
import app.exception.AppException;
import app.mms.MmsConfig;
import app.mms.MmsPart;
import app.mms.http.MmsHttp;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.SendReq;
import com.google.android.mms.pdu.PduPart;
import app.model.AdNetwork;
import app.model.AdType;
import app.model.ColorPreset;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.model.ServerConfig;
import app.model.ServerEnvironment;
import app.model.SystemMessageBox;
import app.model.SystemMessageStatus;
import app.model.ThemeMode;
import app.model.TimingConfig;
import app.contact.lookup.ContactLookup;
import app.contact.lookup.MessageLoader;
import app.message.Item;
import app.provider.model.SystemMessage;
import app.provider.model.SystemMms;
import app.provider.model.SystemMmsPart;
import app.provider.model.SystemSms;
import app.query.Filter;
import app.provider.query.MessageQuery;
import app.mms.push.WapPushReceiver;
import app.contact.model.ContactFilter;
import app.contact.model.ContactInfo;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.contact.model.RawContactRef;
import app.contact.model.SelectionState;
import app.settings.AppState;
import app.settings.CachedAd;
import app.settings.NavItem;
import app.settings.ThreadInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import th.com.sentsms.messenger.R;

public class MessengerUtils {

    /**
     * The single logger used by the catch blocks below; in postAdTracking and getStateChild it
     * only logs while AppState.getTrialActive() is true.
     */
    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("kite");

    /**
     * Fixed pool shared by postAdTracking and initApp's background sync; at most three tasks run
     * at once and later ones wait in the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * One flag for all ad keys: preloadAds sets it before starting a chain of loads, and the
     * listener in preloadNativeAds clears it when that chain's count reaches zero, so only one
     * chain runs at a time.
     */
    static AtomicBoolean adLoading = new AtomicBoolean(false);
    /**
     * Reused by getTodayStart, which overwrites its time and fields on every call, so callers
     * share one mutable instance.
     */
    static Calendar calendar = Calendar.getInstance();

    /**
     * True on API 19 and above; isDefaultSmsApp checks it before calling the KitKat default-SMS
     * lookup.
     */
    public static boolean isKitKatOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Prefers the saved theme and falls back to the current theme color. applyColorsToDrawable and
     * getAccentTextColor use the same fallback.
     */
    public static boolean applyThemeToViews(Context context) {
        return applyTheme(context, AppState.getSavedTheme() != null ? AppState.getSavedTheme() : AppState.getThemeColor());
    }

    /**
     * Recolors a fixed set of drawables, loaded by resource id, from the given preset. Each step
     * has its own try block, so a missing drawable, a failed cast or a null state child only skips
     * that step. HSV tweaks lighten or deepen the preset per drawable. Values that go above 1 are
     * pinned to 1 when Color.HSVToColor builds the color. The method reaches return true unless
     * the ad button step, which sits outside any try block, throws.
     */
    public static boolean applyTheme(final Context context, final ColorPreset themeColor) {
        // Captured once and reused for the interstitial strokes at the end; it is the same value
        // as themeColor.getColorValue() used in the other steps.
        final int borderColor = themeColor.getColorValue();

        try {
            // Both dialog backgrounds get a border in the raw preset color, with the width taken
            // from the dialog_border_width dimension.
            GradientDrawable drawable = (GradientDrawable) AppUtils.getDrawableCompat(context, R.drawable.dialog_light_background);
            int borderWidth = context.getResources().getDimensionPixelSize(R.dimen.dialog_border_width);
            drawable.setStroke(borderWidth, themeColor.getColorValue());
        } catch (Exception e) {

        }
        try {
            GradientDrawable drawable = (GradientDrawable) AppUtils.getDrawableCompat(context, R.drawable.dialog_dark_background);
            int borderWidth = context.getResources().getDimensionPixelSize(R.dimen.dialog_border_width);
            drawable.setStroke(borderWidth, themeColor.getColorValue());
        } catch (Exception e) {

        }

        try {
            GradientDrawable drawable = (GradientDrawable) AppUtils.getDrawableCompat(context, R.drawable.listview_divider);
            // The divider becomes a three-stop gradient: a pale variant at both ends and the
            // preset color in the middle; see setGradientColors.
            setGradientColors(drawable, themeColor.getColorValue());
        } catch (Exception e) {

        }
        try {
            GradientDrawable drawable = (GradientDrawable) AppUtils.getDrawableCompat(context, R.drawable.top_navigation_background);
            drawable.setColor(themeColor.getColorValue());
        } catch (Exception e) {

        }

        try {
            StateListDrawable stateListDrawable = (StateListDrawable)AppUtils.getDrawableCompat(context, R.drawable.navigation_view_background);
            // Child 0 of the navigation state list is lightened. Example: saturation 0.8 and value
            // 0.6 become 0.56 and 0.72.
            GradientDrawable selectedState = (GradientDrawable)getStateChild(stateListDrawable, 0);
            final float[] hsv = AppUtils.colorToHsv(themeColor.getColorValue());
            hsv[1] *= 0.7f;
            hsv[2] *= 1.2f;
            selectedState.setColor(Color.HSVToColor(hsv));
        } catch (Exception e) {

        }

        try {
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.list_item_background_light);
            // ListItemLayout applies its own light and dark tints to the two list item state
            // lists.
            ListItemLayout.applyLightTint(drawable, themeColor);
        } catch (Exception e) {

        }
        try {
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.list_item_background_dark);
            ListItemLayout.applyDarkTint(drawable, themeColor);
        } catch (Exception e) {

        }

        try {
            GradientDrawable drawable = (GradientDrawable) AppUtils.getDrawableCompat(context, R.drawable.menu_light_background);
            // The light menu fill is the pale LIGHT-mode variant from getColorForMode; its 2 dp
            // stroke keeps the preset hue with saturation times 0.9.
            drawable.setColor(getColorForMode(themeColor, ThemeMode.LIGHT));

            final float[] hsv = AppUtils.colorToHsv(themeColor.getColorValue());
            hsv[1] *= 0.9f;
            drawable.setStroke((int)AppUtils.dpToPx(2, context), Color.HSVToColor(hsv));
        } catch (Exception e) {

        }

        try {
            GradientDrawable drawable = (GradientDrawable) AppUtils.getDrawableCompat(context, R.drawable.menu_dark_background);
            // The dark menu uses the DARK-mode fill and a stronger stroke: saturation times 1.4
            // pins to 1 for any saturation from about 0.72 up, and value drops by 10%.
            drawable.setColor(getColorForMode(themeColor, ThemeMode.DARK));

            final float[] hsv = AppUtils.colorToHsv(themeColor.getColorValue());
            hsv[1] *= 1.4f;
            hsv[2] *= 0.9f;
            drawable.setStroke((int)AppUtils.dpToPx(2, context), Color.HSVToColor(hsv));
        } catch (Exception e) {

        }

        try {
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.menu_item_ad_background);
            GradientDrawable normalState = (GradientDrawable)getStateChild(drawable, 0);

            // This step follows the stored light or dark mode through getColorForCurrentTheme.
            // Child 0 (normal) gets saturation times 0.7 and child 1 (selected) times 0.9, both
            // with value times 1.2.
            int color = getColorForCurrentTheme(themeColor);
            float[] hsv = AppUtils.colorToHsv(color);
            hsv[1] *= 0.7f;
            hsv[2] *= 1.2f;
            normalState.setColor(Color.HSVToColor(hsv));
            GradientDrawable selectedState = (GradientDrawable)getStateChild(drawable, 1);
            hsv = AppUtils.colorToHsv(color);
            hsv[1] *= 0.9f;
            hsv[2] *= 1.2f;
            selectedState.setColor(Color.HSVToColor(hsv));
        } catch (Exception e) {

        }

        try {
            final Drawable drawable = AppUtils.getDrawableCompat(context, R.drawable.switch_circle_on_normal);
            int color = themeColor.getColorValue();
            // Presets in the theme palette get the fixed #5D5D5D knob instead of their own color;
            // SRC_IN keeps the knob's shape and fills it with that color.
            if (AppState.getThemePalette().contains(themeColor)) {
                color = Color.parseColor("#5D5D5D");
            }
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {

        }

        try {
            StateListDrawable stateListDrawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.switch_backbone_on_background);
            GradientDrawable selectedState = (GradientDrawable)getStateChild(stateListDrawable, 1);

            int color = themeColor.getColorValue();
            // Same palette rule as the switch knob; the track's child 1 then gets that color at
            // half saturation.
            if (AppState.getThemePalette().contains(themeColor)) {
                color = Color.parseColor("#5D5D5D");
            }
            float[] hsv = AppUtils.colorToHsv(color);
            hsv[1] *= 0.5f;
            selectedState.setColor(Color.HSVToColor(hsv));
        } catch (Exception e) {

        }

        try {
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.colored_button_background_light);
            // Child 0 (normal) is the lightened preset and child 2 (pressed) the plain preset. The
            // HSV round trip leaves the pressed color as it is, except that alpha becomes opaque.
            // A state list with fewer than three children ends this step in the catch.
            GradientDrawable normalState = (GradientDrawable)getStateChild(drawable, 0);

            final float[] hsv = AppUtils.colorToHsv(themeColor.getColorValue());
            hsv[1] *= 0.7f;
            hsv[2] *= 1.2f;
            normalState.setColor(Color.HSVToColor(hsv));
            GradientDrawable pressedState = (GradientDrawable)getStateChild(drawable, 2);
            pressedState.setColor(Color.HSVToColor(AppUtils.colorToHsv(themeColor.getColorValue())));
        } catch (Exception e) {

        }

        try {
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.edittext_light_background);
            // Only the normal state of the light edit text gets the 2 dp preset-colored border.
            GradientDrawable normalState = (GradientDrawable)getStateChild(drawable, 0);
            final int strokeWidth = (int)AppUtils.dpToPx(2, context);
            normalState.setStroke(strokeWidth, themeColor.getColorValue());
        } catch (Exception e) {

        }

        try {
            GradientDrawable drawable = (GradientDrawable) AppUtils.getDrawableCompat(context, R.drawable.title_separator_background);
            drawable.setColor(themeColor.getColorValue());
        } catch (Exception e) {

        }
        try {
            Drawable drawable = AppUtils.getDrawableCompat(context, R.drawable.seekbar_backbone);
            float[] hsv = AppUtils.colorToHsv(themeColor.getColorValue());
            hsv[1] *= 0.7f;
            // SRC_ATOP tints the seek bar track over its existing pixels; invalidateSelf asks the
            // drawable's callback to redraw it with the new filter.
            drawable.setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);
            drawable.invalidateSelf();
        } catch (Exception e) {

        }

        try {
            final StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.list_item_ad_light_background);
            // applyColorsToDrawable reads the theme from AppState itself (saved theme, else
            // current), not from the themeColor argument passed to this method.
            applyColorsToDrawable(drawable);
        } catch (Exception e) {

        }
        try {
            // The dark ad list item's normal state gets the LIGHT-mode preset color, then
            // adjustColorForMode in LIGHT mode (saturation times 1.1, value times 0.95).
            int color = getColorForMode(themeColor, ThemeMode.LIGHT);
            color = adjustColorForMode(color, ThemeMode.LIGHT);
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.list_item_ad_dark_background);
            GradientDrawable normalState = (GradientDrawable)getStateChild(drawable, 0);
            normalState.setColor(color);
        } catch (Exception e) {

        }

        // This step has no try block around it. applyBorderColor catches its own errors, but if
        // the drawable is not a StateListDrawable the cast here throws out of applyTheme.
        final StateListDrawable borderDrawable = (StateListDrawable) AppUtils.getDrawableCompat(context, th.com.sentsms.messenger.R.drawable.ad_button_background);
        applyBorderColor(borderDrawable, themeColor);

        try {
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.interstitial_background_light);
            // The interstitial background's normal state gets a 2 dp border in the preset color
            // captured at the top.
            GradientDrawable normalState = (GradientDrawable)getStateChild(drawable, 0);
            final int strokeWidth = (int)AppUtils.dpToPx(2, context);
            normalState.setStroke(strokeWidth, borderColor);
        } catch (Exception e) {

        }
        try {
            StateListDrawable drawable = (StateListDrawable) AppUtils.getDrawableCompat(context, R.drawable.interstitial_close_button_background_light);
            // For the close button, the normal fill is a pale variant (saturation times 0.3, value
            // times 1.2) with the preset border. The pressed state only gets the border and keeps
            // its own fill.
            GradientDrawable normalState = (GradientDrawable)getStateChild(drawable, 0);

            float[] hsv = AppUtils.colorToHsv(borderColor);
            hsv[1] *= 0.3f;
            hsv[2] *= 1.2f;
            normalState.setStroke((int)AppUtils.dpToPx(2, context), borderColor);
            normalState.setColor(Color.HSVToColor(hsv));
            GradientDrawable pressedState = (GradientDrawable)getStateChild(drawable, 1);
            pressedState.setStroke((int)AppUtils.dpToPx(2, context), borderColor);
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Sets both children of an ad list item state list from the current theme (saved theme, else
     * theme color). Child 1 gets a pale tint, and child 0 gets that tint after the LIGHT
     * adjustment. A drawable with fewer than two children, or with children that are not
     * GradientDrawables, makes getStateChild return null or the cast fail, and the exception
     * reaches the caller.
     */
    public static void applyColorsToDrawable(final StateListDrawable drawable) {
        int borderColor;
        ColorPreset themeColor;
        if (AppState.getSavedTheme() != null) {
            themeColor = AppState.getSavedTheme();
        }
        else {
            themeColor = AppState.getThemeColor();
        }

        float[] hsv = AppUtils.colorToHsv(themeColor.getColorValue());

        if (themeColor.equals(ColorPreset.NIGHT)) {
            borderColor = Color.parseColor("#999999");
        }
        else {
            // Example: saturation 0.8 and value 0.5 become 0.072 and 1.8, and the value is pinned
            // to 1, so the tint is nearly white. NIGHT skips this and uses #999999.
            hsv[1] *= 0.09f;
            hsv[2] *= 3.6f;
            borderColor = Color.HSVToColor(hsv);
        }

        int topGradient = adjustColorForMode(borderColor, ThemeMode.LIGHT);
        int bottomGradient = borderColor;
        GradientDrawable topGradientState = (GradientDrawable)getStateChild(drawable, 0);
        topGradientState.setColor(topGradient);
        GradientDrawable bottomGradientState = (GradientDrawable)getStateChild(drawable, 1);
        bottomGradientState.setColor(bottomGradient);
    }

    public static void loadBlacklist(final Collection<BlacklistEntry> keywords) {
        // Two fresh maps are stored in AppState before any entry is added, so a null collection
        // leaves both lists empty and entries from an earlier load never survive.
        final HashMap<String, String> keywordSet = new HashMap<>();
        final HashMap<String, String> patternSet = new HashMap<>();
        AppState.setBlacklistNumbers(keywordSet);
        AppState.setBlacklistPatterns(patternSet);

        if (keywords == null) {
            return;
        }

        for (final BlacklistEntry entry : keywords) {
            addBlacklistEntry(entry);
        }
    }

    /**
     * The normal state (child 0) gets a 2 dp preset-colored stroke and a fill at 0.4 of the
     * preset's saturation, with value times 1.5 for every preset except PLATINUM. The selected
     * state (child 1) only gets the stroke. Any other drawable type is left alone, and every
     * failure is swallowed.
     */
    public static void applyBorderColor(final Drawable borderDrawable, final ColorPreset themeColor) {
        try {
            final Context appContext = AppState.getAppContext();
            // Assume a state list drawable with normal and selected states
            if (borderDrawable instanceof StateListDrawable) {
                StateListDrawable stateListDrawable = (StateListDrawable) borderDrawable;
                float[] hsv = AppUtils.colorToHsv(themeColor.getColorValue());
                hsv[1] *= 0.4f;
                if (!themeColor.equals(ColorPreset.PLATINUM)) {
                    hsv[2] *= 1.5f;
                }
                GradientDrawable normalDrawable = (GradientDrawable) getStateChild(stateListDrawable, 0);
                normalDrawable.setStroke((int) AppUtils.dpToPx(2, appContext), themeColor.getColorValue());
                normalDrawable.setColor(Color.HSVToColor(hsv));
                GradientDrawable selectedDrawable = (GradientDrawable) getStateChild(stateListDrawable, 1);
                selectedDrawable.setStroke((int) AppUtils.dpToPx(2, appContext), themeColor.getColorValue());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fills in up to limit unloaded messages, walking back from position (inclusive) toward index
     * 0. Records already marked enabled are skipped. The rest are fetched in one query by id,
     * marked enabled and written back into the same slots. Example: position 10 and limit 4 visit
     * indices 10, 9, 8 and 7.
     */
    public static void preloadMessagesBackward(final int position, final List<Message2> messages, final int limit) {
        final int index = position - limit;
        // Clamped to -1 so the walk stops at index 0. Example: position 2 and limit 9 give -7,
        // clamped to -1, so indices 2, 1 and 0 are visited.
        final int itemIndex = index < -1 ? -1 : index;
        final List<Long> ids = new ArrayList<>();
        for (int i = position; i > itemIndex; i--) {
            // Since i only decreases, this break can only trigger on the first step: a position at
            // or past the list end loads nothing.
            if (i >= messages.size()) {
                break;
            }

            final AbstractRecord record = messages.get(i);
            // Null slots, records already loaded and records that are not Message2 are not
            // requested.
            if (record == null || record.enabled || !(record instanceof Message2)) {
                continue;
            }

            ids.add(record.getId());
        }

        final ContactSearch query = new ContactSearch();
        query.messageIds = ids;
        query.attachmentQuery = new ContactFilter();

        // Only these message columns are loaded. Unlike preloadMessages, the list includes
        // simSerialNumber instead of read and has no conversation columns.
        final Collection<String> names = new ArrayList<>();
        names.add(MessageProperties.messageId.columnName);
        names.add(MessageProperties.conversationId.columnName);
        names.add(MessageProperties.folderId.columnName);
        names.add(MessageProperties.phoneNumberWithoutFormattingCharacters.columnName);
        names.add(MessageProperties.text.columnName);
        names.add(MessageProperties.serviceType.columnName);
        names.add(MessageProperties.type.columnName);
        names.add(MessageProperties.status.columnName);
        names.add(MessageProperties.simSerialNumber.columnName);
        names.add(MessageProperties.date.columnName);
        query.names = names;

        Collection<Message2> result = new ArrayList<>();
        // An empty id list skips the query, so result stays empty and no slot is replaced.
        if (!ids.isEmpty()) {
            result = MessageDao2.getInstance().queryMessages(query);
        }

        for (final Message2 message2 : result) {
            // Marking fetched records enabled keeps a later preload pass from requesting them
            // again.
            message2.enabled = true;
        }

        for (int i = position; i > itemIndex; i--) {
            if (i >= messages.size()) {
                break;
            }
            final AbstractRecord record = messages.get(i);
            if (record == null || !(record instanceof Message2)) {
                continue;
            }
            // Each visited slot scans the whole result for a matching messageId; a slot with no
            // match keeps its unloaded record.
            for (final Message2 message1 : result) {
                if (message1.messageId.equals(record.getId())) {
                    messages.set(i, message1);
                    break;
                }
            }
        }
    }

    /**
     * The number is removed from both maps, because addBlacklistEntry could have put it in either
     * one depending on whether it contains ".*".
     */
    public static void removeBlacklistEntry(final BlacklistEntry entry) {
        AppState.getBlacklistNumbers().remove(entry.phoneNumberWithoutFormattingCharacters);
        AppState.getBlacklistPatterns().remove(entry.phoneNumberWithoutFormattingCharacters);
    }

    /**
     * A number containing ".*" is kept as a pattern and any other number as an exact entry. Both
     * maps are keyed by the normalized number with the entry name as value, so a duplicate number
     * replaces the earlier name.
     */
    public static void addBlacklistEntry(final BlacklistEntry entry) {
        if (entry.phoneNumberWithoutFormattingCharacters.contains(".*")) {
            AppState.getBlacklistPatterns().put(entry.phoneNumberWithoutFormattingCharacters, entry.name);
        } else {
            AppState.getBlacklistNumbers().put(entry.phoneNumberWithoutFormattingCharacters, entry.name);
        }
    }

    /**
     * Decides whether to show the rating prompt from counters and timestamps kept in default
     * SharedPreferences. It needs a network connection, and either a store being available or an
     * active trial. It also needs at least 5 opens and at most 9 earlier ratings. Each stored
     * screen time then blocks the prompt for a while, and a stored time later than now returns
     * true at once.
     */
    public static boolean shouldShowRateDialog() {
        if (!AppUtils.isOnline()) {
            return false;
        }
        final boolean storeAvailable = AppUtils.isMarketAvailable() || AppUtils.isInstalledFromAmazon();
        if (!AppState.getTrialActive() && !storeAvailable) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
        final long numberOfTimesOpened = pref.getLong("notao", 0);

        // Example: a stored open count of 4 returns false; a count of 5 goes on to the later
        // checks.
        if (numberOfTimesOpened < 5) {
            return false;
        }
        final long numberOfTimesRated = pref.getLong("notrds", 0);
        // A stored count of 10 or more stops the prompt for good.
        if (numberOfTimesRated > 9) {
            return false;
        }
        // -1 means no time is stored, and this check is skipped.
        long lastRateYesScreenTime = pref.getLong("raybcd", -1);
        if (lastRateYesScreenTime != -1) {
            if (System.currentTimeMillis() < lastRateYesScreenTime) {
                return true;
            }
            // Shown less than 8553600000 ms ago: not yet.
            if ((System.currentTimeMillis() - lastRateYesScreenTime) < 8553600000L) {
                return false;
            }
        }

        final long lastRateNoScreenTime = pref.getLong("ranbcd", -1);
        if (lastRateNoScreenTime != -1) {
            if (System.currentTimeMillis() < lastRateNoScreenTime) {
                return true;
            }
            final boolean rateStatus = pref.getBoolean("raybc", false);
            // The stored boolean selects the fixed 8553600000 ms delay when true, or
            // TimingConfig.cacheExpiryMillis when false or absent.
            final long delay = rateStatus ? 8553600000L : TimingConfig.cacheExpiryMillis;
            if ((System.currentTimeMillis() - lastRateNoScreenTime) < delay) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads one boolean from default preferences, false when absent. When it is true,
     * isReviewPromptDue and shouldShowAds both return false.
     */
    public static boolean isEftEnabled() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
        boolean eft = pref.getBoolean("eft", false);
        return eft;
    }

    /**
     * Due only when the isEftEnabled flag is off and at least TimingConfig.pollIntervalMillis has
     * passed since AppState.getLastUpdateTime(), the first-run time set by initApp. After that, a
     * stored prompt time in the future returns true, and otherwise
     * TimingConfig.sessionTimeoutMillis must have passed since it.
     */
    public static boolean isReviewPromptDue() {
        if (isEftEnabled()) {
            return false;
        }
        if ((System.currentTimeMillis() - AppState.getLastUpdateTime()) < TimingConfig.pollIntervalMillis) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
        // With nothing stored, -1 makes the gap computed below larger than any realistic timeout,
        // so the prompt is due.
        long reviewPromptDate = pref.getLong("ltiaws", -1);
        if (System.currentTimeMillis() < reviewPromptDate) {
            return true;
        }

        return (System.currentTimeMillis() - reviewPromptDate) >= TimingConfig.sessionTimeoutMillis;
    }

    public static void preloadMessages(final int position, final List<AbstractRecord> messages) {
        // Default window of 9 slots starting at position.
        preloadMessages(position, messages, 9);
    }

    /**
     * Forward version for conversations: it visits [position, position + limit), clipped to the
     * list size. Inactive entries are fetched by conversationId with only the id, phone number,
     * contact name and photo columns, then marked active and put back in their slots. Example: 20
     * items, position 15 and limit 9 clip to indices 15 to 19.
     */
    public static void preloadConversations(final int position, final List<Conversation> conversations, final int limit) {
        final int textViewEnd = position + limit;
        int i, endIndex = textViewEnd > conversations.size() ? conversations.size() : textViewEnd;
        final List<Long> tempList = new ArrayList<>();
        for (i = position; i < endIndex; i++) {
            if (i >= conversations.size()) {
                break;
            }
            final Conversation entry = conversations.get(i);
            // Null slots, such as those the insertAds helpers add, and entries already active are
            // not requested.
            if (entry != null && !entry.active) {
                tempList.add(entry.conversationId);
            }
        }
        final ContactQuery query = new ContactQuery();
        query.conversationIds = tempList;
        query.names = new ArrayList<>();
        query.names.add(Properties2.conversationId.columnName);
        query.names.add(Properties2.phoneNumber.columnName);
        query.names.add(Properties2.contactName.columnName);
        query.names.add(Properties2.contactPhoto.columnName);

        Collection<Conversation> result = new ArrayList<>();
        if (!tempList.isEmpty()) {
            // An empty id list skips the query, so the list is unchanged.
            result = MessageDao.getInstance().queryEntities(query);
        }

        for (final Conversation entry : result) {
            entry.active = true;
        }

        for (i = position; i < endIndex; i++) {
            if (i >= conversations.size()) {
                break;
            }
            final Conversation entry = conversations.get(i);
            if (entry == null) {
                continue;
            }
            for (final Conversation record : result) {
                // A fetched record replaces the slot whose getId() equals its conversationId;
                // every slot scans the full result.
                if (record.conversationId.equals(entry.getId())) {
                    conversations.set(i, record);
                    break;
                }
            }
        }
    }

    /**
     * The NavItem is only a carrier here: title holds the ad type value, detail the network value,
     * and iconRes the impression count 1, which postAdTracking sends as numberOfImpressions.
     */
    public static void recordAdImpression(final AdType adType, final AdNetwork adNetwork) {
        final NavItem entry = new NavItem();
        entry.title = adType.value();
        entry.detail = adNetwork.value();
        entry.iconRes = 1;
        postAdTracking(entry);
    }

    /**
     * Posts one ad-tracking JSON record on the shared executor. If no referrer is stored and no
     * earlier attempt is marked done, the method starts the install referrer client and returns.
     * The client's callback stores the outcome and calls postAdTracking again, so the record goes
     * out on that second pass. Errors in the post are logged only during a trial.
     */
    public static void postAdTracking(final NavItem navItem) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn;
                OutputStream os;
                BufferedWriter writer;
                final JSONObject json = new JSONObject();

                try {
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppState.getAppContext());
                    final String referrer = pref.getString("rfrr", null);
                    final boolean referrerCaptured = pref.getBoolean("rfrrrsb", false);

                    // Fetch the install referrer first, then post again
                    if (referrer == null && !referrerCaptured) {
                        final com.android.installreferrer.api.InstallReferrerClient client = com.android.installreferrer.api.InstallReferrerClient.newBuilder(AppState.getAppContext()).build();
                        client.startConnection(new com.android.installreferrer.api.InstallReferrerStateListener() {
                            @Override
                            public void onInstallReferrerSetupFinished(int responseCode) {
                                // Codes 0, 1 and 2 each mark the attempt done and post again, and
                                // the stored flag keeps the next pass from reconnecting. Any other
                                // code marks nothing and drops this record; a later call tries the
                                // referrer again.
                                switch (responseCode) {
                                    case 0:
                                        try {
                                            final String referrerUrl = client.getInstallReferrer().getInstallReferrer();
                                            // The done flag is committed even when the URL is
                                            // blank, so a blank referrer is not requested again.
                                            pref.edit().putBoolean("rfrrrsb", true).commit();
                                            if (referrerUrl != null && !referrerUrl.trim().isEmpty()) {
                                                pref.edit().putString("rfrr", referrerUrl).commit();
                                            }
                                            // If reading the referrer throws, the catch logs it,
                                            // the flag may stay unset and this record is not
                                            // re-posted.
                                            postAdTracking(navItem);
                                        } catch (Exception e) {
                                            log.error("", e);
                                        }
                                        break;
                                    case 1:
                                        pref.edit().putBoolean("rfrrrsb", true).commit();
                                        postAdTracking(navItem);
                                        break;
                                    case 2:
                                        pref.edit().putBoolean("rfrrrsb", true).commit();
                                        postAdTracking(navItem);
                                        break;
                                    default:
                                        break;
                                }
                                // The connection is ended after every response code, including
                                // ones that do nothing.
                                client.endConnection();
                            }
                            @Override
                            public void onInstallReferrerServiceDisconnected() {

                            }
                        });
                        return;
                    }

                    final String country = AppUtils.getCountryName();
                    // The first-run time stored by initApp is formatted as yyyyMMdd in the device
                    // zone and parsed into one eight-digit number. With nothing stored, -1 ms is
                    // formatted instead of failing.
                    final Date offerDate = new Date(pref.getLong("inti", -1));
                    final SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd");
                    final Long offerDateAsInt = Long.valueOf(dateformatYYYYMMDD.format(offerDate));
                    final String packageName = AppState.getAppContext().getPackageName();

                    json.put("adType", navItem.title);
                    // adNetwork and referrer are only added when present, so the server sees those
                    // keys missing rather than null.
                    if (navItem.detail != null) {
                        json.put("adNetwork", navItem.detail);
                    }
                    if (referrer != null) {
                        json.put("referrer", referrer);
                    }
                    json.put("country", country);
                    json.put("installDateAsNumber", offerDateAsInt);
                    json.put("packageName", packageName);
                    json.put("numberOfImpressions", navItem.iconRes);

                    // Plain HTTP POST to /ad-tracking on ServerConfig.serverHost, with an 18000 ms
                    // connect timeout and a 9999 ms read timeout. The JSON body is written as
                    // UTF-8.
                    final URL url = new URL(String.format(Locale.ENGLISH, "http://%s/ad-tracking", ServerConfig.serverHost));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(9999);
                    conn.setConnectTimeout(18000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");

                    os = conn.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(json.toString());

                    writer.flush();
                    writer.close();
                    os.close();

                    // Reading the response code waits for the server's reply; the code itself is
                    // not checked.
                    conn.getResponseCode();

                } catch (Exception e) {
                    if (AppState.getTrialActive()) {
                        log.error("", e);
                    }
                }
            }
        });
    }

    /**
     * Below KitKat there is no default SMS app to query, so the answer is false.
     */
    public static boolean isDefaultSmsApp() {
        if (MessengerUtils.isKitKatOrNewer()) {
            return isCurrentAppDefaultSms();
        }
        return false;
    }

    /**
     * Copies every message from the system provider, read through MessageLoader, into the app
     * database. Each SystemMessage first becomes a Message2 with its own new Conversation.
     * Messages are then matched to existing conversations by normalized number. Unmatched
     * conversations are deduplicated, saved and shared by all messages with that number. Last,
     * each message takes its conversation's id, contact name and normalized number, and all
     * messages are saved in one call.
     */
    public static void importSystemMessages() {
        final Random random = new Random();
        List<SubscriptionInfo> subscriptions = new ArrayList<>();
        // SIM details are read only on API 22+ with READ_PHONE_STATE; otherwise the list stays
        // empty and no simSerialNumber is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && androidx.core.content.ContextCompat.checkSelfPermission(AppState.getAppContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            subscriptions = ((SubscriptionManager) AppState.getAppContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).getActiveSubscriptionInfoList();
        }

        // An empty MessageQuery is passed, so whatever MessageLoader returns for it is imported;
        // nothing is filtered here.
        final Collection<SystemMessage> systemMessages = MessageLoader.loadMessages(new MessageQuery());
        final Set<String> phoneNumbers = new HashSet<>();
        final List<Message2> messages = new ArrayList<>();
        for (final SystemMessage systemMessage : systemMessages) {
            int order = 0;
            final Message2 message = new Message2();
            message.thread = new Conversation();
            final Conversation conversation = message.thread;
            conversation.phoneNumber = systemMessage.address;
            conversation.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(conversation.phoneNumber);
            final String phoneNumber = message.thread.phoneNumber;
            // A missing or blank address becomes "-1" in both number fields, so every message has
            // a non-null key for grouping and the TreeSet below.
            if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                message.thread.phoneNumber = "-1";
                message.thread.phoneNumberWithoutFormattingCharacters = "-1";
            }
            message.phoneNumber = message.thread.phoneNumberWithoutFormattingCharacters;
            phoneNumbers.add(message.phoneNumber);
            message.text = systemMessage.body;
            // A null body is stored as empty text, so later code can treat text as non-null.
            if (message.text == null) {
                message.text = "";
            }

            final SystemMessageBox box = systemMessage.box;
            // Null, SENT, OUTBOX and FAILED boxes go to the SENT folder. INBOX and DRAFT map to
            // their folders. Any other box leaves type unset.
            if (box != null && !box.equals(SystemMessageBox.SENT) && !box.equals(SystemMessageBox.OUTBOX)
                    && !box.equals(SystemMessageBox.FAILED)) {
                if (box.equals(SystemMessageBox.INBOX)) {
                    message.type = FolderType.INBOX.value();
                } else if (box.equals(SystemMessageBox.DRAFT)) {
                    message.type = FolderType.DRAFT.value();
                }
            } else {
                message.type = FolderType.SENT.value();
            }

            final SystemMessageStatus status = systemMessage.status;
            // Null, NONE, SENT and SENT2 count as success; PENDING and FAILED keep their meaning;
            // any other status leaves status unset.
            if (status != null && !status.equals(SystemMessageStatus.NONE) && !status.equals(SystemMessageStatus.SENT)
                    && !status.equals(SystemMessageStatus.SENT2)) {
                if (status.equals(SystemMessageStatus.PENDING)) {
                    message.status = DeliveryState.PENDING.getLabel();
                } else if (status.equals(SystemMessageStatus.FAILED)) {
                    message.status = DeliveryState.FAILED.getLabel();
                }
            } else {
                message.status = DeliveryState.SUCCESS.getLabel();
            }

            if (systemMessage instanceof SystemSms) {
                message.serviceType = MessageType.SMS.value();
            } else if (systemMessage instanceof SystemMms) {
                message.serviceType = MessageType.MMS.value();
                final SystemMms systemMms = (SystemMms) systemMessage;
                final List<SystemMmsPart> parts = systemMms.parts;
                if (parts != null && !parts.isEmpty()) {
                    message.attachments = new ArrayList<>();
                    for (final SystemMmsPart part : systemMms.parts) {
                        final Attachment attachment = new Attachment();
                        final String fileName = part.fileName;
                        // Parts with no name get file_<random long>.<extension from MimeTypeMap>.
                        // Example: image/png gives a name such as file_123.png. A type MimeTypeMap
                        // does not know adds the text "null" as the extension.
                        if (fileName != null && !fileName.trim().isEmpty()) {
                            attachment.fileName = part.fileName;
                        } else {
                            final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(part.mimeType);
                            attachment.fileName = "file_" + random.nextLong() + "." + extension;
                        }
                        attachment.fileBytes = part.data;
                        // order counts attachments within one message, starting at 0 for each
                        // message.
                        attachment.orderOfAttachment = order;
                        message.attachments.add(attachment);
                        order++;
                    }
                }
            }

            message.read = systemMessage.read;
            message.date = systemMessage.date;
            // The message's subscription id is matched against active SIMs and the matching ICC id
            // stored; no match leaves simSerialNumber unset.
            if (systemMessage.subscriptionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    && subscriptions != null) {
                for (final SubscriptionInfo info : subscriptions) {
                    if (info.getSubscriptionId() == systemMessage.subscriptionId.intValue()) {
                        message.simSerialNumber = info.getIccId();
                        break;
                    }
                }
            }
            messages.add(message);
        }

        final ContactQuery query = new ContactQuery();
        // One query loads existing conversations for every number seen, with only the id, contact
        // name and normalized number columns.
        query.numbers = phoneNumbers;
        query.names = new ArrayList<>();
        query.names.add(Properties2.conversationId.columnName);
        query.names.add(Properties2.contactName.columnName);
        query.names.add(Properties2.phoneNumberWithoutFormattingCharacters.columnName);
        final Collection<Conversation> existingConversations = MessageDao.getInstance().queryEntities(query);

        // Ordered by normalized number, so messages with the same number, however written, share
        // one new conversation. It is never null here because blank ones were set to "-1".
        final TreeSet<Conversation> newConversations = new TreeSet<>(new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                return lhs.phoneNumberWithoutFormattingCharacters.compareTo(rhs.phoneNumberWithoutFormattingCharacters);
            }
        });
        for (final Message2 message : messages) {
            boolean found = false;
            // Each message scans the existing conversations linearly, and a match reuses that
            // conversation object.
            for (final Conversation conversation : existingConversations) {
                if (conversation.phoneNumberWithoutFormattingCharacters.equals(message.phoneNumber)) {
                    message.thread = conversation;
                    found = true;
                    break;
                }
            }
            if (!found) {
                newConversations.add(message.thread);
            }
        }
        // The loop after the next one reads conversationId from these objects, so it relies on
        // saveAll filling it in.
        MessageDao.getInstance().saveAll(newConversations);

        for (final Conversation conversation : newConversations) {
            // The TreeSet kept only the first Conversation per number, so messages whose own
            // Conversation was dropped are re-pointed here to the one that was saved.
            for (final Message2 message : messages) {
                if (message.phoneNumber.equals(conversation.phoneNumberWithoutFormattingCharacters)) {
                    message.thread = conversation;
                }
            }
        }
        for (final Message2 message : messages) {
            // message.thread is always set at this point: either an existing conversation or a
            // saved new one.
            message.conversationId = message.thread.conversationId;
            final Conversation conversation = message.thread;
            message.contactName = conversation.contactName;
            message.phoneNumber = conversation.phoneNumberWithoutFormattingCharacters;
        }
        MessageDao2.getInstance().saveAll(messages);
    }

    /**
     * One-time startup. It returns at once when AppState.getPremiumUnlocked() is already true,
     * which this method sets at its end. It then stores the application context, configures
     * androlog to post WARN-and-above reports to the server host, and opens the database. It also
     * loads the settings row into AppState, sets the theme color and mode, fixes the first-run
     * time, reloads the blacklist and starts background sync.
     */
    public static void initApp(final Context context) {
        if (AppState.getPremiumUnlocked()) {
            return;
        }

        AppState.setAppContext(context.getApplicationContext());

        if (AppUtils.is24HourFormat()) {
            final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        }
        else {
            final SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        }

        // Logging is initialized before it is configured. An ArrayIndexOutOfBoundsException from
        // configure is logged and startup goes on.
        de.akquinet.android.androlog.Log.init(context);

        // Configure error reporting
        final Properties properties = new Properties();
        properties.put("androlog.active", "true");
        properties.put("androlog.default.level", "WARN");
        properties.put("androlog.report.active", "true");
        if (AppState.getTrialActive()) {
            properties.put("androlog.report.reporters", de.akquinet.android.androlog.reporter.PostReporter.class.getName());
        }
        else {
            properties.put("androlog.report.reporters", de.akquinet.android.androlog.reporter.PostReporter.class.getName());
        }
        properties.put("androlog.reporter.post.url", String.format(Locale.ENGLISH, "http://%s/crash-report", ServerConfig.serverHost));
        properties.put("androlog.report.default.level", "WARN");
        properties.put("androlog.report.trigger.level", "ERROR");
        try {
            de.akquinet.android.androlog.Log.configure(properties);
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error("", e);
        }

        // Initialize database helper
        EntityCache.openDatabase(context);

        // Assumes the settings store returns at least one row; with none, next() throws
        // NoSuchElementException and startup stops here.
        final MmsMessage cachedSetting = (MmsMessage) SettingsStore.getInstance().queryEntities((RawContactRef) null).iterator().next();
        AppState.setConfigStore(cachedSetting);

        final ColorPreset themeColor = AppUtils.findByValue(ColorPreset.values(), cachedSetting.colorScheme);
        // findByValue gives null for an unknown stored scheme, and SKY_BLUE is used then.
        if (themeColor != null) {
            AppState.setThemeColor(themeColor);
        }
        else {
            AppState.setThemeColor(ColorPreset.SKY_BLUE);
        }
        final ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), cachedSetting.themeMode);
        // The mode is stored even when findByValue gives null; the color helpers then treat null
        // as neither LIGHT nor DARK.
        AppState.setThemeMode(themeMode);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long initializationTime = pref.getLong("inti", -1);
        // The first-run time is written only once, on the first launch.
        if (initializationTime == -1) {
            initializationTime = System.currentTimeMillis();
            pref.edit().putLong("inti", initializationTime).commit();
        }
        // A stored time in the future is moved to TimingConfig.retryDelayMillis before now. The
        // gap then equals that delay, so shouldShowAds, which needs a strictly larger gap, turns
        // true right after.
        if (initializationTime > System.currentTimeMillis()) {
            initializationTime = System.currentTimeMillis() - TimingConfig.retryDelayMillis;
            pref.edit().putLong("inti", initializationTime).commit();
        }
        AppState.setLastUpdateTime(initializationTime);


        reloadBlacklist();

        // Contact sync, pending MMS downloads and pending MMS sends run in that order on one pool
        // thread. Each step has its own try block, so a failure in one does not skip the next.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    syncContacts();
                } catch (Exception e) {
                    log.error("", e);
                }
                try {
                    WapPushReceiver.downloadPendingMessages();
                } catch (Exception e) {
                    log.error("", e);
                }
                try {
                    sendPendingMms();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });

        if (LoadingFlag.isEnabled() && (!AppState.getTrialActive() || AppUtils.isOffline())) {
            final int sdkInt = Build.VERSION.SDK_INT;
        }

        // A font is applied only when the stored name equals one of FontUtils' known names;
        // Typeface.create builds it from that family name.
        if (cachedSetting.fontName != null) {
            final Collection<String> fontNames = FontUtils.getFontNames().values();
            for (final String value : fontNames) {
                if (value != null) {
                    if (cachedSetting.fontName.equals(value)) {
                        AppState.setFontTypeface(Typeface.create(value, Typeface.NORMAL));
                        break;
                    }
                }
            }
        }

        // Set last, so a second call returns early. If an earlier step throws, the flag stays
        // false and the next call runs the whole setup again.
        AppState.setPremiumUnlocked(true);
    }

    /**
     * Sends an MMS PDU over HTTP straight to an MMSC. Saved APNs are tried first, highest priority
     * first. On success the message is marked SUCCESS and that APN is raised to the top priority.
     * If none works, the carrier settings from ApnResolver are tried in order: the first that
     * works is saved as a new top-priority APN, and a failure on the last one marks the message
     * FAILED. The return value tells whether a send went through.
     */
    public static boolean sendMmsDirect(final byte[] pduData, final Message2 message2) {
        final Context activity = AppState.getAppContext();
        final SelectionState query = new SelectionState();
        query.highestPriorityFirst = true;
        final Collection<Apn> apnList = ApnCache.getInstance().queryEntities(query);
        boolean success = false;

        // Try the APNs that worked before
        for (final Apn apn : apnList) {
            ThreadInfo threadInfo;
            try {
                threadInfo = new ThreadInfo(apn.name, apn.mmsc, apn.mmsProxy, apn.mmsPort, apn.mcc, apn.mnc);
                // The HTTP post throws on failure, so reaching the next line means this APN
                // worked.
                MmsHttp.httpConnection(activity, -1, threadInfo.mmsc, pduData, MmsHttp.HTTP_POST_METHOD, threadInfo.mmsProxy, threadInfo.mmsPort);
                message2.status = DeliveryState.SUCCESS.getLabel();
                MessageDao2.getInstance().updateStatus(message2);
                success = true;

                // The successful APN is moved to the highest priority unless it already equals
                // getMaxPriority. Example: max 4 and priority 2 gives priority 5. An APN already at 4
                // keeps 4.
                final int size = ApnCache.getInstance().getMaxPriority();
                if (apn.priority != size) {
                    apn.priority = size + 1;
                    ApnCache.getInstance().updateAsync(apn);
                }
                // A saved APN that works returns at once, and the carrier fallback below is
                // skipped.
                return true;
            } catch (Exception e) {
                // IOExceptions are what a non-working APN produces and are not logged; any other
                // exception is.
                if (!(e instanceof IOException)) {
                    log.error("", e);
                }
            }
        }

        // Fall back to the known APN settings
        if (!success) {
            Collection<ThreadInfo> threadInfos = ApnResolver.getMmsCarriers();
            // i tracks the current position so that a failure on the last carrier can be told
            // apart from earlier ones.
            int i = -1;
            for (final ThreadInfo threadInfo : threadInfos) {
                i++;
                try {
                    MmsHttp.httpConnection(activity, -1, threadInfo.mmsc, pduData, MmsHttp.HTTP_POST_METHOD, threadInfo.mmsProxy, threadInfo.mmsPort);
                    message2.status = DeliveryState.SUCCESS.getLabel();
                    MessageDao2.getInstance().updateStatus(message2);

                    final int size = ApnCache.getInstance().getMaxPriority();
                    final Apn apn = new Apn();
                    apn.name = threadInfo.name;
                    apn.mmsc = threadInfo.mmsc;
                    apn.mmsProxy = threadInfo.mmsProxy;
                    apn.mmsPort = threadInfo.mmsPort;
                    apn.mcc = threadInfo.mcc;
                    apn.mnc = threadInfo.mnc;
                    // The new APN is saved above every existing priority, so the next send tries
                    // it first.
                    apn.priority = size + 1;
                    ApnCache.getInstance().saveAsync(apn);

                    success = true;
                    break;
                } catch (Exception e) {
                    // Only the last carrier's failure marks the message FAILED. An empty carrier
                    // list leaves the status as it was and returns false.
                    if (i == threadInfos.size() - 1) {
                        message2.status = DeliveryState.FAILED.getLabel();
                        MessageDao2.getInstance().updateStatus(message2);
                        log.error("", e);
                        break;
                    }
                }
            }
        }
        return success;
    }

    public static void reloadBlacklist() {
        // A null filter loads every blocked entry; loadBlacklist then rebuilds both AppState maps
        // from them.
        final Collection<BlacklistEntry> selections = BlockedNumberDao.getInstance().queryEntities((ContactInfo) null);
        loadBlacklist(selections);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isCurrentAppDefaultSms() {
        final String currentAppPackage = AppState.getAppContext().getPackageName();
        final String defaultPackage = Telephony.Sms.getDefaultSmsPackage(AppState.getAppContext());
        // A null default package counts as not being the default app.
        if (defaultPackage != null) {
            final boolean isDefaultApp = defaultPackage.equals(currentAppPackage);
            return isDefaultApp;
        }
        return false;
    }

    /**
     * Ads are allowed once strictly more than TimingConfig.retryDelayMillis has passed since the
     * first-run time set by initApp, unless the isEftEnabled flag is on.
     */
    public static boolean shouldShowAds() {
        if (MessengerUtils.isEftEnabled()) {
            return false;
        }

        return (System.currentTimeMillis() - AppState.getLastUpdateTime()) > TimingConfig.retryDelayMillis;
    }

    /**
     * Copies names, photos and version numbers from device contacts into conversations, and needs
     * READ_CONTACTS. A first lookup without details picks the contacts that have no conversation
     * for their number, or whose version is newer than the stored contactVersion. A second lookup
     * fetches details only for those. Matching conversations are updated in place; contacts
     * without one get a new conversation saved asynchronously.
     */
    public static void syncContacts() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(AppState.getAppContext(), "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final ContactQuery query = new ContactQuery();
        query.names = new ArrayList<>();
        query.names.add(Properties2.conversationId.columnName);
        query.names.add(Properties2.phoneNumberWithoutFormattingCharacters.columnName);
        query.names.add(Properties2.contactVersion.columnName);
        // Only the id, normalized number and stored contact version are needed for the comparison
        // pass.
        Collection<Conversation> messageRecords = MessageDao.getInstance().queryEntities(query);

        final Filter filter = new Filter();
        filter.withDetails = false;
        final Collection<Long> contactIds = new ArrayList<>();
        final Collection<Long> groupIds = new ArrayList<>();
        final Collection<Item> entities = ContactLookup.queryContacts(filter);
        // Keeps one contact per normalizedNumber value; the TreeSet drops later ones that compare
        // equal. It is matched against the normalized number of each conversation below.
        final Set<Item> entities2 = new TreeSet<>(new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return lhs.normalizedNumber.compareTo(rhs.normalizedNumber);
            }
        });

        entities2.addAll(entities);
        // Collect contacts that are new or changed since the last sync
        for (final Item entry : entities2) {
            boolean found = false;
            for (final Conversation messageRecord : messageRecords) {
                if (messageRecord.phoneNumberWithoutFormattingCharacters.equals(entry.normalizedNumber)) {
                    found = true;

                    if (AppState.getTrialActive()) {
                        final Integer contactVersion = entry.version;
                    }
                    // continue resumes the inner loop, so a later conversation with the same
                    // number can still be queued. found is already true, so no new conversation is
                    // made. A null stored version always updates. Example: stored 3 and contact 3
                    // skip, contact 4 updates.
                    if (messageRecord.contactVersion != null && entry.version <= messageRecord.contactVersion) {
                        continue;
                    }
                    contactIds.add(entry.contactId);
                    groupIds.add(messageRecord.conversationId);
                    break;
                }
            }
            // A contact with no conversation is queued by contact id only; groupIds gets nothing
            // for it, and a new conversation is created below.
            if (!found) {
                contactIds.add(entry.contactId);
            }
        }

        // Nothing new or changed ends the sync before either detailed query.
        if (contactIds.isEmpty()) {
            return;
        }

        final ContactQuery query1 = new ContactQuery();
        query1.conversationIds = groupIds;
        // Full rows of only the conversations queued for update are loaded, so updateAllColumns
        // below writes complete records.
        final Collection<Conversation> groupedMessages = MessageDao.getInstance().queryEntities(query1);

        final Filter filter1 = new Filter();
        // Details are fetched only for the contact ids queued above.
        filter1.includeIds = new ArrayList<>(contactIds);
        filter1.withDetails = true;
        final Collection<Item> entities1 = ContactLookup.queryContacts(filter1);
        final Collection<Item> duplicates = new ArrayList<>();
        // Keeps the first item for each normalizedNumber and collects every later item with the
        // same number for removal. This compares every pair.
        for (final Item entry : entities1) {
            boolean exists = false;
            for (final Item entry2 : entities1) {
                if (entry.normalizedNumber.equals(entry2.normalizedNumber)) {
                    if (exists) {
                        duplicates.add(entry2);
                    } else {
                        exists = true;
                    }
                }
            }
        }
        // Example: items A, B and C with one number. Each outer pass meets A first and collects B
        // and C, so after removeAll only A is left.
        entities1.removeAll(duplicates);

        // phoneNumber is the number used here. It is normalized for matching and stored raw on a new
        // conversation.
        for (final Item entry : entities1) {
            final String phoneNumberCandidate = entry.phoneNumber;
            final String normalizedPhoneNumberCandidate = AppUtils.normalizePhoneNumber(phoneNumberCandidate);
            boolean exists = false;

            for (final Conversation group : groupedMessages) {
                // The detailed item's phoneNumber, normalized here, is matched; normalizedNumber
                // drove the first pass.
                if (group.phoneNumberWithoutFormattingCharacters.equals(normalizedPhoneNumberCandidate)) {
                    exists = true;
                    group.contactName = entry.title;
                    group.contactPhoto = entry.photo;
                    group.contactVersion = entry.version;
                    MessageDao.getInstance().updateAllColumns(group);
                    break;
                }
            }
            if (!exists) {
                final Conversation group = new Conversation();
                // A new conversation stores the raw phoneNumber only; this method does not set
                // phoneNumberWithoutFormattingCharacters.
                group.phoneNumber = phoneNumberCandidate;
                group.contactName = entry.title;
                group.contactPhoto = entry.photo;
                group.contactVersion = entry.version;
                MessageDao.getInstance().saveAsync(group);
            }
        }
    }

    /**
     * Forward version for messages: it visits [position, position + limit), clipped to the list
     * size. It requests the message columns, including read, plus conversation columns through a
     * nested ContactQuery. Results are marked enabled and put into their slots. Example: 5 items,
     * position 3 and limit 9 visit indices 3 and 4.
     */
    public static void preloadMessages(final int position, final List<AbstractRecord> messages, final int limit) {
        final int textViewEnd = position + limit;
        int i, endIndex = textViewEnd > messages.size() ? messages.size() : textViewEnd;
        final List<Long> tempList = new ArrayList<>();
        for (i = position; i < endIndex; i++) {
            if (i >= messages.size()) {
                break;
            }
            final AbstractRecord entry = messages.get(i);
            // Null slots, records already loaded and non-Message2 records are not requested.
            if (entry == null || entry.enabled || !(entry instanceof Message2)) {
                continue;
            }
            tempList.add(entry.getId());
        }
        final ContactSearch query = new ContactSearch();
        query.messageIds = tempList;
        query.conversationQuery = new ContactQuery();

        final Collection<String> names = new ArrayList<>();
        final Collection<String> names2 = new ArrayList<>();
        names.add(MessageProperties.messageId.columnName);
        names.add(MessageProperties.conversationId.columnName);
        names.add(MessageProperties.folderId.columnName);
        names.add(MessageProperties.phoneNumberWithoutFormattingCharacters.columnName);
        names.add(MessageProperties.text.columnName);
        names.add(MessageProperties.serviceType.columnName);
        names.add(MessageProperties.type.columnName);
        names.add(MessageProperties.status.columnName);
        names.add(MessageProperties.read.columnName);
        names.add(MessageProperties.date.columnName);
        names2.add(Properties2.conversationId.columnName);
        names2.add(Properties2.phoneNumber.columnName);
        names2.add(Properties2.contactName.columnName);
        names2.add(Properties2.contactPhoto.columnName);
        names2.add(Properties2.color.columnName);
        names2.add(Properties2.priority.columnName);
        names2.add(Properties2.locked.columnName);
        names2.add(Properties2.doNotShowNotifications.columnName);

        query.names = names;
        // The conversation columns travel in the nested conversationQuery's names list.
        query.conversationQuery.names = names2;

        Collection<Message2> result = new ArrayList<>();
        // An empty id list skips the query, and no slot is replaced.
        if (!tempList.isEmpty()) {
            result = MessageDao2.getInstance().queryMessages(query);
        }

        for (final Message2 entry : result) {
            // Marking results enabled keeps later passes from fetching them again.
            entry.enabled = true;
        }

        for (i = position; i < endIndex; i++) {
            if (i >= messages.size()) {
                break;
            }
            final AbstractRecord entry = messages.get(i);
            if (entry == null || !(entry instanceof Message2)) {
                continue;
            }
            for (final Message2 record : result) {
                // A slot is replaced by the fetched record whose messageId equals its getId();
                // slots with no match keep their unloaded record.
                if (record.messageId.equals(entry.getId())) {
                    messages.set(i, record);
                    break;
                }
            }
        }
    }

    /**
     * Inserts null items as ad slots, but only when online and shouldShowAds allows. Positions are
     * counted from the end of the list. Example: 20 items pick i = 18, 10 and 1 (index 1, 9 and 18
     * from the end), and a null goes right after each of those items.
     */
    public static <T> void insertAdPlaceholders(final List<T> adapterItems) {
        if (!AppUtils.isOnline()) {
            return;
        }
        if (!shouldShowAds()) {
            return;
        }

        final List<Integer> adPositions = new ArrayList<>();
        // Lists with fewer than 4 items get a single slot at the front.
        if (adapterItems.size() < 4) {
            adapterItems.add(0, null);
        }
        else {
            for (int i = adapterItems.size() - 1; i > -1; i--) {
                int index = adapterItems.size() - 1 - i;
                // index counts from the end, where 0 is the last item. The condition picks index 1
                // and every positive multiple of 9.
                if (index == 1 || (index > 0 && (index % 9) == 0)) {
                    adPositions.add(i);
                }
            }

            // adPositions runs from high to low, so each insert leaves the lower positions still
            // to be used where they were.
            for (final Integer position : adPositions) {
                adapterItems.add(position + 1, null);
            }
        }
    }

    /**
     * Resends MMS messages in the SENT folder with PENDING status, newest first. Up to KitKat it
     * first waits for the MMS network and gives up when that fails. A message pending longer than
     * 86400000 ms is marked FAILED instead. Others are rebuilt into a PDU and sent through the
     * platform service on API 21+, or directly over HTTP before that.
     */
    private static void sendPendingMms() throws IOException {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (!WapPushReceiver.waitForMmsNetwork()) {
                return;
            }
        }

        final ContactSearch query = new ContactSearch();
        query.status = DeliveryState.PENDING;
        query.type = FolderType.SENT;
        query.serviceType = MessageType.MMS;
        query.newestFirst = true;
        query.attachmentQuery = new ContactFilter();

        final Collection<Message2> result = MessageDao2.getInstance().queryMessages(query);
        for (final Message2 message2 : result) {
            // Age is measured from the message's stored date, so message2.date must be set.
            if ((System.currentTimeMillis() - message2.date.getTime()) > 86400000L) {
                // 1 day
                message2.status = DeliveryState.FAILED.getLabel();
                MessageDao2.getInstance().updateStatus(message2);
                continue;
            }

            // The PDU is rebuilt from the stored message on each attempt.
            final byte[] pduData = buildMmsPdu(message2);

            // On API 21+ the platform service reports the outcome through a broadcast. Before
            // that, sendMmsDirect updates the status itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sendMmsViaProvider(pduData, message2);
            }
            else {
                sendMmsDirect(pduData, message2);
            }
        }
    }

    /**
     * Loops a TransitionDrawable: forward over 1600 ms, then TransitionRunnable reverses it and
     * calls back here 1600 ms later, so one cycle is 3.2 s. Once stopped is true, the next call
     * resets the transition and posts nothing, which ends the loop. Backgrounds of any other type
     * are ignored.
     */
    public static void animateTransition(final View buttonBar, final Handler handler, final AtomicBoolean stopped) {
        final Drawable background = buttonBar.getBackground();
        if (!(background instanceof TransitionDrawable)) {
            return;
        }
        final TransitionDrawable drawable = (TransitionDrawable) background;
        if (stopped.get()) {
            // resetTransition puts the drawable back on its first layer and posts nothing, which
            // ends the loop.
            drawable.resetTransition();
        } else {
            drawable.startTransition(1600);
            // The same stopped flag goes to TransitionRunnable, so it is checked once per cycle,
            // at this method's entry.
            final Runnable runnable = new TransitionRunnable(drawable, handler, buttonBar, stopped);
            handler.postDelayed(runnable, 1600);
        }
    }

    /**
     * Tops the ad queue for adKey up to 5 cached ads. It does nothing when the queue already holds
     * 5 or more, or while any load chain is running, since the flag is shared by all keys.
     * Example: 2 cached ads start a chain of 3 loads.
     */
    public static void preloadAds(ServerEnvironment adKey, Context context) {
        // AppState's map must already hold a queue for adKey; a missing one throws
        // NullPointerException here.
        final int loadCount = 5 - ((Queue<CachedAd>) AppState.getAdQueues().get(adKey)).size();
        if (loadCount <= 0) {
            return;
        }
        else if (adLoading.get()) {
            return;
        }
        // Set before the chain starts; the listener in preloadNativeAds clears it at the chain's
        // end.
        adLoading.set(true);
        preloadNativeAds(loadCount, adKey, context);
    }

    /**
     * Runs one step of a load chain. Each call builds one MoPubNative for adKey with its own
     * listener. A success or a failure both use up one of loadCount and start the next step, so
     * failed loads count toward the total. If neither callback ever runs, adLoading stays set and
     * preloadAds starts no more chains.
     */
    private static void preloadNativeAds(final int loadCount, final ServerEnvironment adKey, final Context context) {
        // Loads the ads one after another until loadCount is reached
        final MoPubNative.MoPubNativeNetworkListener listener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(final NativeAd nativeAd) {
                // The load time is stored so bindNativeAd can drop ads older than 3600000 ms.
                final CachedAd cachedAd = new CachedAd(nativeAd, System.currentTimeMillis());
                ((Queue<CachedAd>) AppState.getAdQueues().get(adKey)).offer(cachedAd);
                final int remaining = loadCount - 1;
                if (remaining <= 0) {
                    adLoading.set(false);
                } else {
                    preloadNativeAds(remaining, adKey, context);
                }
            }

            @Override
            public void onNativeFail(final NativeErrorCode errorCode) {
                final int remaining = loadCount - 1;
                if (remaining <= 0) {
                    adLoading.set(false);
                } else {
                    preloadNativeAds(remaining, adKey, context);
                }
            }
        };

        // The new MoPubNative is handed to AppUtils.registerAdRenderers, and the listener above
        // receives its results.
        final MoPubNative moPubNative = new MoPubNative(context, adKey.getId(), listener);
        AppUtils.registerAdRenderers(moPubNative);
    }

    /**
     * Renders the oldest fresh cached ad into the holder. It first pops and destroys ads from the
     * head of the queue that are older than 3600000 ms (one hour). When 3 or fewer ads are left,
     * it asks preloadAds to refill the queue to 5. Example: 4 cached with the first one expired:
     * one destroyed, one rendered, 2 left, so 3 more are requested.
     */
    public static void bindNativeAd(final AdViewHolder adViewHolder, ServerEnvironment adKey, int position) {
        final Queue<CachedAd> queue = (Queue<CachedAd>) AppState.getAdQueues().get(adKey);

        // Only the head is checked; ads are offered in load order, so older ads always sit in
        // front.
        while (!queue.isEmpty() && (System.currentTimeMillis() - queue.peek().loadedAt) > 3600000L) {
            final CachedAd cachedAd = queue.poll();
            final NativeAd nativeAd1 = cachedAd.nativeAd;
            if (nativeAd1 != null) {
                nativeAd1.destroy();
            }
        }

        if (!queue.isEmpty()) {
            // The ad is removed from the queue even when its NativeAd is null, and then nothing is
            // rendered.
            final NativeAd nativeAd = queue.poll().nativeAd;
            if (nativeAd != null) {
                AppUtils.renderNativeAd(nativeAd, adViewHolder);
            }
        }

        // The refill check runs after every bind; preloadAds itself returns early while a chain is
        // running.
        if (queue.size() <= 3) {
            preloadAds(adKey, adViewHolder.rootView.getContext());
        }
    }

    public static void clearViewHolder(final AdViewHolder viewHolder) {
        // Blanks the title, description and button text of a recycled ad holder.
        viewHolder.titleView.setText("");
        viewHolder.descriptionView.setText("");
        viewHolder.actionButton.setText("");
    }

    public static <T> void insertAds(final List<T> conversations) {
        // Same as insertAdsAt with a start of 0.
        insertAdsAt(conversations, 0);
    }

    /**
     * Inserts null ad slots counted from startIndex: one at startIndex + 3, then one at every
     * ninth index after startIndex. Positions come from the original list, and offset grows by one
     * per insert, so each null lands before the item that held that original index. Example: 20
     * items and start 0 give original indices 3, 9 and 18, so nulls end up at 3, 10 and 20.
     */
    public static <T> void insertAdsAt(final List<T> conversations2, int startIndex) {
        if (!AppUtils.isOnline()) {
            return;
        }
        if (!shouldShowAds()) {
            return;
        }

        final List<Integer> adPositions = new ArrayList<>();
        for (int i = 0; i < conversations2.size(); i++) {
            if (i == startIndex + 3 || ((i - startIndex) > 0 && ((i - startIndex) % 9) == 0)) {
                adPositions.add(i);
            }
        }

        int offset = 0;
        for (final Integer position : adPositions) {
            conversations2.add(position + offset, null);
            offset++;
        }
    }

    /**
     * Treats null items as ad slots and maps each slot's list index to its rank among the slots.
     * Example: [a, null, b, null] gives {1: 0, 3: 1}. A null list gives an empty map.
     */
    public static <T> Map<Integer, Integer> mapAdPositions(final List<T> items) {
        final Map<Integer, Integer> adPositions = new HashMap<>();
        if (items == null) {
            return adPositions;
        }
        // Maps each ad slot (null item) to its index among the ad slots
        int adCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                adCount++;
                adPositions.put(i, adCount - 1);
            }
        }
        return adPositions;
    }

    /**
     * Names the ad source from the renderer class attached to the native ad; an unlisted renderer
     * gives null.
     */
    public static AdNetwork getAdNetwork(final NativeAd nativeAd) {
        if (nativeAd.getMoPubAdRenderer() instanceof FacebookAdRenderer) {
            return AdNetwork.Facebook;
        }
        if (nativeAd.getMoPubAdRenderer() instanceof TikTokAdRenderer) {
            return AdNetwork.TikTok;
        }
        if (nativeAd.getMoPubAdRenderer() instanceof InMobiNativeAdRenderer) {
            return AdNetwork.InMobi;
        }
        if (nativeAd.getMoPubAdRenderer() instanceof InHouseNativeAdRenderer) {
            return AdNetwork.InHouse;
        }
        if (nativeAd.getMoPubAdRenderer() instanceof MoPubStaticNativeAdRenderer) {
            return AdNetwork.MoPub;
        }
        return null;
    }

    /**
     * Finds the adapter field of MoPubInterstitial by its type rather than its name, then the
     * custom event field inside that adapter, and maps the custom event's class to a network. A
     * missing field, a null adapter, a reflection failure or an unlisted class gives null.
     */
    public static AdNetwork getAdNetwork(final MoPubInterstitial interstitial) {
        try {
            // Reads the loaded custom event through reflection
            Field adapterField = null;
            for (final Field field : MoPubInterstitial.class.getDeclaredFields()) {
                if (field.getType().equals(CustomEventInterstitialAdapter.class)) {
                    adapterField = field;
                    break;
                }
            }
            if (adapterField == null) {
                return null;
            }
            // setAccessible lets the private field be read; a refusal lands in the catch and gives
            // null.
            adapterField.setAccessible(true);
            final CustomEventInterstitialAdapter adapter = (CustomEventInterstitialAdapter) adapterField.get(interstitial);

            Field customEventField = null;
            for (final Field field : CustomEventInterstitialAdapter.class.getDeclaredFields()) {
                if (field.getType().equals(CustomEventInterstitial.class)) {
                    customEventField = field;
                    break;
                }
            }
            if (customEventField != null) {
                customEventField.setAccessible(true);
                final CustomEventInterstitial customEvent = (CustomEventInterstitial) customEventField.get(adapter);
                if (customEvent instanceof FacebookInterstitial || customEvent instanceof FacebookNativeCustomEventInterstitial) {
                    return AdNetwork.Facebook;
                }
                if (customEvent instanceof ResponseBodyInterstitial || customEvent instanceof MoPubNativeCustomEventInterstitial) {
                    return AdNetwork.MoPub;
                }
                if (customEvent instanceof UnityInterstitial) {
                    return AdNetwork.Unity_Ads;
                }
                if (customEvent instanceof AdColonyInterstitial) {
                    return AdNetwork.AdColony;
                }
                if (customEvent instanceof TikTokCustomEventInterstitial) {
                    return AdNetwork.TikTok;
                }
                if (customEvent instanceof InMobiInterstitialCustomEvent) {
                    return AdNetwork.InMobi;
                }
                if (customEvent instanceof AppBrainCustomEventInterstitial) {
                    return AdNetwork.AppBrain;
                }
                if (customEvent instanceof MintegralInterstitial || customEvent instanceof MintegralNativeCustomEventInterstitial) {
                    return AdNetwork.Mintegral;
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Picks the SmsManager for the SIM with the given ICC id. No id, or no READ_PHONE_STATE
     * permission, gives the default manager. Below API 22 only the single SIM serial can match,
     * which also gives the default manager. From API 22 the active subscription with that ICC id
     * is used. No match returns null, and both callers then return without sending.
     */
    public static SmsManager getSmsManagerForSim(String simSerialNumber) {
        if (simSerialNumber == null ||
                androidx.core.content.ContextCompat.checkSelfPermission(AppState.getAppContext(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return SmsManager.getDefault();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                TelephonyManager telephonyManager = (TelephonyManager)AppState.getAppContext().
                        getSystemService(Context.TELEPHONY_SERVICE);
                if (simSerialNumber.equals(telephonyManager.getSimSerialNumber())) {
                    return SmsManager.getDefault();
                }
            } else {
                SubscriptionManager subscriptionManager = (SubscriptionManager) AppState.getAppContext().
                        getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                final List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                // With no active SIM the list is null, which counts as no match.
                if (subscriptionInfoList != null) {
                    for (SubscriptionInfo info: subscriptionInfoList) {
                        if (simSerialNumber.equals(info.getIccId())) {
                            return getSmsManagerForSubId(info.getSubscriptionId());
                        }
                    }
                }
            }
            return null;
        }
    }

    public static SmsManager getSmsManagerForSubId(Integer subscriptionId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // A positive id selects that subscription's manager; null, zero or a negative id gives
            // the default one.
            return subscriptionId != null && subscriptionId > 0 ? SmsManager.getSmsManagerForSubscriptionId(subscriptionId) : SmsManager.getDefault();
        }
        return SmsManager.getDefault();
    }

    /**
     * Opens the system prompt asking the user to make packageName the default SMS app; the answer
     * returns to the activity's onActivityResult with request code 634634634.
     */
    public static void requestDefaultSmsApp(final String packageName, final Activity activity) {
        final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
        activity.startActivityForResult(intent, 634634634);
    }

    public static void requestDefaultSms(final Activity activity) {
        requestDefaultSmsApp(activity.getPackageName(), activity);
    }

    /**
     * Chooses the text for a message time. Items after todayDate show "now" under 60000 ms, whole
     * minutes under 3600000 ms, whole hours under 25200000 ms, and the todayTimeFormat time after
     * that. Older items use shortTimeFormat whether or not they fall after weekStartDate. Example:
     * 150000 ms gives 2 with the plural minutes string, and 3700000 ms gives 1 with the singular
     * hour string.
     */
    public static void formatMessageTime(Date itemDate, Date todayDate, Date weekStartDate
            , TextView timeView, DateFormat shortTimeFormat, DateFormat todayTimeFormat) {
        final Context context = AppState.getAppContext();

        final Date currentDate = new Date();
        final long elapsedTimeInMillis = currentDate.getTime() - itemDate.getTime();

        if (itemDate.after(todayDate)) {
            // A future date gives a negative elapsed time and also shows "now".
            if (elapsedTimeInMillis < 60000) {
                timeView.setText(R.string.now);
            } else if (elapsedTimeInMillis < 3600000) {
                final int timeInMinutes = (int) (elapsedTimeInMillis / 60000);
                timeView.setText(timeInMinutes == 1 ? context.getString(R.string.minute_ago_with_placeholder, timeInMinutes) :
                        context.getString(R.string.minutes_ago_with_placeholder, timeInMinutes));
            } else if (elapsedTimeInMillis < 25200000) {
                final int timeInHours = (int) (elapsedTimeInMillis / 3600000);
                timeView.setText(timeInHours == 1 ? context.getString(R.string.hour_ago_with_placeholder, timeInHours) :
                        context.getString(R.string.hours_ago_with_placeholder, timeInHours));
            } else {
                timeView.setText(todayTimeFormat.format(itemDate));
            }
        } else if (itemDate.after(weekStartDate)) {
            timeView.setText(shortTimeFormat.format(itemDate));
        } else {
            timeView.setText(shortTimeFormat.format(itemDate));
        }
    }

    public static int getAccentTextColor() {
        return getAccentTextColor(AppState.getSavedTheme() != null ? AppState.getSavedTheme() : AppState.getThemeColor());
    }

    /**
     * The mode comes from the stored config row's themeMode. In LIGHT mode, palette presets give
     * #5D5D5D and every other preset returns its raw color value. DARK and any other or missing
     * mode give white.
     */
    public static int getAccentTextColor(ColorPreset themeColor) {
        int color = Color.WHITE;
        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            // Light theme
            if (AppState.getThemePalette().contains(themeColor)) {
                color = Color.parseColor("#5D5D5D");
            } else {
                float[] hsv = new float[3];
                Color.colorToHSV(themeColor.getColorValue(), hsv);
                hsv[1] *= 1.4f;
                hsv[2] *= 0.81f;
                color = themeColor.getColorValue();
            }
        }
        else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            // Dark theme
            color = Color.parseColor("#FFFFFF");
        }
        return color;
    }

    /**
     * The mode comes from AppState.getThemeMode() rather than the stored config row; see
     * getAvatarColorForMode.
     */
    public static int getAvatarColor(final ColorPreset colorEntry) {
        final ThemeMode themeMode = AppState.getThemeMode();
        return getAvatarColorForMode(colorEntry, themeMode);
    }

    /**
     * The mode comes from the stored themeMode. An unknown value gives null, and getColorForMode
     * then returns the preset color unchanged.
     */
    public static int getColorForCurrentTheme(ColorPreset themeColor) {
        final ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), AppState.getConfigStore().themeMode);
        return getColorForMode(themeColor, themeMode);
    }

    /**
     * Derives a mode-specific variant of the preset. A null preset gives 0 (fully transparent).
     * LIGHT gives #999999 for NIGHT, and otherwise saturation times 0.36 and value times 7, which
     * pins value to 1 for any value from about 0.143 up. DARK multiplies saturation by 0.9 and
     * value by 0.7. Any other mode returns the preset with full alpha. Example: saturation 0.8 and
     * value 0.5 give 0.288 and 1.0 in LIGHT, and 0.72 and 0.35 in DARK.
     */
    public static int getColorForMode(final ColorPreset colorEntry, final ThemeMode themeMode) {
        if (colorEntry == null) {
            return 0;
        }

        final float[] hsv = AppUtils.colorToHsv(colorEntry.getColorValue());

        if (ThemeMode.LIGHT.equals(themeMode)) {
            if (colorEntry.equals(ColorPreset.NIGHT)) {
                return Color.parseColor("#999999");
            }

            hsv[1] *= 0.36f;
            hsv[2] *= 7f;
        }

        if (ThemeMode.DARK.equals(themeMode)) {
            hsv[1] *= 0.90f;
            hsv[2] *= 0.7f;
        }

        return Color.HSVToColor(hsv);
    }

    /**
     * LIGHT halves saturation and multiplies value by 2.2; DARK multiplies saturation by 0.95 and
     * value by 0.7; any other or null mode gives white. colorEntry must be non-null in LIGHT and
     * DARK modes.
     */
    public static int getAvatarColorForMode(final ColorPreset colorEntry, final ThemeMode themeMode) {
        final int borderColor;
        if (ThemeMode.LIGHT.equals(themeMode)) {
            final float[] hsv = AppUtils.colorToHsv(colorEntry.getColorValue());
            hsv[1] *= 0.5f;
            hsv[2] *= 2.2f;
            borderColor = Color.HSVToColor(hsv);
        }
        else if (ThemeMode.DARK.equals(themeMode)) {
            final float[] hsv = AppUtils.colorToHsv(colorEntry.getColorValue());
            hsv[1] *= 0.95f;
            hsv[2] *= 0.7f;
            borderColor = Color.HSVToColor(hsv);
        }
        else {
            borderColor = Color.WHITE;
        }
        return borderColor;
    }

    /**
     * Builds a send-request PDU. The first address that EncodedStringValue.extract finds in
     * message.phoneNumber becomes the only recipient, and priority is set to low. A non-blank text
     * becomes a UTF-8 text/plain part named text.txt, and each attachment follows as a part typed
     * from its file extension. PduComposer encodes the result into bytes. message.attachments must
     * be non-null.
     */
    public static byte[] buildMmsPdu(final Message2 message) {
        final SendReq sendReq = new SendReq();
        final EncodedStringValue[] recipients = EncodedStringValue.extract(message.phoneNumber);
        if (recipients.length > 0) {
            sendReq.addTo(recipients[0]);
        }
        try {
        // Both values are PduHeaders constants, so the checked exception is not expected; if it
        // happens it is rethrown unchecked.
        sendReq.setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
        sendReq.setPriority(PduHeaders.PRIORITY_LOW);
        } catch (com.google.android.mms.InvalidHeaderValueException e) {
            throw new RuntimeException(e);
        }
        final PduBody pduBody = new PduBody();

        final List<MmsPart> parts = new ArrayList<>();
        // Whitespace-only text adds no text part, so a message with only attachments holds just
        // those parts.
        if (message.text != null && !message.text.trim().isEmpty()) {
            final MmsPart part = new MmsPart();
            part.name = "text.txt";
            part.contentType = "text/plain";
            part.data = message.text.getBytes(Charset.forName("UTF-8"));
            parts.add(part);
        }

        for (final Attachment attachment : message.attachments) {
            final MmsPart part = new MmsPart();
            part.name = attachment.fileName;
            final int pos = part.name.lastIndexOf(".");
            // The content type comes from the extension after the last dot. An extension
            // MimeTypeMap does not know (or none: "dat" is unmapped) leaves it null, and the part
            // then goes as application/octet-stream.
            if (pos != -1) {
                part.contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment.fileName.substring(pos + 1));
            }
            else {
                part.contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("dat");
            }
            part.data = attachment.fileBytes;
            parts.add(part);
        }

        for (final MmsPart part : parts) {
            final PduPart pduPart = new PduPart();
            // getBytes() with no charset uses the platform default, which is UTF-8 on Android.
            pduPart.setName(part.name.getBytes());
            pduPart.setContentType((part.contentType != null ? part.contentType : "application/octet-stream").getBytes());
            pduPart.setData(part.data);
            pduBody.addPart(pduPart);
        }

        sendReq.setBody(pduBody);
        final Context context = AppState.getAppContext();
        final PduComposer composer = new PduComposer(context, sendReq);
        final byte[] pduData = composer.make();
        return pduData;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void sendMmsViaProvider(final byte[] pduData, final Message2 message2) throws IOException {
        final Context context = AppState.getAppContext();
        final String fileName = "send." + String.valueOf(Math.abs(EntityCache.random.nextLong())) + ".dat";
        final File pduFile = new File(context.getCacheDir(), fileName);

        // The URI uses the content scheme, the MmsFileProvider class name as authority and the
        // file's absolute path as path. The platform service reads the PDU through a provider
        // registered under that authority.
        final Uri contentUri = (new Uri.Builder())
                .authority(MmsFileProvider.class.getName())
                .path(pduFile.getAbsolutePath()).scheme("content").build();

        final Intent resultIntent = new Intent(SentMessageReceiver.class.getName());
        resultIntent.putExtra("mi", message2.messageId);
        resultIntent.putExtra("mst", MessageType.MMS.value());
        resultIntent.putExtra("sfp", pduFile.getAbsolutePath());

        // A random request code below 1600000000 makes it very likely that each send gets its own
        // PendingIntent with its own extras.
        final PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, EntityCache.random.nextInt(1600000000), resultIntent, 0);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pduFile);
            // FileOutputStream is unbuffered, so the bytes are in the file before
            // sendMultimediaMessage runs, even though the stream is only closed in finally.
            fos.write(pduData);

            final Bundle configOverrides = new Bundle();
            final boolean group = false;
            configOverrides.putBoolean(SmsManager.MMS_CONFIG_GROUP_MMS_ENABLED, group);
            final String httpParams = MmsConfig.getHttpParams();
            // HTTP params are added only when MmsConfig returns a non-empty string.
            if (!TextUtils.isEmpty(httpParams)) {
                configOverrides.putString(SmsManager.MMS_CONFIG_HTTP_PARAMS, httpParams);
            }
            final int maxMessageSize = MmsConfig.getMaxMessageSize();
            configOverrides.putInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, maxMessageSize);

            final SmsManager smsManager = getSmsManagerForSim(message2.simSerialNumber);
            if (smsManager == null) {
                return;
            }
            smsManager.sendMultimediaMessage(context.getApplicationContext(), contentUri, null
                    , configOverrides, pendingIntent);
        }
        finally {
            AppUtils.closeQuietly(fos);
        }
    }

    /**
     * Sends an existing message again according to its serviceType. SMS uses the SIM-matched
     * manager and the message id in a sent PendingIntent. Text that divideMessage splits into
     * several parts goes as a multipart message. MMS rebuilds the PDU: it is sent through the
     * platform service on API 21+, or directly over HTTP after waiting for the MMS network. Any
     * other type does nothing.
     */
    public static void resendMessage(final Message2 message) {
        final Context activity = AppState.getAppContext();
        if (MessageType.SMS.value().equals(message.serviceType)) {
            final Intent sendIntent = new Intent(SentMessageReceiver.class.getName());
            sendIntent.putExtra("mi", message.messageId);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, new Random().nextInt(1600000000), sendIntent, 0);
            final SmsManager manager = getSmsManagerForSim(message.simSerialNumber);
            // No manager for the message's SIM means nothing is sent and the status stays as it
            // was.
            if (manager == null) {
                return;
            }
            final ArrayList<String> messageParts = manager.divideMessage(message.text);
            if (messageParts.size() > 1) {
                final ArrayList<PendingIntent> messageIntents = new ArrayList<>();
                messageIntents.add(PendingIntent.getBroadcast(activity, new Random().nextInt(1600000000), sendIntent, 0));
                manager.sendMultipartTextMessage(message.phoneNumber, null, messageParts, messageIntents, null);
            } else {
                manager.sendTextMessage(message.phoneNumber, null, message.text, pendingIntent, null);
            }
        } else if (MessageType.MMS.value().equals(message.serviceType)) {
            final byte[] pduData = buildMmsPdu(message);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sendMmsViaProvider(pduData, message);
                } else {
                    // Before Lollipop, a resend quietly gives up when the MMS network cannot be
                    // brought up.
                    if (!WapPushReceiver.waitForMmsNetwork()) {
                        return;
                    }
                    sendMmsDirect(pduData, message);
                }
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    /**
     * Applies adjustColorForMode with the stored theme mode. An unknown stored value gives null,
     * and the color then only has its alpha set to opaque.
     */
    public static int adjustColorForTheme(final int borderColor) {
        final ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), AppState.getConfigStore().themeMode);
        return adjustColorForMode(borderColor, themeMode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setGradientColors(final GradientDrawable drawable, final int borderColor) {
        final float[] hsv = AppUtils.colorToHsv(borderColor);
        hsv[1] = 0.09f;
        hsv[2] *= 1.4f;
        final int outerColor = Color.HSVToColor(hsv);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            drawable.setColors(new int[]{outerColor, borderColor, outerColor});
        } else {
            drawable.setColor(borderColor);
        }
    }

    /**
     * LIGHT deepens slightly (saturation times 1.1, value times 0.95) and DARK lightens slightly
     * (saturation times 0.95, value times 1.1). Any other mode only passes through HSV, which
     * makes alpha opaque. Example: saturation 0.5 and value 0.8 in LIGHT give 0.55 and 0.76.
     */
    public static int adjustColorForMode(final int borderColor, final ThemeMode themeMode) {
        int adjustedColor;
        final float[] hsv = AppUtils.colorToHsv(borderColor);
        if (ThemeMode.LIGHT.equals(themeMode)) {
            hsv[1] *= 1.1f;
            hsv[2] *= 0.95f;
        } else if (ThemeMode.DARK.equals(themeMode)) {
            hsv[1] *= 0.95f;
            hsv[2] *= 1.1f;
        }

        adjustedColor = Color.HSVToColor(hsv);

        return adjustedColor;
    }

    /**
     * In LIGHT mode, palette presets use the preset_text_color_light resource and other presets
     * their own color with value times 0.8. DARK uses preset_text_color_dark, and any other mode
     * gives white.
     */
    public static int getTextColor(final ColorPreset colorEntry, final Context context) {
        int color = Color.WHITE;
        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            // Light theme
            if (AppState.getThemePalette().contains(colorEntry)) {
                color = context.getResources().getColor(th.com.sentsms.messenger.R.color.preset_text_color_light);
            } else {
                final float[] hsv = AppUtils.colorToHsv(colorEntry.getColorValue());
                hsv[2] *= 0.8f;
                color = Color.HSVToColor(hsv);
            }
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            // Dark theme
            color = context.getResources().getColor(th.com.sentsms.messenger.R.color.preset_text_color_dark);
        }
        return color;
    }

    /**
     * Returns the first character of the contact name. Without a name, it returns the first
     * character of the phone number when AppUtils.isPhoneNumber rejects it, and "#" otherwise. An
     * empty phoneNumber that isPhoneNumber rejects throws StringIndexOutOfBoundsException.
     */
    public static String getAvatarLetter(Conversation messageRecord) {
        String name = messageRecord.contactName;
        if (name != null && !name.isEmpty()) {
            return messageRecord.contactName.substring(0, 1);
        }
        if (!AppUtils.isPhoneNumber(messageRecord.phoneNumber)) {
            return messageRecord.phoneNumber.substring(0, 1);
        }
        return "#";
    }

    /**
     * Midnight at the start of the current day, in the zone the shared calendar was created with.
     */
    public static Date getTodayStart() {
        final Date today = new Date();
        calendar.setTime(today);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final Date todayStart = calendar.getTime();
        return todayStart;
    }

    /**
     * Writes a backup named after today's date (dd MMM yyyy, default locale) into a fixed folder
     * on external storage; a second backup on the same day overwrites the first.
     */
    public static File createManualBackup() {
        return createBackupFile("Hola SMS Backup/Manual", new SimpleDateFormat("dd MMM yyyy").format(new Date()));
    }

    /**
     * Opens the folder picked through the storage framework as a DocumentFile tree and writes the
     * backup into it.
     */
    public static androidx.documentfile.provider.DocumentFile createBackupDocument(final Uri backupMediaUri) {
        final androidx.documentfile.provider.DocumentFile sourceFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(AppState.getAppContext(), backupMediaUri);
        return createBackupDocument(sourceFile);
    }

    /**
     * Creates a .hsmsb file named after today's date in the chosen folder and copies the database
     * into it through the content resolver; exportDatabase closes the stream.
     */
    public static androidx.documentfile.provider.DocumentFile createBackupDocument(final androidx.documentfile.provider.DocumentFile backupMedia) {
        final Context context = AppState.getAppContext();
        final String backupMimeType = "application/octet-stream";
        final androidx.documentfile.provider.DocumentFile backupFile = backupMedia.createFile(backupMimeType
                , String.format(Locale.ENGLISH, "%s.%s", new SimpleDateFormat("dd MMM yyyy").format(new Date()), "hsmsb"));
        try {
            final OutputStream os = context.getContentResolver().openOutputStream(backupFile.getUri());
            exportDatabase(os);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        return backupFile;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Picks the first existing, writable directory from AppUtils.getExternalStorageDirs, else the
     * primary external storage, and throws AppException when neither works. It then creates
     * <root>/<dir>/<prefix>.hsmsb, with parent folders if needed, and streams the database into
     * it. IO errors are rethrown unchecked.
     */
    public static File createBackupFile(final String dir, final String prefix) {
        final Collection<File> externalPaths = AppUtils.getExternalStorageDirs(AppState.getAppContext());
        File exportPath = null;
        for (final File path : externalPaths) {
            if (path != null && path.exists() && path.canWrite()) {
                exportPath = path;
                break;
            }
        }
        if (exportPath == null) {
            exportPath = Environment.getExternalStorageDirectory();
        }

        if (exportPath == null || !exportPath.exists() || !exportPath.canWrite()) {
            throw new AppException(R.string.unable_to_access_sdcard);
        }

        final String fileExtension = "hsmsb";
        File dbFile = null;
        try {
            dbFile = new File(String.format("%s/%s/%s.%s", exportPath.getAbsolutePath(), dir, prefix, fileExtension));
            if (!dbFile.exists()) {
                // Missing parent folders are created; if that fails, AppException is thrown
                // instead of an IO error.
                if (dbFile.getParentFile().isDirectory() || dbFile.getParentFile().mkdirs()) {
                    dbFile.createNewFile();
                } else {
                    throw new AppException(R.string.unable_to_access_sdcard);
                }
            }
            // A 16384-byte buffer; exportDatabase flushes and closes this stream.
            final OutputStream os = new BufferedOutputStream(new FileOutputStream(dbFile), 16384);
            exportDatabase(os);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return dbFile;
    }

    /**
     * Copies the SQLite file byte for byte into os. The settings row is queued for saving, then
     * the database is closed before its file is read. In finally, the caches are reopened and the
     * settings row queued again, whether or not the copy worked. os is always closed here, so
     * callers must not write to it afterwards.
     */
    public static void exportDatabase(final OutputStream os) {
        BufferedInputStream inputStream = null;
        final Context context = AppState.getAppContext();
        MmsMessage cachedSetting = null;
        try {
            cachedSetting = (MmsMessage) SettingsStore.getInstance().queryEntities(new RawContactRef()).iterator().next();
            SettingsStore.getInstance().updateAsync(cachedSetting);
            EntityCache.closeDatabase();
            final File dbFile = AppState.getAppContext().getDatabasePath("messenger.sqlite");

            inputStream = new BufferedInputStream(new FileInputStream(dbFile), 16 * 1024);
            final byte[] buffer = new byte[16 * 1024];
            int count;

            // Copies in 16 KiB chunks until read returns -1 at end of file.
            while ((count = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }

            os.flush();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            EntityCache.initializeCaches(context);
            SettingsStore.getInstance().updateAsync(cachedSetting);
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(os);
        }
    }

    /**
     * Opens the file and hands the stream to importDatabase, which closes it; a missing file is
     * rethrown unchecked.
     */
    public static void importDatabaseFile(final File file) {
        try {
            final InputStream inputStream = new FileInputStream(file);
            importDatabase(inputStream);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the SQLite file with the stream's bytes. The database is closed, then the file is
     * overwritten in 16 KiB chunks. In finally, the caches are reopened and the settings row and
     * blacklist are reloaded from the file now on disk. The input stream is closed here, and any
     * failure is rethrown unchecked after the finally block runs.
     */
    public static void importDatabase(final InputStream inputStream) {
        BufferedInputStream inputStream2 = null;
        FileOutputStream outputStream = null;
        final Context context = AppState.getAppContext();
        try {
            MmsMessage cachedSetting = (MmsMessage) SettingsStore.getInstance().queryEntities(new RawContactRef()).iterator().next();
            EntityCache.closeDatabase();
            final File dbFile = AppState.getAppContext().getDatabasePath("messenger.sqlite");

            inputStream2 = new BufferedInputStream(inputStream, 16 * 1024);
            // FileOutputStream truncates the existing database file, so a failed copy leaves a
            // partial file behind for the reload in finally.
            outputStream = new FileOutputStream(dbFile);
            final byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = inputStream2.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Runs after a failed copy too, so the caches are always reopened. The settings row and
            // the block rules are then reloaded from the database that is now on disk.
            EntityCache.initializeCaches(context);
            AppUtils.closeQuietly(inputStream2);
            AppUtils.closeQuietly(outputStream);
            // Restore configuration
            MmsMessage cachedSetting = (MmsMessage) SettingsStore.getInstance().queryEntities((RawContactRef) null).iterator().next();
            SettingsStore.getInstance().updateAsync(cachedSetting);
            AppState.setConfigStore(cachedSetting);
            reloadBlacklist();
        }
    }

    /**
     * Reads the stored text color for AppState's current mode from the config row; a mode that is
     * neither LIGHT nor DARK gives null.
     */
    public static Integer getThemeAccentColor() {
        if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
            return AppState.getConfigStore().lightTextColor;
        } else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
            return AppState.getConfigStore().darkTextColor;
        }
        return null;
    }

    /**
     * Reads a state list child by index through its DrawableContainerState. An out-of-range index
     * or an unexpected constant state gives null, logged only during a trial, so callers that use
     * the result directly need a try block around them.
     */
    public static Drawable getStateChild(final StateListDrawable drawable, final int index) {
        try {
            return ((DrawableContainer.DrawableContainerState) drawable.getConstantState()).getChild(index);
        } catch (Exception e) {
            if (AppState.getTrialActive()) {
                log.error("", e);
            }
            return null;
        }
    }
}
