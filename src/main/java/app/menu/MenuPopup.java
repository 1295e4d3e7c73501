/*
 * Shows a popup at the bottom of the screen that lays out MenuItem objects as a grid of
 * icon-and-caption cells and passes taps to a MenuItemClickListener. The caller sets the items and
 * then calls show with an anchor view. show inflates the layout, picks a column count from the
 * display orientation, works out an icon tint from the theme and accent, and fills a TableLayout
 * row by row. The showing flag and the popup reference are shared state: setItems refuses changes
 * while showing is set, and dismiss clears both so a later show builds a new window.
 */
package app.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.model.ColorPreset;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.util.ArrayList;

import th.com.sentsms.messenger.R;

/**
 * A popup in the bottom of the screen that is used to show the custom
 * menu.
 *
 */
public class MenuPopup {
	
	private MenuItemClickListener listener = null;
	/**
	 * Column counts per orientation; show uses the landscape count when the display is wider than
	 * it is tall.
	 */
	private int portraitColumns = 3;
	private int landscapeColumns = 6;
	/**
	 * Static, so every popup shares it: the number of days after the special item was last touched
	 * before its attention dot shows again.
	 */
	private static int cooldownDays = 7;
	private Context context = null;
    private LayoutInflater inflater = null;
    private PopupWindow popup = null;
    private ArrayList<MenuItem> items = null;
    private boolean showing = false;
    private boolean dismissOnClick = true;
    private int rows = 0;
    /**
     * These three are read from AppState once, when the popup is constructed, so later theme or
     * font changes only reach popups created afterwards.
     */
    private Typeface typeface = AppState.getFontTypeface();
    ThemeMode theme = AppState.getThemeMode();
    ColorPreset accent = AppState.getSavedTheme() != null ? AppState.getSavedTheme() : AppState.getThemeColor();
	
	/**
	 * Sets whether the menu should close when an item
	 * is clicked.
	 * 
	 * @param value true to close the menu on click.
	 */
	public void setDismissOnClick(boolean value) {
		dismissOnClick = value;
	}
    
    /**
     * Creates a new popup window.
     */
    public MenuPopup(Context context, MenuItemClickListener listener, LayoutInflater inflater) {
    	this.listener = listener;
    	items = new ArrayList<MenuItem>();
    	this.context = context;
        this.inflater = inflater;
    }
    
    public boolean isShowing() {
        return showing;
    }
    
    /**
     * Sets the items to be displayed in the menu.
     * 
     */
    public synchronized void setItems(final ArrayList<MenuItem> items) throws Exception {
    	
    	// showing stays set from the start of show until dismiss, so the list can only be replaced
    	// between those calls.
    	if (showing) {
    		throw new Exception("Menu list may not be modified while menu is displayed.");
    	}
    	
    	this.items = items;
    }
    
    /**
     * Opens the popup window.
     */
    public synchronized void show(View anchorView) {
    	// The flag is set before the early returns, so an empty list or a repeated call still
    	// leaves the menu marked as showing until dismiss is called.
    	showing = true;
    	final int count = items.size();
    	if (count < 1) {
    		return;
    	} else {
    		// An existing window means show was already called, so no second popup is built.
    		if (popup != null) {
    			return;
    		}
    	}
        
    	//Which orientation?
    	Display display = ((WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
    	boolean landscape = display.getWidth() > display.getHeight();
    	
        final View layout = inflater.inflate(R.layout.custom_menu,null);
        popup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        
        // The popup width is set to the display width in pixels.
        popup.setWidth(display.getWidth());
        popup.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        
        int columns = this.portraitColumns;
    	if (landscape) {
    		columns = landscapeColumns;
    	}
    	
    	// Rows are the ceiling of count over columns; for example 7 items in 3 columns gives 7 / 3
    	// = 2, and remainder 1 adds a row, for 3; 2 items gives 1 row.
    	if (count < columns) {
    		rows = 1;
    	} else {
    		rows = count / columns;
    		if (count % columns != 0) {
    			rows ++;
    		}
    	}
    	
    	final TableLayout table = (TableLayout) layout.findViewById(R.id.custom_menu_table);
    	// Clears any children already in the inflated table before the rows are built.
    	table.removeAllViews();
    	
    	final int lightText = context.getResources().getColor(R.color.text_color_light);
    	final int darkText =  context.getResources().getColor(R.color.text_color_dark);
    	int iconTint = Color.WHITE;
    	if (ThemeMode.LIGHT.equals(theme)) {
    		// for light theme, use a predefined gray tint if the accent is part of the
    		// default theme palette. Otherwise the accent color is used as tint.
    		if (AppState.getThemePalette().contains(accent)) {
    			// gray
    			iconTint = Color.parseColor("#5D5D5D");
    		} else {
    			float[] hsv = new float[3];
    			Color.colorToHSV(accent.getColor(), hsv);
    			hsv[1] = hsv[1]*1.4f;
    			hsv[2] = hsv[2]*0.81f;
				iconTint = accent.getColor();
			}
    	} else if (ThemeMode.DARK.equals(theme)) {
    		iconTint = Color.parseColor("#FFFFFF");
    	} else {
    		// other theme modes use white as default tint color
    		iconTint = Color.WHITE;
    	}
	
    	for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
    		final TableRow row = new TableRow(context);
			WindowManager.LayoutParams rowParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(rowParams);
    		for (int colIndex = 0; colIndex < columns; ++colIndex) {

    			// Items fill the grid row by row; with 3 columns, row 1 and column 2 maps to index
    			// 5. The break stops the last, partly filled row.
    			final int index = rowIndex * columns + colIndex;
    			if (index >= count) {
    				break;
    			}
    			
    			final MenuItem item = items.get(index);
    			
    			
    			View vw = null;
    			// An item with this id is skipped. Its index is still used up, so its row has one
    			// cell fewer.
    			if (item.getId() == 9765433) {
    				// This shouldn't be available
    				continue;
    			} else if (item.getId() == 43643322) {
    				// add in the "More Apps" option
    				vw = inflater.inflate(R.layout.custom_menu_more_apps_item, null);
					final View attentionView = vw.findViewById(R.id.attention_circle_view);
					// The dot takes the icon tint, with saturation and brightness each scaled by
					// 1.613.
					float[] hsv = AppUtils.colorToHsv(iconTint);
					hsv[1] *= 1.613f;
					hsv[2] *= 1.613f;
					attentionView.getBackground().setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);
					// show attention indicator if the cooldown period has passed
					// since the item was last touched
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					final long lastTouched = prefs.getLong("ltmaiwc", -1L);
					final long now = System.currentTimeMillis();
					boolean showAttention;
					// A missing timestamp, a timestamp in the future, or a gap of more than 7 ×
					// 86,400,000 = 604,800,000 ms at the default cooldown turns the dot on.
					if (lastTouched == -1L || lastTouched > now || now
							- lastTouched > cooldownDays * 24 * 60 * 60 * 1000L) {
						showAttention = true;
					} else {
						showAttention = false;
					}
					
					// An active trial turns the dot on whatever the cooldown, but the online and
					// ads checks below still apply.
					if (AppState.getTrialActive()) {
						showAttention = true;
					}
					
					if (showAttention && AppUtils.isOnline() && MessengerUtils.shouldShowAds()) {
						attentionView.setVisibility(View.VISIBLE);
					} else {
						// INVISIBLE keeps the dot's space, so the cell layout does not change.
						attentionView.setVisibility(View.INVISIBLE);
					}
					vw.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							attentionView.setVisibility(View.INVISIBLE);
							if (AppUtils.isOnline()) {
								// The touch time is stored only while online, so touches made
								// offline do not restart the cooldown.
								prefs.edit().putLong("ltmaiwc", System.currentTimeMillis()).commit();
							}
							// Returning false leaves the event unconsumed, so the cell's click
							// listener still gets it.
							return false;
						}
					});
    			} else {
    				vw = inflater.inflate(R.layout.custom_menu_item,null);
    			}
    			// The cell background must be a StateListDrawable whose first child is a
    			// GradientDrawable; that child is filled with the theme-adjusted accent color.
    			StateListDrawable stateListDrawable = (StateListDrawable) vw.getBackground();
    			GradientDrawable background = (GradientDrawable) MessengerUtils.getStateChild(stateListDrawable, 0);
    			background.setColor(MessengerUtils.adjustColorForTheme(MessengerUtils.getColorForCurrentTheme(accent)));
    			final TextView txt = (TextView) vw.findViewById(R.id.custom_menu_item_caption);
        		txt.setText(item.getCaption());
        		// Text color follows the theme mode string in the config store; for any other mode
        		// the layout's own color is kept.
        		if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
            		txt.setTextColor(lightText);
            	} else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
            		txt.setTextColor(darkText);
            	}
        		if(typeface != null){
        			txt.setTypeface(typeface);
        			
        		}
        		
        		final ImageView iconView = (ImageView) vw.findViewById(R.id.custom_menu_item_icon);
        		iconView.setImageResource(item.getIconRes());
        		// setScaleX needs Honeycomb or later; a scale of -1 flips the icon horizontally.
        		if(item.isMirrored() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
        			iconView.setScaleX(-1f);
        		}
        		// colorize icon with the computed tint
        		iconView.getDrawable().setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);
        		
        		vw.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener runs before the popup closes, and the constructor must have
						// been given a listener that is not null.
						listener.onItemClick(item);
						if (dismissOnClick) {
							dismiss();
						}
					}
				});

        		row.addView(vw);
        		// spread the items evenly over the row
        		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vw.getLayoutParams();
        		// With width 0 and weight 1 for every cell, the cells share the row width equally.
        		// A short last row still spreads its cells across the full width.
        		layoutParams.width = 0;
        		layoutParams.weight = 1f;
    		}
    		// Each row is added only after all of its cells are built.
    		table.addView(row);
    	}
    }
    
    /**
     * Closes the popup window.
     */
    public synchronized void dismiss() {
    	// Clearing the popup reference lets the next show build a fresh window, and clearing the
    	// flag lets setItems change the list again.
    	showing = false;
    	if (popup != null) {
    		popup.dismiss();
    		popup = null;
    	}
    }
    
    /**
     * Listener to wait for click events.
     *
     */
    public interface MenuItemClickListener {
    	/**
    	 * Callback to know that an item has been clicked.
    	 * 
    	 * @param item The menu item that has been clicked.
    	 */
    	void onItemClick(MenuItem item);
    }

}
