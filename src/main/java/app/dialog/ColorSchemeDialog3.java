/*
 * Shows a grid of every ColorPreset plus a night mode switch, previews each choice live on the
 * dialog and on the MainActivity behind it, and persists the result when closed. The constructor
 * reads the current preset and theme mode from AppState. onCreate builds the grid and wires cell
 * clicks and the switch to selectScheme, which changes AppState in memory and recolors the views.
 * OK and back both lead to saveAndRestart, which writes the config store, saves it through
 * SettingsStore and replaces the running MainActivity with a new one. theme, selectedScheme and
 * selectedView are shared by these methods and hold the last previewed choice.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.SettingsStore;
import app.model.ColorPreset;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;

import co.caldeto.messenger.activity.BaseActivity;
import co.caldeto.messenger.activity.MainActivity;

import th.com.sentsms.messenger.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class ColorSchemeDialog3 extends BaseDialog {

    /**
     * Host activity, used to inflate cells, to preview theme changes and to be finished on save.
     */
    MainActivity activity;
    SharedPreferences prefs;

    RelativeLayout parentLayout;
    TextView titleView;
    TextView nightModeLabel;
    TableLayout schemesTable;
    SwitchButton nightModeSwitch;
    Button okButton;
    GradientDrawable background;

    ThemeMode theme;
    /**
     * Preset currently chosen. When the grid is built, each ColorPreset is compared with it by
     * identity to pick the highlighted cell.
     */
    ColorPreset selectedScheme;
    /**
     * Cell of the chosen preset. It stays null until a cell matches selectedScheme or is clicked.
     */
    View selectedView;
    /**
     * Every preset cell, in ColorPreset order. Padding cells are left out, so selectScheme never
     * recolors them.
     */
    List<View> schemeViews;

    /**
     * Platform light and dark backgrounds, read once in the constructor and used to reset
     * unselected cells and the table.
     */
    private int lightBackground;
    private int darkBackground;

    public ColorSchemeDialog3(final MainActivity context) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        activity = context;
        lightBackground = context.getResources().getColor(android.R.color.background_light);
        darkBackground = context.getResources().getColor(android.R.color.background_dark);
        selectedScheme = AppState.getThemeColor();
        theme = AppUtils.findByValue(ThemeMode.values(), AppState.getConfigStore().themeMode);
        schemeViews = new ArrayList<>();
    }

    /**
     * Persists the previewed choice. AppState and both config store fields are updated before
     * SettingsStore saves. The dialog then closes, the current MainActivity finishes and a fresh
     * one starts, so the new theme applies from its creation.
     */
    private void saveAndRestart() {
        AppState.setThemeColor(selectedScheme);
        AppState.setThemeMode(theme);
        AppState.getConfigStore().themeMode = theme.value();
        AppState.getConfigStore().colorScheme = selectedScheme.value();

        SettingsStore.getInstance().save(AppState.getConfigStore());
        dismiss();
        activity.finish();
        // commit writes the flag synchronously, so it is stored before the new MainActivity is
        // launched.
        prefs.edit().putBoolean("csds", true).commit();
        Intent intent = new Intent(getContext(), MainActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Back does not cancel: it saves and restarts exactly like OK.
     */
    @Override
    public void onBackPressed() {
        saveAndRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view fields are read right after this call, so the layout and its bound views must
        // exist once it returns.
        super.createLayout(savedInstanceState, R.layout.color_selection_dialog);

        nightModeSwitch.getBackDrawable().setColorFilter(Color.parseColor("#CFCFCF"), PorterDuff.Mode.SRC_ATOP);
        // Without the dim, the MainActivity behind stays fully visible while selectScheme previews
        // colors on it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        if (ThemeMode.LIGHT.equals(theme)) {
            background = (GradientDrawable) getContext().getResources().getDrawable(th.com.sentsms.messenger.R.drawable.dialog_light_background);
        }
        else if (ThemeMode.DARK.equals(theme)) {
            background = (GradientDrawable) getContext().getResources().getDrawable(th.com.sentsms.messenger.R.drawable.dialog_dark_background);
            // The switch listener is attached further down, so checking it here sets the initial
            // state without calling selectScheme.
            nightModeSwitch.setChecked(true);
        }
        titleView.setText(th.com.sentsms.messenger.R.string.color_selection);
        getWindow().setBackgroundDrawable(background);

        // Seven cells per row in portrait, fourteen in landscape.
        int numColumns = 7;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numColumns = 14;
        }

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int dialogWidth = displayMetrics.widthPixels;
        int dialogHeight = displayMetrics.heightPixels;

        // The table spans six sevenths of the screen width, or of the height in landscape. For
        // 1080 pixels that is 1080*6/7 = 925, so cells start at 925/7 = 132 pixels in portrait or
        // 925/14 = 66 in landscape.
        int tableWidth = dialogWidth * 6 / 7;
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tableWidth = dialogHeight * 6 / 7;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow currentRow = null;
        int index = 0;
        for (final ColorPreset preset : ColorPreset.values()) {
            // A new row starts at index 0 and after every numColumns items, so currentRow is set
            // before the first addView.
            if (index % numColumns == 0) {
                currentRow = new TableRow(activity);
                currentRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                currentRow.setOrientation(LinearLayout.VERTICAL);
                schemesTable.addView(currentRow);
            }

            final View schemeView = inflater.inflate(R.layout.color_scheme_item, null);
            schemeViews.add(schemeView);
            View schemeColor = schemeView.findViewById(th.com.sentsms.messenger.R.id.color_scheme_view);
            schemeColor.setBackgroundColor(preset.getColorValue());
            // The starting preset gets the gray highlight and becomes selectedView. If none
            // matches, selectedView stays null.
            if (preset == selectedScheme) {
                selectedView = schemeView;
                schemeView.setBackgroundColor(Color.parseColor("#CACACA"));
            }
            schemeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectScheme(preset, schemeView);
                }
            });

            // The given size fixes the cell height. The width is then replaced by zero width with
            // weight 1, so all cells in a row share its width equally.
            currentRow.addView(schemeView, tableWidth / numColumns, tableWidth / numColumns);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) schemeView.getLayoutParams();
            params.width = 0;
            params.weight = 1;
            ++index;
        }
        // Pad the last row with transparent cells so its items keep the same width
        if (ColorPreset.values().length % numColumns > 0) {
            // For example, 30 presets in 7 columns leave 30 % 7 = 2 cells in the last row, so 7 -
            // 2 = 5 empty cells are added. These have no click listener and are not in
            // schemeViews.
            int numEmpty = numColumns - ColorPreset.values().length % numColumns;
            for (int i = 0; i < numEmpty; i++) {
                final View emptyView = inflater.inflate(R.layout.color_scheme_item, null);
                emptyView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                currentRow.addView(emptyView, tableWidth / numColumns, tableWidth / numColumns);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyView.getLayoutParams();
                params.width = 0;
                params.weight = 1;
            }
        }
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the mode matching the new switch state, then reruns selectScheme with the
                // current choice so every view is recolored for that mode.
                if (nightModeSwitch.isChecked()) {
                    theme = ThemeMode.DARK;
                }
                else {
                    theme = ThemeMode.LIGHT;
                }
                selectScheme(selectedScheme, selectedView);

                if (ThemeMode.LIGHT.equals(theme)) {
                    titleView.setTextColor(getContext().getResources().getColor(th.com.sentsms.messenger.R.color.text_color_light));
                    nightModeLabel.setTextColor(getContext().getResources().getColor(th.com.sentsms.messenger.R.color.text_color_light));
                }
                else if (ThemeMode.DARK.equals(theme)) {
                    titleView.setTextColor(getContext().getResources().getColor(th.com.sentsms.messenger.R.color.text_color_dark));
                    nightModeLabel.setTextColor(getContext().getResources().getColor(th.com.sentsms.messenger.R.color.text_color_dark));
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndRestart();
            }
        });
    }

    /**
     * Previews scheme without saving. AppState holds the mode and color in memory, and only the
     * config store's themeMode string changes. Then the cells, dialog frame, dialog views, host
     * activity, table and switch are recolored.
     */
    private void selectScheme(final ColorPreset scheme, View originalView) {
        final ThemeMode theme = this.theme;
        AppState.setThemeMode(theme);
        AppState.setThemeColor(scheme);
        // applyDialogStyle below reads this config store value to pick the fill color, so it must
        // be set first.
        AppState.getConfigStore().themeMode = theme.value();
        if (selectedView != null) {
            if (theme.equals(ThemeMode.LIGHT)) {
                selectedView.setBackgroundColor(lightBackground);
            }
            else {
                selectedView.setBackgroundColor(darkBackground);
            }
        }
        // All cells are reset to the mode background before the new one is highlighted.
        for (View v : schemeViews) {
            if (theme.equals(ThemeMode.LIGHT)) {
                v.setBackgroundColor(lightBackground);
            }
            else if (theme.equals(ThemeMode.DARK)) {
                v.setBackgroundColor(darkBackground);
            }
        }
        selectedScheme = scheme;
        selectedView = originalView;
        originalView.setBackgroundColor(Color.parseColor("#CACACA"));

        int backgroundColor = scheme.getColorValue();

        // The shared background drawable gets a border in the preset color and a fill for the
        // current mode.
        applyDialogStyle(background, backgroundColor, getContext());

        BaseActivity.applyThemeToViews(parentLayout, scheme);

        // Refreshes the MainActivity behind the dialog so the choice shows there as well.
        activity.applyThemeChange();

        if (theme.equals(ThemeMode.LIGHT)) {
            schemesTable.setBackgroundColor(lightBackground);
        } else {
            schemesTable.setBackgroundColor(darkBackground);
        }
        int switchColor = scheme.getColorValue();
        // Presets in the theme palette get a fixed gray switch track instead of their own color.
        if (AppState.getThemePalette().contains(scheme)) {
            switchColor = Color.parseColor("#5D5D5D");
        }
        ((StateListDrawable) nightModeSwitch.getBackDrawable()).setColorFilter(switchColor, PorterDuff.Mode.SRC_ATOP);

        // ORing with 0xFF000000 forces full alpha, so the thumb is opaque whatever alpha the color
        // had; for example, 0x80336699 becomes 0xFF336699.
        int thumbColor = switchColor | 0xFF000000;

        nightModeSwitch.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Styles the given GradientDrawable. The border takes backgroundColor at the
     * dialog_border_width size, and the fill follows the stored themeMode string. For any value
     * other than light or dark, the fill is left unchanged.
     */
    public static void applyDialogStyle(GradientDrawable background, int backgroundColor, Context context) {
        background.setStroke(context.getResources().getDimensionPixelSize(th.com.sentsms.messenger.R.dimen.dialog_border_width), backgroundColor);
        if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            background.setColor(context.getResources().getColor(R.color.background_light));
        } else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            background.setColor(context.getResources().getColor(R.color.background_dark));
        }
    }

    /**
     * Looks up each view field by id from the inflated layout, for use by onCreate and
     * selectScheme.
     */
    @Override
    protected void bindViews() {
        parentLayout = findViewById(th.com.sentsms.messenger.R.id.parent_relativelayout);
        titleView = findViewById(th.com.sentsms.messenger.R.id.dialog_title_textview);
        schemesTable = findViewById(th.com.sentsms.messenger.R.id.color_schemes_tablelayout);
        nightModeLabel = findViewById(th.com.sentsms.messenger.R.id.night_mode_textview);
        nightModeSwitch = findViewById(th.com.sentsms.messenger.R.id.night_mode_switchbutton);
        okButton = findViewById(th.com.sentsms.messenger.R.id.ok_button);
    }
}
