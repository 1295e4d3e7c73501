/*
 * Base for the app's themed dialogs. A subclass calls createLayout from its onCreate with a layout
 * id. That inflates the layout, paints the window and views with the current color preset, applies
 * the app typeface, and only then calls the subclass's bindViews to look up its views. The light
 * or dark dialog style is picked at construction from the stored theme mode, and onContentChanged
 * sets the window width to six sevenths of a screen side.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.callback.IoRunnable;
import app.model.ColorPreset;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import co.caldeto.messenger.activity.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import th.com.sentsms.messenger.R;

public abstract class BaseDialog extends Dialog {
	/**
	 * Read once at construction; when null, createLayout skips the typeface pass.
	 */
	Typeface typeface;
	
	public BaseDialog(Context context, int theme) {
		super(context, theme);
		typeface = AppState.getFontTypeface();
	}
	
	public BaseDialog(Context context) {
		// Any theme mode other than the light value, including null, selects the dark dialog
		// style.
		this(context, ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode) ? R.style.dialog_light_theme : R.style.dialog_dark_theme);
	}
    
    protected void createLayout(Bundle savedInstanceState, int layoutId) {
    	super.onCreate(savedInstanceState);
    	MessengerUtils.applyThemeToViews(getContext());
    	// A window feature must be requested before setContentView adds content, so this step has
    	// to stay ahead of it.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	View layout = LayoutInflater.from(getContext()).inflate(layoutId, null);
        setContentView(layout);
        applyTheme(layout);
        if (typeface != null) {
        	BaseActivity.applyTypeface((ViewGroup) layout, typeface);
        }
        // Runs last so subclasses find their views already inflated, themed and given the
        // typeface.
        bindViews();
    }
    
    protected abstract void bindViews();
    
    private void applyTheme(View layout) {
        // An exception in any of these steps stops the remaining ones and does not reach
        // createLayout.
        try {
            //resolve theme color
            ColorPreset color;
            // A saved preset wins over the default theme color.
            if (AppState.getSavedTheme() != null) {
                color = AppState.getSavedTheme();
            } else {
                color = AppState.getThemeColor();
            }

            //apply background color
            GradientDrawable background;
            if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
                background = (GradientDrawable) AppUtils.getDrawableCompat(layout.getContext(), R.drawable.dialog_light_background);
            } else {
                background = (GradientDrawable) AppUtils.getDrawableCompat(layout.getContext(), R.drawable.dialog_dark_background);
            }
            Resources res = layout.getContext().getResources();
            // The border takes the preset's color, and its width comes from a dimension resource
            // converted to whole pixels.
            background.setStroke(res.getDimensionPixelSize(R.dimen.dialog_border_width), color.getColorValue());
            getWindow().setBackgroundDrawable(background);
            
            BaseActivity.applyThemeToViews((ViewGroup) layout, color);
        } catch (Exception ex) {
        	
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        
        // Runs when setContentView is called inside createLayout, so this sizing is in place
        // before bindViews; a subclass may set the layout again afterwards.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int width;
        int height;
        int ori = getContext().getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_PORTRAIT) {
            // Integer math multiplies first: a 1080-pixel-wide portrait screen gives 1080 * 6 / 7
            // = 925.
            width = screenWidth * 6 / 7;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // In landscape the width is taken from the screen height, e.g. 1080 high gives 925, so
            // the dialog does not stretch across the long side.
            width = screenHeight * 6 / 7;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        getWindow().setLayout(width, height);
    }
    
    public void runSafely(IoRunnable runnable) {
        AppUtils.runSafely(runnable);
    }
    
    /**
     * Package-visible and shared by every subclass; RateAppDialog logs through it.
     */
    static Logger logger = LoggerFactory.getLogger("kite");
    
    public static void showSuccessToast(int messageId) {
        AppUtils.showSuccessToast(messageId);
    }
}
