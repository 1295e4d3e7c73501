/*
 * Serves as the common base for the app's screens: it sets up theme and permissions, starts the ad
 * SDKs, tints views to the chosen color preset, and runs a shared popup menu that includes backup
 * and restore. Startup goes through onCreate or createWithLayoutAndTitle. These set the window
 * theme and send the user to the permissions screen when a runtime permission is missing;
 * otherwise they create the preferences and main-thread handler that later background work posts
 * its results through. Menu choices land in onMenuItemSelected. Backup and restore then continue
 * either through the system document pickers, whose results return to onActivityResult under this
 * class's request codes, or through direct file access on older platforms.
 */
package co.caldeto.messenger.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.cache.MessageDao2;
import app.callback.IoRunnable;
import app.dialog.ListDialog;
import app.exception.AppException;
import app.menu.MenuItem;
import app.menu.MenuPopup;
import app.model.ColorPreset;
import app.model.ServerEnvironment;
import app.model.ThemeMode;
import app.settings.AppState;
import app.settings.NavItem;
import app.util.AppUtils;
import app.util.LoadingFlag;
import app.util.MessengerUtils;
import app.util.TextFieldBackground;

import co.caldeto.messenger.customview.ColoredButton;
import co.caldeto.messenger.customview.PreferenceLayout;

import com.appbrain.AppBrain;
import com.facebook.ads.AdSettings;
import com.kyleduo.switchbutton.SwitchButton;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.InMobiGDPR;
import com.mopub.mobileads.MintegralAdapterConfiguration;
import com.mopub.mobileads.MoPubInterstitial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import th.com.sentsms.messenger.R;

public abstract class BaseActivity extends Activity {

	/**
	 * Shared by every screen and by the static helpers; failures while theming or restoring are
	 * logged here.
	 */
	static Logger log = LoggerFactory.getLogger("kite");

	/**
	 * Created lazily by toggleMenu on the first menu key press and reused afterwards, so its item
	 * list is fixed at that moment. onBackPressed and onConfigurationChanged act on it only while
	 * it is showing.
	 */
	MenuPopup popupMenu;
	/**
	 * Set by createWithLayoutAndTitle before setContentView so that onContentChanged, which that
	 * call triggers, can fill the custom title bar; null leaves the title untouched.
	 */
	private Integer titleResId;
	/**
	 * Set at the same time as titleResId; null skips setting the title-bar icon.
	 */
	private Integer iconResId;
	/**
	 * Assigned only when startup passes the permission check; backup, restore and the ad consent
	 * callback read it.
	 */
	private SharedPreferences prefs;
	/**
	 * Created on the main thread during startup, so runnables posted from worker threads show
	 * their toasts and dialogs on the UI thread. Like prefs, it stays null when startup redirects
	 * to the permissions screen.
	 */
	private Handler handler;
	/**
	 * Static, so it reflects the ad SDK state for the whole process rather than one screen; set
	 * true by the initialization callback and read through isAdsInitialized.
	 */
	private static boolean sdkInitialized = false;
	/**
	 * Holds the latest result of MessengerUtils.applyThemeToViews. It is refreshed in
	 * onCreateView, in onCreate before Honeycomb, and when the menu is shown on those versions.
	 */
	protected boolean legacyTheme;
	/**
	 * Read once when the activity object is built; onPostCreate applies it to the content tree
	 * only when it is non-null.
	 */
	Typeface typeface = AppState.getFontTypeface();

	/**
	 * Called by createWithLayoutAndTitle right after the content view is set, so subclasses can
	 * look up their views there.
	 */
	abstract void initViews();

	@Override
	public void onBackPressed() {
		// A showing popup consumes the back press, so the first press closes the menu and only a
		// second one leaves the screen.
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
			return;
		}
		super.onBackPressed();
	}

	private void startBackup() {
		// Lollipop and later let the user pick a directory tree, and the backup is written in
		// onActivityResult under REQUEST_CODE_PICK_BACKUP_DIR. Older versions write the backup
		// straight away on a worker thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
			startActivityForResult(intent, REQUEST_CODE_PICK_BACKUP_DIR);
		} else {
			runWithProgress(new Runnable() {
				@Override
				public void run() {
					final File dir = MessengerUtils.createManualBackup();
					// The toast is posted back through the handler because this runnable runs on
					// the executor thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showSuccessToast(R.string.backup_made, dir.getAbsolutePath());
						}
					});
				}
			});
		}
	}

	private void initAds() {
		// When ads are off no SDK is started, so sdkInitialized stays false and isAdsInitialized
		// reports false.
		if (!MessengerUtils.shouldShowAds()) {
			return;
		}
		if (!AppUtils.isInstalledFromAmazon()) {
			AppBrain.init(this);
		}
		// The listener runs after the SDK finishes, possibly after this screen has changed state,
		// so the screen-specific work below checks the concrete type and that its adapter exists.
		MoPub.initializeSdk(this, new SdkConfiguration.Builder(ServerEnvironment.DEFAULT.getAppId()).build(), new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				sdkInitialized = true;
				boolean canCollect = MoPub.canCollectPersonalInformation();
				// Consent values are written only when personal data may not be collected. Inside
				// this branch canCollect is false, so the stored flag becomes "1" when no value
				// exists yet, and the dictionary sent to InMobi carries false and "1". An existing
				// stored value is kept.
				if (!canCollect) {
					String isEu = prefs.getString("IABConsent_SubjectToGDPR", null);
					if (isEu == null) {
						isEu = canCollect ? "0" : "1";
						prefs.edit().putString("IABConsent_SubjectToGDPR", isEu).commit();
					}

					// A JSON failure only skips the InMobi consent update; the remaining setup
					// still runs.
					try {
						JSONObject consentObj = new JSONObject();
						consentObj.put("gdpr_consent_available", canCollect);
						consentObj.put("gdpr", canCollect ? "0" : "1");
						InMobiGDPR.setGDPRConsentDictionary(consentObj);
					} catch (JSONException je) {
						/* Ignored */
					}
				}
				// Video autoplay is turned off whether or not consent was given.
				AdSettings.setVideoAutoplay(false);
				AdSettings.setVideoAutoplayOnMobile(false);

				// Once initialization is done, a list screen loads the ad its adapter held back
				// and preloads more ads for the adapter's placement.
				if (BaseActivity.this instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) BaseActivity.this;
					mainActivity.loadInterstitial();
					if (mainActivity.adapter != null) {
						mainActivity.adapter.loadPendingAd();
						MessengerUtils.preloadAds(mainActivity.adapter.getAdPlacement(), BaseActivity.this);
					}
				}
				// A conversation opened from a shortcut gets its own callback once ads are ready.
				// Its message list then loads its held-back ad and preloads more, as the main list
				// does.
				if (BaseActivity.this instanceof ConversationActivity) {
					ConversationActivity conversationActivity = (ConversationActivity) BaseActivity.this;
					if (conversationActivity.openedFromShortcut) {
						conversationActivity.onAdsInitialized();
					}
					if (conversationActivity.messageAdapter != null) {
						conversationActivity.messageAdapter.loadPendingAd();
						MessengerUtils.preloadAds(conversationActivity.messageAdapter.getAdPlacement(), BaseActivity.this);
					}
				}
			}
		});
	}

	private boolean redirectIfPermissionsMissing() {
		// Before Marshmallow, permissions are granted at install time, so no check is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean hasMissing = false;
		List<String> permissions = AppState.getRequiredPermissions();
		// Every required permission is checked; a single denied one is enough to redirect.
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
				hasMissing = true;
			}
		}
		if (hasMissing) {
			// openPermissionsScreen finishes this activity, so callers must stop their setup when
			// this returns true.
			openPermissionsScreen();
			return true;
		}
		return false;
	}

	private boolean checkAdFree() {
		return isAdFree(this);
	}

	/**
	 * Request code matched in onActivityResult to tell a backup-directory pick apart from a
	 * restore pick.
	 */
	private final static int REQUEST_CODE_PICK_BACKUP_DIR = 42100000;

	public static void showMessage(int messageId) {
		AppUtils.showSuccessToast(messageId);
	}

	/**
	 * Reports the process-wide flag, so any screen can ask whether the ad SDK has finished
	 * starting.
	 */
	public static boolean isAdsInitialized() {
		return sdkInitialized;
	}

	/**
	 * Each navigation item gets its tracking call on the handler, spaced 2700 ms apart: with three
	 * items they run at 0, 2700 and 5400 ms. The runnables capture the item objects before the
	 * list is cleared, so clearing it does not cancel them.
	 */
	public void finishWithCleanup() {
		int delay = 0;
		for (final NavItem navItem : AppState.getNavItems()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MessengerUtils.postAdTracking(navItem);
				}
			}, delay);
			delay += 2700;
		}
		AppState.getNavItems().clear();

		// The cache is cleared only when the loading flag is not set; the flag is reset afterwards
		// either way.
		if (!LoadingFlag.getFlag().get()) {
			AppUtils.clearCache();
		}
		LoadingFlag.clear();
		finish();
	}

	void openPermissionsScreen() {
		Intent i = new Intent(this, PermissionsScreenActivity.class);
		// Passes this screen's class name and, when present, the incoming "stlt" flag, then
		// finishes so the permissions screen replaces this one.
		i.putExtra("acls", this.getClass().getName());
		if (getIntent().getBooleanExtra("stlt", false)) {
			i.putExtra("stlt", true);
		}
		startActivity(i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Backup on Lollipop and later: the chosen directory URI is stored and the backup is
		// written there.
		if (requestCode == REQUEST_CODE_PICK_BACKUP_DIR && resultCode == Activity.RESULT_OK) {

			final Uri uri = data.getData();
			// A persistable grant keeps read and write access to the tree after restarts;
			// pickRestoreFile reuses the stored URI as the picker's starting location.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			prefs.edit().putString("buu", uri.toString()).commit();

			runWithProgress(new Runnable() {
				@Override
				public void run() {
					// Runs on the executor. The created document's name is passed through
					// AppUtils.normalizePhoneNumber, and a null result becomes an empty string in
					// the toast.
					final String pathToShow = AppUtils.normalizePhoneNumber(MessengerUtils.createBackupDocument(uri).getName());
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showSuccessToast(R.string.backup_made, pathToShow == null ? "" : pathToShow);
						}
					});
				}
			});
		}
		// Restore: the picked file must end in "hsmsb", the same suffix collectBackupFiles looks
		// for, or an error toast ends the request before any confirmation.
		if (requestCode == REQUESTCODE_RESTORE && resultCode == Activity.RESULT_OK) {
			final Uri uri = data.getData();
			String fileName = AppUtils.getFileName(uri);
			if (!fileName.endsWith("hsmsb")) {
				AppUtils.showErrorToast(R.string.unsupported_file_type);
				return;
			}
			// The database is replaced only after the user confirms; this screen then finishes and
			// MainActivity is started to show the restored data.
			AppUtils.showDialog(R.string.restore_warning, new IoRunnable() {
				@Override
				public void run() throws FileNotFoundException {
					InputStream inputStream = AppState.getAppContext().getContentResolver().openInputStream(uri);
					MessengerUtils.importDatabase(inputStream);
					AppUtils.showSuccessToast(R.string.data_restored);
					finish();
					Intent intent = new Intent(BaseActivity.this, MainActivity.class);
					startActivity(intent);
				}
			}, BaseActivity.this);
		}
	}

	/**
	 * Shows a non-cancelable progress dialog while the task runs on MessengerUtils' executor. An
	 * AppException shows its own message resource and any other exception shows the generic error.
	 * Both toasts go through the handler, and the dialog is dismissed in every case.
	 */
	private void runWithProgress(final Runnable runnable) {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.copying_data));
		progress.setCancelable(false);
		progress.show();
		MessengerUtils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (final AppException appException) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showErrorToast(appException.getMessageResId());
						}
					});
				} catch (Exception e) {
					log.error("");
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.showErrorToast(R.string.error_occurred);
						}
					});
				} finally {
					progress.dismiss();
				}
			}
		});
	}

	/**
	 * Unlike the private overload, this shows no progress dialog; it hands the task to
	 * AppUtils.runSafely.
	 */
	public static void runWithProgress(IoRunnable runnable) {
		AppUtils.runSafely(runnable);
	}

	/**
	 * Request code for the restore document picker, matched in onActivityResult.
	 */
	private final static int REQUESTCODE_RESTORE = 12400000;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Called for each view the inflater creates, so the theme helper runs on every inflation
		// and legacyTheme holds its latest result.
		legacyTheme = MessengerUtils.applyThemeToViews(this);
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		runSafely(new IoRunnable() {

			@Override
			public void run() {
				// Permission request code for backup; the backup starts only if write access to
				// external storage is now granted.
				if (requestCode == 610000000) {

					List<String> missing = new ArrayList<String>();
					if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}

					if (missing.isEmpty()) {
						startBackup();
					}
				}

				// Permission request code for restore; the file picker opens only if write access
				// to external storage is now granted.
				if (requestCode == 430000000) {
					List<String> missing = new ArrayList<String>();

					if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}

					if (missing.isEmpty()) {
						pickRestoreFile(BaseActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Walks parent depth first, descending into readable directories and adding files whose names
	 * end in "hsmsb". A directory that cannot be read is treated like a file and is added only if
	 * its name matches.
	 */
	private static void collectBackupFiles(File parent, Collection<File> target) {
		for (File f : parent.listFiles()) {
			if (f.isDirectory() && f.canRead()) {
				collectBackupFiles(f, target);
			} else {
				if (f.getName().endsWith("hsmsb")) {
					target.add(f);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the window is built with it.
		MessengerUtils.initApp(this);
		setTheme(AppUtils.findByValue(ThemeMode.values(), AppState.getConfigStore().themeMode).getThemeStyleRes());
		checkAdFree();
		super.onCreate(savedInstanceState);
		// On redirect the activity is already finishing; ads are disabled, and prefs and handler
		// stay unset.
		if (redirectIfPermissionsMissing()) {
			AppState.setAdsDisabled(true);
			return;
		}
		// The four-argument onCreateView only exists from Honeycomb on, so older versions run the
		// theme helper here instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			legacyTheme = MessengerUtils.applyThemeToViews(this);
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The ad callback reads prefs, which is already set at this point.
		initAds();
		handler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass has set its content, so the views to tint and the navigation bar
		// exist.
		applyTheme();
		if (typeface != null) {
			// Child 0 of the content frame is the layout root set by setContentView.
			ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
			applyTypeface((ViewGroup) decorView.getChildAt(0), typeface);
		}
	}

	protected void applyTheme() {
		// A saved preset takes precedence over the default theme color.
		ColorPreset theme = AppState.getSavedTheme() != null ? AppState.getSavedTheme() : AppState.getThemeColor();
		updateNavigationColor();
		tintNavigation(theme.getColorValue());
		ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
		applyThemeToViews((ViewGroup) decorView.getChildAt(0), theme);
		// Failures in the overscroll tint are only logged, so the rest of the theming stays in
		// place.
		try {
			AppUtils.tintOverscrollGlow(theme.getColorValue());
		} catch (Exception e) {
			log.error("Error during setting the custom style", e);
		}
	}

	public static void runSafely(final IoRunnable r) {
		AppUtils.runSafely(r);
	}

	private static void openAppStore(Activity activity) {
		try {
			String packageName = activity.getPackageName();
			String url1 = null;
			// Installs reported by AppUtils.isInstalledFromAmazon get the amzn store link; others
			// get the market link only when a market app is available. A failure to open the store
			// shows an error toast.
			if (AppUtils.isInstalledFromAmazon()) {
				url1 = String.format("amzn://apps/android?p=%s", packageName);
			} else {
				if (AppUtils.isMarketAvailable()) {
					url1 = String.format("market://details?id=%s", packageName);
				}
			}
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url1)));
		} catch (Exception e) {
			showToast(R.string.error_occurred);
		}
	}

	/**
	 * Passes no content view, so initViews is not called and the subclass sets its layout itself.
	 */
	protected void createWithLayout(Bundle savedInstanceState, Integer titleResId, Integer iconResId) {
		createWithLayoutAndTitle(savedInstanceState, null, titleResId, iconResId);
	}

	private void refreshMainScreen(final Activity activity) {
		// Marks every message read in the store. Only the main screen reloads its list;
		// onMenuItemSelected finishes other screens afterwards.
		MessageDao2.getInstance().markAllRead();
		if (activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.reloadItems();
		}
	}

	protected void createWithLayoutAndTitle(Bundle savedInstanceState, Integer contentViewResId, Integer titleResId, Integer iconResId) {
		// Mirrors onCreate's setup step for step, but calls the framework onCreate directly rather
		// than this class's onCreate.
		MessengerUtils.initApp(this);
		setTheme(AppUtils.findByValue(ThemeMode.values(), AppState.getConfigStore().themeMode).getThemeStyleRes());
		checkAdFree();
		super.onCreate(savedInstanceState);
		if (redirectIfPermissionsMissing()) {
			AppState.setAdsDisabled(true);
			return;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		initAds();
		handler = new Handler();
		// The custom title feature must be requested before any content is set; onContentChanged
		// later inflates the title layout into it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// These fields must be set before setContentView, whose onContentChanged callback reads
		// them.
		this.titleResId = titleResId;
		this.iconResId = iconResId;
		if (contentViewResId != null) {
			setContentView(contentViewResId);
			initViews();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A showing menu is closed and reopened so it is laid out against the content frame of the
		// new configuration.
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
			ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
			ViewGroup contentFrame = (ViewGroup) decorView.getChildAt(0);
			popupMenu.show(contentFrame);
		}
	}

	public static void showToast(int messageId) {
		AppUtils.showErrorToast(messageId);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Fills the custom title only when a title was given; both lookups expect the title layout
		// with these ids to be in place.
		if (titleResId != null) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			TextView titleText = (TextView) findViewById(R.id.title_textview);
			titleText.setText(titleResId);
		}
		if (iconResId != null) {
			ImageView imageView = (ImageView) findViewById(R.id.icon_imageview);
			imageView.setImageDrawable(getResources().getDrawable(iconResId));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The returned popup is kept so later presses toggle the same menu instead of building
			// a new one.
			popupMenu = toggleMenu(popupMenu, this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void updateNavigationColor() {
		ColorPreset currentTheme = AppState.getSavedTheme() != null ? AppState.getSavedTheme() : AppState.getThemeColor();
		// Presets in the light palette get dark gray navigation items (#5D5D5D) so they stay
		// visible; all others get white.
		boolean isLightColor = AppState.getThemePalette().contains(currentTheme);
		if (isLightColor) {
			setNavigationColor("#5D5D5D");
		} else {
			setNavigationColor("#FFFFFF");
		}
	}

	void tintNavigation(int color) {
		RelativeLayout navBar = (RelativeLayout) findViewById(R.id.top_navigation);
		tintNavigationLayout(color, navBar);
	}

	/**
	 * Lightens the color for the navigation buttons' normal state: saturation is scaled by 0.7 and
	 * value by 1.2, so an HSV of (200, 0.5, 0.5) becomes (200, 0.35, 0.6). Only RelativeLayout
	 * children with a state-list background change, and only their first state drawable.
	 */
	void tintNavigationLayout(int color, RelativeLayout navBar) {
		if (navBar == null) {
			return;
		}
		float[] hsv = AppUtils.colorToHsv(color);
		hsv[1] = hsv[1] * 0.7f;
		hsv[2] = hsv[2] * 1.2f;
		color = Color.HSVToColor(hsv);
		for (int i = 0; i < navBar.getChildCount(); i++) {
			View c = navBar.getChildAt(i);
			if (c instanceof RelativeLayout && c.getBackground() instanceof StateListDrawable) {
				StateListDrawable bg = (StateListDrawable) c.getBackground();
				GradientDrawable mutableProgress = (GradientDrawable) MessengerUtils.getStateChild(bg, 0);
				mutableProgress.setColor(color);
			}
		}
	}

	/**
	 * Walks the tree recursively and restyles known widget types in place. The order of the
	 * instanceof checks matters: CheckBox must come before Button since a CheckBox is a Button,
	 * and ViewGroup comes last so plain containers are only recursed into. An exception is logged
	 * and stops the rest of this level; nested levels have their own catch.
	 */
	public static void applyThemeToViews(ViewGroup parent, final ColorPreset theme) {
		if (parent == null) {
			return;
		}
		try {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View v = parent.getChildAt(i);
				if (v instanceof SwitchButton) {
					SwitchButton switchButton = (SwitchButton) v;
					// Switches and seek bars use the preset color, except light-palette presets,
					// which are swapped for dark gray so the track stays visible.
					StateListDrawable backgroundProgressStates = (StateListDrawable) switchButton.getBackDrawable();
					int color2 = theme.getColorValue();
					boolean isLightColor2 = AppState.getThemePalette().contains(theme);
					if (isLightColor2) {
						color2 = Color.parseColor("#5D5D5D");
					}
					backgroundProgressStates.setColorFilter(color2, PorterDuff.Mode.SRC_ATOP);
				} else if (v instanceof SeekBar) {
					int color2 = theme.getColorValue();
					boolean isLightColor2 = AppState.getThemePalette().contains(theme);
					if (isLightColor2) {
						color2 = Color.parseColor("#5D5D5D");
					}
					AppUtils.tintSeekBar((SeekBar) v, color2);
				} else if (v instanceof Spinner) {
					final Spinner spinner = (Spinner) v;
					// Built per spinner: it picks holo drawables for the current light or dark
					// mode and adds the preset tint while pressed or focused.
					class SpinnerBackground extends StateListDrawable {

						public SpinnerBackground(Context context) {

							super();
							int disabled = 0;
							int focused = 0;
							int def = 0;
							if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
								disabled = R.drawable.spinner_disabled_holo_light_am;
								focused = R.drawable.spinner_focused_holo_light_am;
								def = R.drawable.spinner_default_holo_light_am;

							} else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
								disabled = R.drawable.spinner_disabled_holo_dark_am;
								focused = R.drawable.spinner_focused_holo_dark_am;
								def = R.drawable.spinner_default_holo_dark_am;
							}
							// A StateListDrawable uses the first entry that matches, so the
							// disabled entry comes first and a disabled spinner never shows the
							// enabled art.
							addState(new int[] { -android.R.attr.state_enabled }, context.getResources().getDrawable(disabled));
							addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(focused));
							addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, context.getResources().getDrawable(focused));
							addState(new int[] { android.R.attr.state_enabled }, context.getResources().getDrawable(def));
						}

						private boolean containsState(int[] states, int value) {
							if (states == null)
								return false;
							for (int i = 0; i < states.length; i++) {
								if (states[i] == value)
									return true;
							}
							return false;
						}

						@Override
						protected boolean onStateChange(int[] states) {
							// The tint is applied for pressed or focused states and cleared
							// otherwise; the superclass call still selects the drawable for the
							// new state.
							if (containsState(states, android.R.attr.state_pressed) || containsState(states, android.R.attr.state_focused)) {
								setColorFilter(theme.getColorValue(), PorterDuff.Mode.SRC_ATOP);
							} else {
								clearColorFilter();
								invalidateSelf();
							}
							return super.onStateChange(states);
						}

					}
					spinner.setBackgroundDrawable(new SpinnerBackground(spinner.getContext()));
				} else if (v instanceof CheckBox) {
					applyCheckBoxTheme((CheckBox) v, theme);
				} else if (v instanceof ColoredButton) {
					// Colored buttons are recolored only in light mode: state 0 gets the lightened
					// color (saturation times 0.7, value times 1.2) and state 2 the unchanged
					// preset color.
					if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
						StateListDrawable backgroundStates = (StateListDrawable) v.getBackground();
						GradientDrawable mutableProgress = (GradientDrawable) MessengerUtils.getStateChild(backgroundStates, 0);
						float[] hsv = AppUtils.colorToHsv(theme.getColorValue());
						hsv[1] = hsv[1] * 0.7f;
						hsv[2] = hsv[2] * 1.2f;
						mutableProgress.setColor(Color.HSVToColor(hsv));
						mutableProgress = (GradientDrawable) MessengerUtils.getStateChild(backgroundStates, 2);
						mutableProgress.setColor(Color.HSVToColor(AppUtils.colorToHsv(theme.getColorValue())));
					}

				} else if (v instanceof Button) {
					((Button) v).setTextColor(MessengerUtils.getTextColor(theme, parent.getContext()));
				} else if (v instanceof EditText) {
					// In light mode, edit texts that use a state-list background get a
					// TextFieldBackground instead; others are left alone.
					if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
						EditText ed = (EditText) v;
						if (ed.getBackground() instanceof StateListDrawable) {
							ed.setBackgroundDrawable(new TextFieldBackground(ed.getContext()));
						}
					}
				} else if (v instanceof ViewGroup) {
					// A preference row gets its first state colored with the theme-adjusted accent
					// and is still recursed into, so its own controls are styled.
					if (v instanceof PreferenceLayout) {
						StateListDrawable backgroundProgressStates = (StateListDrawable) v.getBackground();
						GradientDrawable mutableProgressDrawable = (GradientDrawable) MessengerUtils.getStateChild(backgroundProgressStates, 0);
						mutableProgressDrawable.setColor(MessengerUtils.adjustColorForTheme(MessengerUtils.getAccentTextColor(theme)));
					}
					applyThemeToViews((ViewGroup) v, theme);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	public static void applyCheckBoxTheme(CheckBox v, final ColorPreset theme) {
		// The drawable chooses light or dark checkbox art from the theme mode and adds the preset
		// tint while checked and enabled, or while pressed.
		class CheckBoxBackground extends StateListDrawable {

			public CheckBoxBackground(Context context) {

				super();
				int checkedFocusedEnabled = 0;
				int uncheckedFocusedEnabled = 0;
				int checkedPressedEnabled = 0;
				int uncheckedPressedEnabled = 0;
				int checkedDisabled = 0;
				int stateCheckedFalse = 0;
				int stateUncheckedTrue = 0;
				int stateCheckedTrue = 0;
				if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
					checkedFocusedEnabled = R.drawable.checkbox_light_on;
					uncheckedFocusedEnabled = R.drawable.checkbox_light_off;
					checkedPressedEnabled = R.drawable.checkbox_light_on_pressed;
					uncheckedPressedEnabled = R.drawable.checkbox_light_off_pressed;
					checkedDisabled = R.drawable.checkbox_light_on_disabled;
					stateCheckedFalse = R.drawable.checkbox_light_off_disabled;
					stateUncheckedTrue = R.drawable.checkbox_light_on_disabled_focused;
					stateCheckedTrue = R.drawable.checkbox_light_off_disabled_focused;
				} else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
					checkedFocusedEnabled = R.drawable.checkbox_dark_on;
					uncheckedFocusedEnabled = R.drawable.checkbox_dark_off;
					checkedPressedEnabled = R.drawable.checkbox_dark_on_pressed;
					uncheckedPressedEnabled = R.drawable.checkbox_dark_off_pressed;
					checkedDisabled = R.drawable.checkbox_dark_on_disabled;
					stateCheckedFalse = R.drawable.checkbox_dark_off_disabled;
					stateUncheckedTrue = R.drawable.checkbox_dark_on_disabled_focused;
					stateCheckedTrue = R.drawable.checkbox_dark_off_disabled_focused;
				}

				// Entries for enabled boxes come first, most specific first, ending with the plain
				// checked and unchecked fallbacks. The disabled entries after them are reached
				// only when state_enabled is absent.
				addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_focused, android.R.attr.state_enabled }, context.getResources()
						.getDrawable(checkedFocusedEnabled));
				addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_focused, android.R.attr.state_enabled }, context.getResources()
						.getDrawable(uncheckedFocusedEnabled));
				addState(new int[] { android.R.attr.state_checked, android.R.attr.state_pressed, android.R.attr.state_enabled }, context.getResources()
						.getDrawable(checkedPressedEnabled));
				addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed, android.R.attr.state_enabled }, context.getResources()
						.getDrawable(uncheckedPressedEnabled));
				addState(new int[] { android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled }, context.getResources()
						.getDrawable(checkedFocusedEnabled));
				addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_enabled },
						context.getResources().getDrawable(uncheckedFocusedEnabled));
				addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, context.getResources().getDrawable(checkedFocusedEnabled));

				addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked, -android.R.attr.state_focused }, context.getResources()
						.getDrawable(checkedDisabled));
				addState(new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked, -android.R.attr.state_focused }, context.getResources()
						.getDrawable(stateCheckedFalse));
				addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_focused }, context.getResources()
						.getDrawable(stateUncheckedTrue));
				addState(new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked, android.R.attr.state_focused }, context.getResources()
						.getDrawable(stateCheckedTrue));
				addState(new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked }, context.getResources().getDrawable(stateCheckedFalse));
				addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked }, context.getResources().getDrawable(checkedDisabled));
			}

			/**
			 * True when every value in match occurs in states, in any order: states {enabled,
			 * checked, focused} matches {enabled, checked}, while {enabled} alone does not. A null
			 * states array never matches.
			 */
			private boolean statesMatch(int[] states, int[] match) {
				if (states == null)
					return false;
				Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
				for (int i = 0; i < states.length; i++) {
					for (int j = 0; j < match.length; j++) {
						if (match[j] == states[i]) {
							map.put(match[j], true);
						}
					}
				}
				for (int i = 0; i < match.length; i++) {
					if (!map.containsKey(match[i])) {
						return false;
					}
				}
				return true;
			}

			@Override
			protected boolean onStateChange(int[] states) {
				if (statesMatch(states, new int[] { android.R.attr.state_enabled, android.R.attr.state_checked })
						|| statesMatch(states, new int[] { android.R.attr.state_pressed })) {
					setColorFilter(theme.getColorValue(), PorterDuff.Mode.SRC_ATOP);
				} else {
					clearColorFilter();
					invalidateSelf();
				}
				return super.onStateChange(states);
			}
		}
		v.setButtonDrawable(new CheckBoxBackground(v.getContext()));
	}

	/**
	 * Recursively sets the typeface on every TextView, including edit texts and buttons, since
	 * both extend TextView; containers are walked and other views are skipped.
	 */
	public static void applyTypeface(ViewGroup parent, Typeface typeface) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof EditText) {
				((EditText) v).setTypeface(typeface);
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(typeface);
			} else if (v instanceof ViewGroup) {
				applyTypeface((ViewGroup) v, typeface);
			}
		}
	}

	/**
	 * Returns false for every activity.
	 */
	public static boolean isAdFree(Activity activity) {
		return false;
	}

	protected void applyNavigationColor(ColorPreset theme) {
		boolean isLightColor = AppState.getThemePalette().contains(theme);
		if (isLightColor) {
			setNavigationColor("#5D5D5D");
		} else {
			setNavigationColor("#FFFFFF");
		}
	}

	protected void applyNavigationColorTo(ColorPreset theme, View navigationLayout) {
		// Same color choice as applyNavigationColor, applied to a given layout instead of the
		// screen's top navigation.
		boolean isLightColor = AppState.getThemePalette().contains(theme);
		if (isLightColor) {
			tintNavigationItems("#5D5D5D", navigationLayout);
		} else {
			tintNavigationItems("#FFFFFF", navigationLayout);
		}
	}

	private void setNavigationColor(String color) {
		tintNavigationItems(color, findViewById(R.id.top_navigation));
	}

	/**
	 * Tints the icon that is the first child of each RelativeLayout item and sets the text color
	 * of plain TextViews; edit texts and other views are left alone, and a null layout is ignored.
	 */
	private void tintNavigationItems(String color, View navigationLayout) {
		if (navigationLayout == null) {
			return;
		}
		RelativeLayout nav = (RelativeLayout) navigationLayout;
		for (int i = 0; i < nav.getChildCount(); i++) {
			View v = nav.getChildAt(i);
			if (v instanceof RelativeLayout) {
				RelativeLayout subView = (RelativeLayout) v;
				View foundView = subView.getChildAt(0);
				if (foundView != null && foundView instanceof ImageView) {
					ImageView iv = (ImageView) foundView;
					iv.getDrawable().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
				}
			} else {
				if (v instanceof TextView) {
					if (!(v instanceof EditText)) {
						((TextView) v).setTextColor(Color.parseColor(color));
					}
				}
			}
		}
	}

	public static void showConfirmation(int messageID, IoRunnable r, Context context) {
		AppUtils.showDialog(messageID, r, context);
	}

	/**
	 * Builds the menu only when none exists, so the optional entries reflect the conditions at
	 * first build. Then it toggles: a showing menu is dismissed, and a hidden one is shown over
	 * the content frame.
	 */
	public MenuPopup toggleMenu(MenuPopup popupMenu, final Activity activity) {
		if (popupMenu == null) {
			MenuPopup.MenuItemClickListener menuClickListener = new MenuPopup.MenuItemClickListener() {
				@Override
				public void onItemClick(MenuItem item) {
					onMenuItemSelected(item.getId(), activity);
				}
			};
			popupMenu = new MenuPopup(activity, menuClickListener, activity.getLayoutInflater());
			popupMenu.setDismissOnClick(true);

			ArrayList<MenuItem> menuItems1 = new ArrayList<MenuItem>();
			MenuItem item = new MenuItem();
			item.setCaption(activity.getString(R.string.settings));
			item.setIconRes(R.drawable.settings_for_menu);
			// Each id is matched by a case in onMenuItemSelected.
			item.setId(335799);
			menuItems1.add(item);

			item = new MenuItem();
			item.setCaption(activity.getString(R.string.mark_all_as_read));
			item.setIconRes(R.drawable.mark_all_as_read);
			item.setId(3434667);
			menuItems1.add(item);

			item = new MenuItem();
			item.setCaption(activity.getString(R.string.trash));
			item.setIconRes(R.drawable.trash);
			item.setId(3355857);
			menuItems1.add(item);

			if (activity instanceof MainActivity) {
				// The folders entry appears only on the main screen, and only when its folder
				// stack is empty.
				if (((MainActivity) activity).isFolderStackEmpty()) {
					item = new MenuItem();
					item.setCaption(activity.getString(R.string.folders));
					item.setIconRes(R.drawable.folder_for_menu);
					item.setId(546734322);
					menuItems1.add(item);
				}
			}

			item = new MenuItem();
			item.setCaption(activity.getString(R.string.blocklist));
			item.setIconRes(R.drawable.blocklist_for_menu);
			item.setId(45645745);
			menuItems1.add(item);

			item = new MenuItem();
			item.setCaption(activity.getString(R.string.backup));
			item.setIconRes(R.drawable.backup_for_menu);
			if (AppUtils.isRtlLanguage()) {
				item.setMirrored(true);
			}
			item.setId(435235635);
			menuItems1.add(item);

			item = new MenuItem();
			item.setCaption(activity.getString(R.string.restore));
			item.setIconRes(R.drawable.restore_for_menu);
			if (AppUtils.isRtlLanguage()) {
				item.setMirrored(true);
			}
			item.setId(24539355);
			menuItems1.add(item);

			if (AppUtils.isMarketAvailable() || AppUtils.isInstalledFromAmazon()) {
				item = new MenuItem();
				item.setCaption(activity.getString(R.string.rate_app));
				item.setIconRes(R.drawable.rate);
				item.setId(335435553);
				menuItems1.add(item);
			}

			// Remove ads appears only when a market app exists, the install is not from the amzn
			// store, MessengerUtils.isEftEnabled is false and ads are shown.
			if (AppUtils.isMarketAvailable() && !AppUtils.isInstalledFromAmazon() && !MessengerUtils.isEftEnabled() && MessengerUtils.shouldShowAds()) {
				item = new MenuItem();
				item.setCaption(activity.getString(R.string.remove_ads));
				item.setIconRes(R.drawable.premium_for_menu);
				item.setId(5643369);
				menuItems1.add(item);
			}

			if (!AppUtils.isInstalledFromAmazon()) {
				item = new MenuItem();
				item.setCaption(activity.getString(R.string.more_apps));
				item.setIconRes(R.drawable.more_apps);
				item.setId(43643322);
				menuItems1.add(item);
			}

			try {
				popupMenu.setItems(menuItems1);
			} catch (Exception e) {
				log.error("", e);
			}
		}
		if (popupMenu.isShowing()) {
			popupMenu.dismiss();
		} else {
			ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
			ViewGroup contentFrame = (ViewGroup) decorView.getChildAt(0);
			popupMenu.show(contentFrame);

			// Before Honeycomb, the theme helper runs again and the menu is shown a second time
			// after it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				legacyTheme = MessengerUtils.applyThemeToViews(this);
				popupMenu.dismiss();
				popupMenu.show(contentFrame);
			}
		}
		return popupMenu;
	}

	/**
	 * Runs the action through AppUtils.runSafely and always reports the event as handled. Ids that
	 * match no case go straight to the finish step.
	 */
	public boolean onMenuItemSelected(final int menuItemId, final Activity activity) {
		AppUtils.runSafely(new IoRunnable() {
			@Override
			public void run() {
				switch (menuItemId) {
					case 3434667: {
						refreshMainScreen(activity);
						break;
					}

					case 335799: {
						Intent settingsActivity = new Intent(activity, SettingsActivity.class);
						activity.startActivityForResult(settingsActivity, 0);
						break;
					}

					case 5643369: {
						Intent removeAdsActivity = new Intent(activity, PremiumActivity.class);
						activity.startActivityForResult(removeAdsActivity, 44457665);
						break;
					}

					case 335435553: {
						openAppStore(activity);
						break;
					}

					case 43643322: {
						openMoreApps(activity);
						break;
					}

					case 45645745: {
						Intent blocklistActivity = new Intent(activity, BlocklistActivity.class);
						activity.startActivityForResult(blocklistActivity, 0);
						break;
					}

					case 435235635: {
						backupFromMenu(activity);
						return;
					}

					case 24539355: {
						pickRestoreFile(activity);
						return;
					}

					case 546734322: {
						((MainActivity) activity).restoreSortAndFolders();
						break;
					}

					case 3355857: {
						Intent trashActivity = new Intent(activity, TrashActivity.class);
						activity.startActivityForResult(trashActivity, 7000000);
						break;
					}
				}
				// Every selection but backup and restore, whose picked file comes back to this
				// activity, finishes a non-main activity, including ones that open another screen.
				if (!(activity instanceof MainActivity)) {
					activity.finish();
				}
			}
		});
		return true;
	}

	private void backupFromMenu(Activity activity) {
		startBackup();
	}

	private void pickRestoreFile(final Context context) {

		// Lollipop and later use the document picker, whose result returns to onActivityResult
		// under REQUESTCODE_RESTORE. When a backup directory was chosen before, its stored URI is
		// offered as the starting location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("application/octet-stream");
			intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

			String path = prefs.getString("buu", null);
			if (path != null) {
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(path));
			}
			startActivityForResult(intent, REQUESTCODE_RESTORE);
		} else {

			// Older versions ask first, then search storage on a single background thread for
			// backup files and let the user choose one from a list.
			AppUtils.showDialog(R.string.restore_warning, new IoRunnable() {

				@Override
				public void run() {
					final ProgressDialog progress = new ProgressDialog(context);
					progress.setCancelable(false);
					progress.show();
					ExecutorService pool = Executors.newSingleThreadExecutor();
					pool.execute(new Runnable() {

						@Override
						public void run() {
							try {
								List<File> backupLocations = new ArrayList<File>();
								// Emulated primary storage is searched along with the directories
								// from AppUtils.getExternalStorageDirs. Null, missing or
								// unreadable roots are dropped, and if none remain the search ends
								// with an error toast.
								if (Environment.isExternalStorageEmulated()) {
									backupLocations.add(Environment.getExternalStorageDirectory());
								}
								backupLocations.addAll(AppUtils.getExternalStorageDirs(context));

								for (ListIterator<File> it = backupLocations.listIterator(); it.hasNext(); ) {
									File file = it.next();
									if (file == null || !file.exists() || !file.canRead()) {
										it.remove();
									}
								}

								if (backupLocations.isEmpty()) {
									throw new AppException(R.string.unable_to_access_sdcard);
								}

								// Orders newest first by modification time. The comparator never
								// returns 0, so files with equal times are both kept rather than
								// treated as duplicates. With times 300 and 100, comparing the 300
								// file to the 100 file gives -1, so the newer one lists first.
								SortedSet<File> backupFiles = new TreeSet<File>(new Comparator<File>() {
									@Override
									public int compare(File file, File file2) {
										long ts = file.lastModified();
										long ts2 = file2.lastModified();
										if (ts2 < ts) {
											return -1;
										} else {
											return 1;
										}
									}
								});

								for (File location : backupLocations) {

									collectBackupFiles(location, backupFiles);
								}
								// Finding no backups ends with its own error toast, distinct from
								// the one for inaccessible storage.
								if (backupFiles.isEmpty()) {
									throw new AppException(R.string.no_backup_files_in_sdcard);
								}
								final List<File> list = new ArrayList<File>(backupFiles);
								final List<String> names = new ArrayList<String>();
								for (File file : list) {
									names.add(file.getName());
								}
								// The dialog index maps to the same position in list, since names
								// was built from it in order. After import this screen finishes
								// and a new instance of the context's class is started.
								final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MessengerUtils.importDatabaseFile(list.get(which));
										AppUtils.showSuccessToast(R.string.data_restored);
										finish();
										Intent intent = new Intent(context, context.getClass());
										startActivity(intent);

									}
								};
								// The dialog is shown through the handler so it is created on the
								// main thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										progress.dismiss();
										new ListDialog(names, listener, context.getString(R.string.select_backup_file), context).show();
									}
								});
							} catch (final AppException appException) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										AppUtils.showErrorToast(appException.getMessageResId());
									}
								});
							} catch (Exception e) {
								log.error("");
								handler.post(new Runnable() {
									@Override
									public void run() {
										AppUtils.showErrorToast(R.string.error_occurred);
									}
								});
							} finally {
								progress.dismiss();
							}
						}
					});
				}
			}, context);
		}
	}

	/**
	 * More apps opens only when online; otherwise an error toast is shown.
	 */
	void openMoreApps(Activity activity) {
		if (!AppUtils.isOnline()) {
			AppUtils.showErrorToast(R.string.no_internet_connection);
		} else {
			Intent moreAppsActivity = new Intent(activity, MoreAppsActivity.class);
			activity.startActivity(moreAppsActivity);
		}
	}

	/**
	 * Builds an interstitial keyed by the environment's app secret, with empty local extras, and
	 * mutes Mintegral ads before returning it; the caller loads and shows it.
	 */
	public MoPubInterstitial createInterstitial(ServerEnvironment environment) {
		MoPubInterstitial mint = new MoPubInterstitial(this, environment.getAppSecret());
		mint.setLocalExtras(new HashMap<String, Object>());
		MintegralAdapterConfiguration.setMute(true);
		return mint;
	}
}
