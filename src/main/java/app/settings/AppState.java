/*
 * Keeps process-wide settings and cached data in static fields: block and allow lists, theme color
 * and palette, font, ad queues, navigation items and required permissions. Getters return the live
 * objects, so a caller that changes a returned map or list changes it for every reader, while
 * setters swap the whole reference. The static initializer fills one empty concurrent queue per
 * ServerEnvironment, twelve palette presets and three runtime permissions before any getter can
 * run. Apart from the queues and the Vector of nav items, the collections are plain HashMap or
 * ArrayList with no locking.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;

import app.contact.MmsMessage;
import app.model.ColorPreset;
import app.model.ServerEnvironment;
import app.model.ThemeMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppState {

    /**
     * Stays null until setAppContext runs.
     */
    private static Context appContext;
    public static Context getAppContext() {
        return appContext;
    }
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Keyed by phone number; the adapter checks keys only, so the values play no part there.
     */
    private static Map<String, String> blacklistNumbers = new HashMap<String, String>();
    public static Map<String, String> getBlacklistNumbers() {
        return blacklistNumbers;
    }
    public static void setBlacklistNumbers(Map<String, String> blacklistedNumbers) {
        AppState.blacklistNumbers = blacklistedNumbers;
    }
    
    /**
     * Keys are regular expressions that the adapter matches against whole phone numbers.
     */
    private static Map<String, String> blacklistPatterns = new HashMap<String, String>();
    public static Map<String, String> getBlacklistPatterns() {
        return blacklistPatterns;
    }
    public static void setBlacklistPatterns(Map<String, String> blacklistedPatterns) {
        AppState.blacklistPatterns = blacklistedPatterns;
    }

    /**
     * Has no setter, so callers fill the map that the getter returns.
     */
    private static Map<String, String> whitelistNumbers = new HashMap<String, String>();
    public static Map<String, String> getWhitelistNumbers() {
        return whitelistNumbers;
    }

    private static Map<String, String> whitelistPatterns = new HashMap<String, String>();
    public static Map<String, String> getWhitelistPatterns() {
        return whitelistPatterns;
    }

    /**
     * Stays -1 until a record id is stored.
     */
    private static long lastRecordId = -1;
    public static long getLastRecordId() {
        return lastRecordId;
    }
    public static void setLastRecordId(long newRecordId) {
        AppState.lastRecordId = newRecordId;
    }

    /**
     * Filled by the static block with the phone-state, contacts and SMS read permissions.
     */
    private static List<String> requiredPermissions = new ArrayList<String>();
    public static List<String> getRequiredPermissions() {
        return requiredPermissions;
    }

    /**
     * Defaults to SKY_BLUE, which the adapter turns into its row background color.
     */
    private static ColorPreset themeColor = ColorPreset.SKY_BLUE;
    public static ColorPreset getThemeColor() {
        return themeColor;
    }
    public static void setThemeColor(ColorPreset theme) {
        AppState.themeColor = theme;
    }
    /**
     * Returns the list filled in the static block, in the order added there.
     */
    public static List<ColorPreset> getThemePalette() {
        return themePalette;
    }

    private static Typeface fontTypeface;
    public static Typeface getFontTypeface() {
        return fontTypeface;
    }
    public static void setFontTypeface(Typeface font) {
        AppState.fontTypeface = font;
    }

    private static MmsMessage configStore;
    public static MmsMessage getConfigStore() {
        return configStore;
    }
    public static void setConfigStore(MmsMessage configStore) {
        AppState.configStore = configStore;
    }

    private static List<NavItem> navItems = new Vector<NavItem>();
    public static List<NavItem> getNavItems() {
        return navItems;
    }

    /**
     * Declared below its getter, but static field initializers and the static block run in source
     * order, so this list exists before the block adds to it.
     */
    private static List<ColorPreset> themePalette = new ArrayList<>();
    
    private static ColorPreset savedTheme;
    public static ColorPreset getSavedTheme() {
        return savedTheme;
    }
    public static void setSavedTheme(ColorPreset colorPreset) {
        savedTheme = colorPreset;
    }

    private static boolean premiumUnlocked;
    public static void setPremiumUnlocked(boolean premiumUnlocked) {
        AppState.premiumUnlocked = premiumUnlocked;
    }
    public static boolean getPremiumUnlocked() {
        return premiumUnlocked;
    }
    
    /**
     * Private with no setter, so it keeps its default of false.
     */
    private static boolean trialActive;
    public static boolean getTrialActive() {
        return trialActive;
    }
    
    private static long lastUpdateTime;
    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }
    public static void setLastUpdateTime(long lastUpdateTime) {
        AppState.lastUpdateTime = lastUpdateTime;
    }
    
    private static ThemeMode themeMode;
    public static ThemeMode getThemeMode() {
        return themeMode;
    }
    public static void setThemeMode(ThemeMode themeMode) {
        AppState.themeMode = themeMode;
    }
    
    private static boolean adsDisabled;
    public static boolean getAdsDisabled() {
        return adsDisabled;
    }
    public static void setAdsDisabled(boolean adsDisabled) {
        AppState.adsDisabled = adsDisabled;
    }

    /**
     * After class initialization every ServerEnvironment maps to its own ConcurrentLinkedQueue, as
     * long as no caller removes or replaces an entry.
     */
    private static Map<ServerEnvironment, Queue<CachedAd>> adQueues = new HashMap<ServerEnvironment, Queue<CachedAd>>();
    public static Map<ServerEnvironment, Queue<CachedAd>> getAdQueues() {
        return adQueues;
    }
    
    static {
        for (ServerEnvironment environment : ServerEnvironment.values()) {
            adQueues.put(environment, new ConcurrentLinkedQueue<CachedAd>());
        }
        
        themePalette.add(ColorPreset.MAUVE);
        themePalette.add(ColorPreset.SEA_BLUE);
        themePalette.add(ColorPreset.MINT_GREEN);
        themePalette.add(ColorPreset.LAWN_GREEN);
        themePalette.add(ColorPreset.GOLD_GREEN);
        themePalette.add(ColorPreset.SUN_YELLOW);
        themePalette.add(ColorPreset.YELLOW);
        themePalette.add(ColorPreset.HONEY);
        themePalette.add(ColorPreset.ROSE);
        themePalette.add(ColorPreset.MILK_WHITE);
        themePalette.add(ColorPreset.PLATINUM);
        themePalette.add(ColorPreset.SILVER);

        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requiredPermissions.add(Manifest.permission.READ_CONTACTS);
        requiredPermissions.add(Manifest.permission.READ_SMS);
    }
    
}
