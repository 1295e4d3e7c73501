/*
 * Settings screen for the messenger. It builds preference rows, fills them from the shared config
 * object returned by AppState.getConfigStore(), and updates that object as the user picks a theme
 * mode, color scheme, font, font size, text color, ringtone or maximum MMS size. initViews must
 * run first because every listener and helper reads the fields it fills. updateViews then copies
 * config into the summaries and switch, and each listener changes config and repaints.
 * applyThemeMode, applyColorPreset and updateTextColors repaint the rows. onPause writes the
 * config to SettingsStore, so changes are persisted whenever the screen goes to the background.
 */
package co.caldeto.messenger.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.kyleduo.switchbutton.SwitchButton;

import app.cache.SettingsStore;
import app.callback.Callback;
import app.callback.IoRunnable;
import app.callback.ValueCallback;
import app.contact.MmsMessage;
import app.dialog.ColorPickerDialog;
import app.dialog.ColorSchemeDialog;
import app.dialog.FontDialog;
import app.dialog.FontSizeDialog;
import app.dialog.RadioItemsDialog;
import app.model.ColorPreset;
import app.model.PrefKey;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.FontUtils;
import app.util.MessengerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import th.com.sentsms.messenger.R;

public class SettingsActivity extends PreferencePageActivity {
    TextView fontSummary;
    TextView ringtoneSummary;
    TextView mmsSizeSummary;
    View colorView;
    View backgroundPreview;
    SwitchButton nightModeSwitch;
    /**
     * Kept as a field so its own result callback can ask whether the dialog was confirmed; it is
     * replaced on every click of the ringtone row.
     */
    RadioItemsDialog<String> ringtoneDialog;
    /**
     * Same object AppState.getConfigStore() returns, so writes through this field change the
     * app-wide config that saveSettings stores.
     */
    MmsMessage settings;
    private int backgroundColor;
    /**
     * Framework primary text color for the light theme. updateViews reloads it, and it is treated
     * as the light theme's default text color.
     */
    private int lightTextColor;
    private int darkTextColor;
    /**
     * Current theme mode as its stored string value. LIGHT and DARK are the only values the code
     * branches on.
     */
    private String themeName;
    /**
     * Direct children of parentLayout whose background is a GradientDrawable; applyColorPreset
     * recolors them.
     */
    List<View> gradientViews;
    /**
     * Display name to font family name; a null family name stands for the default typeface.
     */
    LinkedHashMap<String, String> fontNames;
    List<SwitchButton> switchButtons;
    /**
     * Display name to ringtone URI string; a null value stands for the system default notification
     * sound.
     */
    Map<String, String> ringtones;
    RadioItemsDialog<String> mmsSizeDialog;
    Map<String, Integer> mmsSizes;

    View colorSchemeView;
    ScrollView scrollView;
    ViewGroup parentLayout;
    View revertView;
    View nightModeView;
    View fontSizeView;
    View fontView;
    View textColorView;
    View ringtoneView;
    View mmsSizeView;
    TextView fontSizeSummary;
    View shareView;
    View aboutView;

    @Override
    public void onBackPressed() {
        // Returns a fixed result code to the calling activity before closing.
        setResult(436436734);
        finish();
    }

    /**
     * Lint's missing-super check is suppressed because setup goes through setupPage, which
     * receives the layout, title, icon and all PrefKey values.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupPage(savedInstanceState, R.layout.settings, R.string.settings, R.drawable.settings, PrefKey.values());

        // Must come before the code below, which dereferences the row views and summaries it looks
        // up.
        initViews();

        gradientViews = new ArrayList<>();
        switchButtons = new ArrayList<>();

        fontNames = FontUtils.getFontNames();
        ringtones = AppUtils.getRingtones();

        // Display label to size in bytes
        mmsSizes = new LinkedHashMap<>();
        mmsSizes.put("300 KB", 300 * 1024);
        mmsSizes.put("1 MB", 1024 * 1024);
        mmsSizes.put("2 MB", 2 * 1024 * 1024);
        mmsSizes.put("5 MB", 5 * 1024 * 1024);
        mmsSizes.put("10 MB", 10 * 1024 * 1024);

        // With a single font there is nothing to choose, so the font row is hidden.
        if (fontNames.size() == 1) {
            fontView.setVisibility(View.GONE);
        }

        // Only direct children of parentLayout are checked for a gradient background. The switch
        // search uses findViewById, so it covers the whole subtree of each child group, and each
        // group adds at most one switch.
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View view = parentLayout.getChildAt(i);
            if (view.getBackground() instanceof GradientDrawable) {
                gradientViews.add(view);
            }
            if (view instanceof ViewGroup) {
                SwitchButton switchButton = ((ViewGroup) view).findViewById(R.id.switchbutton);
                if (switchButton != null) {
                    switchButtons.add(switchButton);
                }
            }
        }

        // Assigned before updateViews and the listeners below, which read and write this field.
        settings = AppState.getConfigStore();

        // The listeners are not attached yet, so this first fill does not trigger them.
        updateViews();

        revertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only after the user confirms.
                BaseActivity.showConfirmation(R.string.revert_to_defaults_confirmation, new IoRunnable() {
                    @Override
                    public void run() {
                        // Resets theme mode, font size, font and both text colors. The color
                        // scheme, ringtone and MMS size are left as they are.
                        settings.themeMode = ThemeMode.LIGHT.value();
                        settings.fontSize = 16.0F;
                        settings.fontName = null;
                        settings.lightTextColor = null;
                        settings.darkTextColor = null;
                        // updateViews re-reads themeName from the reset config, so the repaint
                        // calls below use the light mode.
                        updateViews();
                        applyThemeMode(AppUtils.findByValue(ThemeMode.values(), settings.themeMode));
                        updateTextColors();
                    }
                }, SettingsActivity.this);
            }
        });

        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the switch state directly; this gives the same result as the isChecked
                // argument.
                if (nightModeSwitch.isChecked()) {
                    themeName = ThemeMode.DARK.value();
                } else {
                    themeName = ThemeMode.LIGHT.value();
                }
                settings.themeMode = themeName;

                ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), themeName);
                // Must come before currentBackgroundColor, which picks its fallback color from
                // AppState.getThemeMode().
                AppState.setThemeMode(themeMode);

                backgroundColor = currentBackgroundColor();
                backgroundPreview.setBackgroundColor(backgroundColor);

                applyThemeMode(themeMode);
            }
        });

        colorSchemeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueCallback<ColorPreset> valueCallback = new ValueCallback<ColorPreset>() {
                    @Override
                    public void onValue(ColorPreset colorPreset) {
                        // The preset is stored both in AppState and as its value in config, so the
                        // running screen and the saved config agree.
                        AppState.setThemeColor(colorPreset);
                        settings.colorScheme = colorPreset.value();
                        colorView.setBackgroundColor(colorPreset.getColorValue());
                        applyColorPreset(colorPreset);
                    }
                };
                // The picker opens with the current theme color preselected.
                new ColorPickerDialog(SettingsActivity.this, valueCallback, AppState.getThemeColor()).show();
            }
        });

        fontSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueCallback<Integer> callback = new ValueCallback<Integer>() {
                    @Override
                    public void onValue(Integer value) {
                        // The dialog returns an Integer while config holds a float; the summary
                        // truncates to an int, so 16.0 is shown as "16".
                        settings.fontSize = value;
                        fontSizeSummary.setText("" + (int) settings.fontSize);
                    }
                };
                new FontSizeDialog(SettingsActivity.this, settings.fontSize, callback).show();
            }
        });

        fontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback<String> callback = new Callback<String>() {
                    @Override
                    public void onResult(String fontName) {
                        settings.fontName = fontName;
                        // Finds the display name for the chosen family, with null matching the
                        // default entry. The loop does not break, so if several entries match, the
                        // last one wins.
                        for (String key : fontNames.keySet()) {
                            if ((fontNames.get(key) == null && fontName == null)
                                    || (fontNames.get(key) != null && fontNames.get(key).equals(fontName))) {
                                fontSummary.setText(key);
                            }
                        }
                        Typeface face = null;
                        if (settings.fontName != null) {
                            // A null family name leaves face null, and that null is passed on as
                            // the typeface for the app state and this page.
                            face = Typeface.create(settings.fontName, Typeface.NORMAL);
                        }
                        AppState.setFontTypeface(face);
                        // Applies the typeface to this page's rows immediately; AppState carries
                        // it for the rest of the app.
                        BaseActivity.applyTypeface(parentLayout, face);
                    }
                };
                new FontDialog(fontNames, settings.fontName, callback, SettingsActivity.this);
            }
        });

        textColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValueCallback<Integer> valueCallback = new ValueCallback<Integer>() {
                    @Override
                    public void onValue(Integer value) {
                        // A null value means nothing was picked, so nothing changes.
                        if (value == null) {
                            return;
                        }

                        backgroundPreview.setBackgroundColor(value);

                        // The theme's default text color is stored as null
                        if (value == lightTextColor && themeName.equals(ThemeMode.LIGHT.value())) {
                            AppState.getConfigStore().lightTextColor = null;
                        } else if (value == darkTextColor && themeName.equals(ThemeMode.DARK.value())) {
                            AppState.getConfigStore().darkTextColor = null;
                        } else if (themeName.equals(ThemeMode.LIGHT.value())) {
                            AppState.getConfigStore().lightTextColor = value;
                        } else if (themeName.equals(ThemeMode.DARK.value())) {
                            AppState.getConfigStore().darkTextColor = value;
                        }

                        updateTextColors();
                    }
                };
                // themeMode stays null if themeName is neither LIGHT nor DARK, and the dialog
                // receives that null.
                ThemeMode themeMode = null;
                if (ThemeMode.LIGHT.value().equals(themeName)) {
                    themeMode = ThemeMode.LIGHT;
                } else if (ThemeMode.DARK.value().equals(themeName)) {
                    themeMode = ThemeMode.DARK;
                }

                // Only the stored override for the current mode is preselected; null means the
                // default color is in use.
                Integer textColor = null;
                if (themeName.equals(ThemeMode.LIGHT.value())) {
                    textColor = AppState.getConfigStore().lightTextColor;
                } else if (themeName.equals(ThemeMode.DARK.value())) {
                    textColor = AppState.getConfigStore().darkTextColor;
                }
                new ColorSchemeDialog(SettingsActivity.this, textColor, valueCallback, themeMode).show();
            }
        });

        ringtoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ringtoneName = getRingtoneKey();
                // The dialog lists display names and preselects the current one, or nothing when
                // getRingtoneKey finds no match.
                ringtoneDialog = new RadioItemsDialog<String>(ringtones.keySet(), new Callback<String>() {
                    @Override
                    public void onResult(String ringtone) {
                        String key = ringtones.get(ringtone);
                        // The callback runs both when an item is tapped and when the dialog is
                        // confirmed. Only confirmation stores the choice; a tap just plays the
                        // sound.
                        if (ringtoneDialog.isConfirmed()) {
                            settings.notificationRingtone = key;
                            ringtoneSummary.setText(ringtone);
                        } else {
                            // Preview the selected ringtone
                            Uri uri = key == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                    : Uri.parse(key);
                            Ringtone r = RingtoneManager.getRingtone(SettingsActivity.this, uri);
                            r.play();
                        }
                    }
                }, getString(R.string.ringtone), ringtoneName, true, SettingsActivity.this);
                ringtoneDialog.show();
            }
        });

        mmsSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mmsSizeName = getMmsSizeKey();
                // Preselects the label whose byte count equals the stored maximum, or nothing if
                // none matches.
                mmsSizeDialog = new RadioItemsDialog<String>(mmsSizes.keySet(), new Callback<String>() {
                    @Override
                    public void onResult(String mmsSizeName) {
                        if (mmsSizeDialog.isConfirmed()) {
                            // Auto-unboxing; the label always comes from the dialog's own key set,
                            // so the lookup finds a value.
                            int value = mmsSizes.get(mmsSizeName);
                            settings.maxMmsSize = value;
                            mmsSizeSummary.setText(mmsSizeName);
                        }
                    }
                }, getString(R.string.maximum_mms_size), mmsSizeName, true, SettingsActivity.this);
                mmsSizeDialog.show();
            }
        });

        aboutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this,
                        AboutActivity.class);
                startActivity(intent);
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        // Clicking the row toggles its switch
        Map<View, View> clickTargets = new HashMap<>();
        clickTargets.put(nightModeView, nightModeSwitch);
        for (final View view : clickTargets.keySet()) {
            final View target = clickTargets.get(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchButton targetSwitch = (SwitchButton) target;
                    // Flipping the switch fires its change listener, so tapping the row has the
                    // same effect as tapping the switch.
                    targetSwitch.setChecked(!targetSwitch.isChecked());
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving runs on every pause, so leaving or backgrounding the screen persists the current
        // config.
        BaseActivity.runSafely(new IoRunnable() {
            @Override
            public void run() {
                saveSettings();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void applyColorPreset(ColorPreset colorPreset) {
        int colorValue = colorPreset.getColorValue();
        // Assumes the top bar's background is a GradientDrawable; it is filled with the preset
        // color before the shared navigation helpers run.
        GradientDrawable drawable = (GradientDrawable) findViewById(R.id.top_navigation).getBackground();
        drawable.setColor(colorPreset.getColorValue());

        applyNavigationColorTo(colorPreset, findViewById(R.id.top_navigation));
        tintNavigation(colorPreset.getColorValue());

        // One accent text color tints every row icon.
        int textColor = MessengerUtils.getAccentTextColor(colorPreset);

        for (PrefKey prefKey : PrefKey.values()) {
            View view = findViewById(prefKey.getViewId());

            if (view == null) {
                continue;
            }

            // Resolved from themeName, so the row colors follow the mode the switch last set.
            ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), themeName);

            int color = MessengerUtils.getColorForMode(colorPreset, themeMode);
            color = MessengerUtils.adjustColorForMode(color, themeMode);

            // Each row background must be a StateListDrawable whose first state child is a
            // GradientDrawable; only that child is recolored, with the preset's color adjusted for
            // the current mode.
            StateListDrawable stateListDrawable = (StateListDrawable) view.getBackground();
            GradientDrawable gradientDrawable = (GradientDrawable) MessengerUtils.getStateChild(stateListDrawable, 0);
            gradientDrawable.setColor(color);

            if (prefKey.getIconResId() != null) {
                ImageView imageView = view.findViewById(R.id.preference_image_imageview);
                Drawable drawable2 = ResourcesCompat.getDrawable(getResources(), prefKey.getIconResId(), null);
                drawable2.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                imageView.setImageDrawable(drawable2);
            }
        }

        for (SwitchButton button : switchButtons) {
            int color = colorPreset.getColorValue();
            // Presets contained in the theme palette get a fixed gray for switches instead of
            // their own color.
            if (AppState.getThemePalette().contains(colorPreset)) {
                color = Color.parseColor("#5D5D5D");
            }
            StateListDrawable d = (StateListDrawable) button.getBackDrawable();
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // ORing with 0xFF000000 forces the thumb opaque; for example 0x80FF0000 becomes
            // 0xFFFF0000. The track keeps the alpha of the original color.
            button.getThumbDrawable().setColorFilter(color | 0xFF000000, PorterDuff.Mode.SRC_ATOP);
        }

        for (View view : gradientViews) {
            // Reapplies the preset color to every row collected as a gradient view in onCreate.
            MessengerUtils.setGradientColors((GradientDrawable) view.getBackground(), colorValue);
        }
    }

    private void updateTextColors() {
        // The branches below cover only LIGHT and DARK; for any other mode the rows keep their
        // colors. The null checks assume themeMode itself is not null.
        ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), themeName);

        PrefKey[] prefKeys = PrefKey.values();
        for (PrefKey prefKey : prefKeys) {
            View prefView = findViewById(PrefKey.values()[prefKey.ordinal()].getViewId());

            if (prefView == null) {
                continue;
            }

            TextView titleText = prefView.findViewById(R.id.preference_title_textview);
            TextView summaryText = prefView.findViewById(R.id.preference_summary_textview);

            // A null override means the resource default text color for the mode; otherwise both
            // title and summary take the stored ARGB value.
            if (themeMode.equals(ThemeMode.LIGHT)) {
                if (settings.lightTextColor == null) {
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.text_color_light));
                    summaryText.setTextColor(ContextCompat.getColor(this, R.color.text_color_light));
                } else {
                    titleText.setTextColor(settings.lightTextColor);
                    summaryText.setTextColor(settings.lightTextColor);
                }
            } else if (themeMode.equals(ThemeMode.DARK)) {
                if (settings.darkTextColor == null) {
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.text_color_dark));
                    summaryText.setTextColor(ContextCompat.getColor(this, R.color.text_color_dark));
                } else {
                    titleText.setTextColor(settings.darkTextColor);
                    summaryText.setTextColor(settings.darkTextColor);
                }
            }
        }
    }

    /**
     * Reverse lookup from the stored byte count to its label, returning null if no label matches;
     * for example 1048576 gives "1 MB". The values are distinct, so at most one label matches.
     */
    private String getMmsSizeKey() {
        String mmsSize = null;
        for (String key : mmsSizes.keySet()) {
            int i = mmsSizes.get(key);
            if (settings.maxMmsSize == i) {
                mmsSize = key;
            }
        }
        return mmsSize;
    }

    /**
     * Returns the first display name whose URI string equals the stored ringtone, with null
     * matching null; it returns null if none matches.
     */
    private String getRingtoneKey() {
        for (String key : ringtones.keySet()) {
            if ((ringtones.get(key) == null && settings.notificationRingtone == null)
                    || (ringtones.get(key) != null && ringtones.get(key).equals(settings.notificationRingtone))) {
                return key;
            }
        }
        return null;
    }

    private void saveSettings() {
        MmsMessage settings = AppState.getConfigStore();
        // themeName is written back before saving, so the mode set through the switch is persisted
        // even if config was changed elsewhere.
        settings.themeMode = themeName;
        SettingsStore.getInstance().save(settings);
    }

    private int currentBackgroundColor() {
        // Prefers the theme accent color when one exists. Otherwise it uses the default text color
        // for AppState's mode, or -1 (opaque white as an ARGB int) for any other mode.
        return MessengerUtils.getThemeAccentColor() != null ? MessengerUtils.getThemeAccentColor()
                : AppState.getThemeMode().equals(ThemeMode.LIGHT) ? lightTextColor
                : AppState.getThemeMode().equals(ThemeMode.DARK) ? darkTextColor : -1;
    }

    private void updateViews() {
        MmsMessage settings = AppState.getConfigStore();

        // Loaded here rather than in onCreate so that currentBackgroundColor, which is called a
        // few lines below, sees these values.
        lightTextColor = getResources().getColor(android.R.color.primary_text_light);
        darkTextColor = getResources().getColor(android.R.color.primary_text_dark);

        themeName = settings.themeMode;
        colorView.setBackgroundColor(AppState.getThemeColor().getColorValue());
        backgroundColor = currentBackgroundColor();
        backgroundPreview.setBackgroundColor(backgroundColor);

        // As elsewhere, only LIGHT and DARK set the switch; any other mode leaves it unchanged.
        ThemeMode themeMode = AppUtils.findByValue(ThemeMode.values(), settings.themeMode);
        if (themeMode.equals(ThemeMode.LIGHT)) {
            nightModeSwitch.setChecked(false);
        } else if (themeMode.equals(ThemeMode.DARK)) {
            nightModeSwitch.setChecked(true);
        }

        fontSizeSummary.setText("" + (int) settings.fontSize);

        // Unlike the font dialog callback, this loop stops at the first match.
        String key = null;
        for (String k : fontNames.keySet()) {
            if ((fontNames.get(k) == null && settings.fontName == null)
                    || (fontNames.get(k) != null && fontNames.get(k).equals(settings.fontName))) {
                key = k;
                break;
            }
        }
        if (key != null) {
            fontSummary.setText(key);
        } else {
            // A stored font not found in fontNames is cleared back to the default, so config only
            // keeps families this screen can show.
            settings.fontName = null;
        }

        String ringtone = getRingtoneKey();
        if (ringtone != null) {
            ringtoneSummary.setText(ringtone);
        } else {
            // Likewise, a stored ringtone that is no longer listed is reset to the null default.
            settings.notificationRingtone = null;
        }

        String mmsSize = getMmsSizeKey();
        // Unlike font and ringtone, an unmatched size is not reset; the summary simply gets null.
        mmsSizeSummary.setText(mmsSize);
    }

    @Override
    void initViews() {
        scrollView = findViewById(R.id.parent_scrollview);
        parentLayout = findViewById(R.id.parent_layout);

        // Row views are found by the ids their PrefKey supplies.
        revertView = findViewById(PrefKey.REVERT_TO_DEFAULTS.getViewId());
        nightModeView = findViewById(PrefKey.NIGHT_MODE.getViewId());
        colorSchemeView = findViewById(PrefKey.COLOR_SCHEME.getViewId());
        fontSizeView = findViewById(PrefKey.FONT_SIZE.getViewId());
        fontView = findViewById(PrefKey.FONT.getViewId());
        textColorView = findViewById(PrefKey.TEXT_COLOR.getViewId());
        ringtoneView = findViewById(PrefKey.MESSAGE_NOTIFICATION_RINGTONE.getViewId());
        mmsSizeView = findViewById(PrefKey.MAXIMUM_MMS_SIZE.getViewId());

        // Rows share child ids such as preference_summary_textview, so each lookup is scoped to
        // its own row.
        nightModeSwitch = nightModeView.findViewById(R.id.switchbutton);
        colorView = colorSchemeView.findViewById(R.id.color_view);
        fontSizeSummary = fontSizeView.findViewById(R.id.preference_summary_textview);
        fontSummary = fontView.findViewById(R.id.preference_summary_textview);
        ringtoneSummary = ringtoneView.findViewById(R.id.preference_summary_textview);
        mmsSizeSummary = mmsSizeView.findViewById(R.id.preference_summary_textview);
        // The text color row's swatch doubles as the preview that the theme and text color
        // listeners repaint.
        backgroundPreview = textColorView.findViewById(R.id.color_view);

        shareView = findViewById(PrefKey.SHARE_WITH_FRIENDS.getViewId());
        aboutView = findViewById(PrefKey.ABOUT.getViewId());
    }

    void shareApp() {
        String subject = getString(R.string.app_name);
        String body = getString(R.string.share_with_friends_text);
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    private void applyThemeMode(ThemeMode themeMode) {
        // If themeMode is neither LIGHT nor DARK, -1 stays, which as an ARGB int is opaque white.
        int backgroundColor = -1;

        if (themeMode.equals(ThemeMode.LIGHT)) {
            backgroundColor = ContextCompat.getColor(this, R.color.background_light);
        } else if (themeMode.equals(ThemeMode.DARK)) {
            backgroundColor = ContextCompat.getColor(this, R.color.background_dark);
        }

        // Both the scroll view and the inner layout are painted, so no strip of the old color
        // shows around the rows.
        scrollView.setBackgroundColor(backgroundColor);
        parentLayout.setBackgroundColor(backgroundColor);

        // The no-argument variant of the accent text color tints the icons here, while
        // applyColorPreset passes the preset.
        int textColor = MessengerUtils.getAccentTextColor();
        for (PrefKey prefKey : PrefKey.values()) {
            View view = findViewById(prefKey.getViewId());

            if (view == null) {
                continue;
            }

            TextView titleText = view.findViewById(R.id.preference_title_textview);
            TextView summaryText = view.findViewById(R.id.preference_summary_textview);

            // Same text color rule as updateTextColors, but it uses the mode passed in rather than
            // themeName.
            if (themeMode.equals(ThemeMode.LIGHT)) {
                if (settings.lightTextColor == null) {
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.text_color_light));
                    summaryText.setTextColor(ContextCompat.getColor(this, R.color.text_color_light));
                } else {
                    titleText.setTextColor(settings.lightTextColor);
                    summaryText.setTextColor(settings.lightTextColor);
                }
            } else if (themeMode.equals(ThemeMode.DARK)) {
                if (settings.darkTextColor == null) {
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.text_color_dark));
                    summaryText.setTextColor(ContextCompat.getColor(this, R.color.text_color_dark));
                } else {
                    titleText.setTextColor(settings.darkTextColor);
                    summaryText.setTextColor(settings.darkTextColor);
                }
            }

            if (prefKey.getIconResId() != null) {
                ImageView imageView = view.findViewById(R.id.preference_image_imageview);
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), prefKey.getIconResId(), null);
                drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
