/*
 * Main screen of the messenger: it lists the latest message of each conversation together with
 * folders, and lets the user browse nested folders, search, sort, and act on selected items
 * through a selection bar. Navigation state is held in folderId and folderStack, and every list
 * refresh goes through loadItems. loadItems builds its query from searchFilter and orders results
 * with sortComparator, and applySortOrder must have set both before the first load. Popups, the
 * search bar and the selection bar swap visibility of the same top-bar views, so onBackPressed
 * unwinds them in a fixed priority order before leaving a folder or the screen.
 */
package co.caldeto.messenger.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import app.adapter.MessageListAdapter;
import app.cache.FolderDao;
import app.cache.MessageDao2;
import app.callback.Callback;
import app.callback.IoRunnable;
import app.contact.AbstractRecord;
import app.contact.ConversationDao;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.MessageDao;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.contact.model.MergeRecord;
import app.dialog.ColorSchemeDialog3;
import app.dialog.FolderNameDialog;
import app.dialog.ImageMenu;
import app.dialog.RadioMenu;
import app.dialog.RateAppDialog;
import app.model.AdNetwork;
import app.model.AdType;
import app.model.ColorPreset;
import app.model.FolderType;
import app.model.MessageAction;
import app.model.ServerConfig;
import app.model.ServerEnvironment;
import app.model.SortOrder;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import th.com.sentsms.messenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BaseActivity {

    /**
     * Top-bar views; which subset is visible depends on whether a folder is open (folderId
     * non-null), search mode, and selection mode.
     */
    View backView, menuView;
    TextView titleView;
    EditText searchEditText;
    View addView, closeView, searchView, sortView, newFolderView;

    /**
     * Selection-bar views, shown by showSelectionBar and filtered by updateActionVisibility; each
     * button forwards to the adapter's action on the current selection.
     */
    TextView selectedCountView;
    View moveToFolderView, backgroundColorView, renameView, unpinView, pinView, deleteView,
            blockView, unblockView, showNotificationsView, muteNotificationsView, callView,
            markAsReadView;

    RelativeLayout contentLayout;

    RecyclerView messagesRecyclerView;
    RelativeLayout defaultAppLayout;
    TextView defaultAppTextView;

    /**
     * Navigation path of opened folders, top of stack last; an empty stack means the top-level
     * conversation list, and openFoldersRoot pushes a dummy entry carrying the virtual root id so
     * back navigation can pop it like a real folder.
     */
    List<Folder> folderStack;
    ImageMenu<String> addPopup;
    RadioMenu<SortOrder> sortPopup;
    /**
     * Active ordering; persisted under "so" only when chosen in the sort popup, while navigateBack
     * resets it in memory to newest-first without touching the preference.
     */
    SortOrder sortOrder;
    MessageListAdapter adapter;

    /**
     * Query shared by loadItems and the live search; loadItems overwrites its folderId on every
     * load, and applySortOrder rewrites its column lists and ordering flags.
     */
    ContactSearch searchFilter;
    /**
     * Currently shown folder: null for the top-level list, -700000 for the virtual folders root,
     * otherwise a real folder id.
     */
    Long folderId;
    ThemeMode theme;
    /**
     * Ordering handed to each TreeSet of query results; it is replaced whenever applySortOrder
     * runs, so it must be set before the first loadItems call.
     */
    Comparator<AbstractRecord> sortComparator;

    /**
     * True while the search bar replaces the normal controls; loadItems leaves folders out of the
     * list in this mode.
     */
    private boolean searchMode;
    private MoPubInterstitial interstitial;

    NotificationManager notificationManager;
    Vibrator vibrator;
    SharedPreferences prefs;
    Handler handler;

    /**
     * Read from "ftu" in onCreate; while true, onCreate plays the add-button transition and then
     * stores false, so this happens on one launch only.
     */
    boolean firstTimeUse;
    AtomicBoolean refreshPending;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts are
     * only handled while the screen is in the foreground.
     */
    BroadcastReceiver changeReceiver;

    /**
     * How many selection-bar buttons fit in one row; null until first needed, then recomputed on
     * configuration changes.
     */
    Integer columnCount;
    /**
     * Counts loads since the last reset in onResume or onActivityResult; loadItems uses it to
     * decide when to rebuild the adapter rather than update it.
     */
    int loadCounter;

    private void updateColumnCount() {
        // Width left after both navigation margins and the selected-count label, divided by one
        // button's width and truncated; for example 1080 px minus 2×16 minus 100 is 948, and 948 /
        // 120 gives 7 columns.
        columnCount = (int) ((AppUtils.getScreenMetrics().widthPixels
                - getResources().getDimension(R.dimen.navigation_margin) * 2
                - selectedCountView.getWidth()) / getResources().getDimension(R.dimen.navigation_view_size));
    }

    private void checkForUpdate() {
        // Time in milliseconds of the last completed server check; 0 when never checked, so the
        // first launch always checks.
        final long latestUpdateCheckDate = prefs.getLong("lucd", 0);
        /* Check at most once every 27 days. */
        if (new Date().getTime() - latestUpdateCheckDate < TimeUnit.DAYS.toMillis(27)) {
            return;
        }

        // Network calls run on the shared executor so the UI thread is not blocked; anything the
        // user sees is posted back through handler.
        MessengerUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final String codeUrl = String.format("http://%s/messenger/program/version-code", ServerConfig.serverHost);

                try {
                    String straightFromWebsiteUrl = String.format("http://%s/messenger/program/update-app-straight-from-website", ServerConfig.serverHost);
                    // A null or unrecognised response makes Boolean.valueOf return false, which
                    // ends the check after the timestamp below is written.
                    boolean straightFromWebsite = Boolean.valueOf(AppUtils.fetchUrlContent(straightFromWebsiteUrl));
                    // The timestamp is written only after the first fetch returns, so a network
                    // exception there skips it and the check is retried on the next launch.
                    prefs.edit().putLong("lucd", new Date().getTime()).commit();
                    if (!straightFromWebsite) {
                        return;
                    }

                    String versionString = AppUtils.fetchUrlContent(codeUrl);
                    if (versionString == null || versionString.trim().isEmpty()) {
                        return;
                    }

                    // A non-numeric response throws NumberFormatException here, which the outer
                    // catch absorbs, so the check ends silently.
                    final int latestVersionCode= Integer.parseInt(versionString);
                    final int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                    // Prompt only when the server reports a strictly higher version code than the
                    // installed one; for example installed 41 and latest 41 returns here.
                    if (currentVersionCode >= latestVersionCode) {
                        return;
                    }

                    final boolean finalStraightFromWebsite = straightFromWebsite;
                    // The dialog is a UI action, so it is posted to the main-thread handler
                    // instead of being shown from the executor thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showDialog(R.string.app_update_available, new IoRunnable() {

                                @Override
                                public void run() {
                                    final String appPackageName = getPackageName();
                                    try {
                                        String uriString = String.format("http://%s/messenger", ServerConfig.serverHost);
                                        if (!finalStraightFromWebsite) {
                                            uriString = String.format("market://details?id=%s", appPackageName);
                                            String installedFrom = getPackageManager().getInstallerPackageName(appPackageName);
                                            if (installedFrom != null && installedFrom.startsWith("com.amazon")) {
                                                uriString = String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", appPackageName);
                                            }
                                        }
                                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                                        startActivity(intent2);
                                    } catch (ActivityNotFoundException exception) {
                                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://%s/messenger", ServerConfig.serverHost)));
                                        startActivity(intent2);
                                    }
                                }
                            }, MainActivity.this);
                        }
                    });
                } catch (Exception exception) {
                    // Failures are never shown to the user and are logged only while the trial
                    // flag is active.
                    if (AppState.getTrialActive()) {
                        log.error("", exception);
                    }
                }
            }
        });
    }

    private void showFolderDialog() {
        Long parentFolderId;
        /* -700000 marks the virtual folders root, which is no real parent folder. */
        if (folderId == null || folderId == -700000L) {
            parentFolderId = null;
        } else {
            parentFolderId = folderId;
        }

        // After the dialog's completion callback, the top-level list switches to the folders root
        // so the new folder can be seen, while inside a folder the current listing is simply
        // reloaded.
        new FolderNameDialog(parentFolderId, new Runnable() {

            @Override
            public void run() {
                if (folderId == null) {
                    openFoldersRoot();
                } else {
                    reloadItems();
                }
            }
        }, this).show();
    }

    /**
     * Leaving search restores the normal controls, hides the keyboard, clears the query and the
     * folder subset set up when search was opened, then reloads the unfiltered list.
     */
    private void exitSearch() {
        searchMode = false;
        showMainControls();
        hideSearchBar();
        searchEditText.setText("");
        searchFilter.query = null;
        searchFilter.folderId = folderId;
        searchFilter.folderIds = null;
        reloadItems();
    }

    /**
     * Pops the current folder; when the stack becomes empty the screen returns to the top-level
     * list with newest-first order and the menu and add buttons, otherwise the new top folder
     * becomes current. Must only be called with a non-empty stack, as the first line removes the
     * last element.
     */
    private void navigateBack() {
        folderStack.remove(folderStack.size() - 1);
        if (folderStack.isEmpty()) {
            sortOrder = SortOrder.DATE_DESCENDING;
            applySortOrder(sortOrder);
            folderId = null;
            backView.setVisibility(View.GONE);
            sortView.setVisibility(View.GONE);
            newFolderView.setVisibility(View.GONE);
            menuView.setVisibility(View.VISIBLE);
            addView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.app_name));
        } else {
            Folder folder = folderStack.get(folderStack.size() - 1);
            folderId = folder.folderId;
            titleView.setText(folder.folderName);
        }

        reloadItems();
    }

    /**
     * Inside a folder the back, sort and new-folder buttons are the visible ones, at top level the
     * menu and add buttons are, so only the matching set is hidden; title and search are hidden in
     * both cases.
     */
    private void hideMainControls() {
        if (folderId != null) {
            backView.setVisibility(View.GONE);
            sortView.setVisibility(View.GONE);
            newFolderView.setVisibility(View.GONE);
        } else {
            menuView.setVisibility(View.GONE);
            addView.setVisibility(View.GONE);
        }

        titleView.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
    }

    private void hideSearchBar() {
        closeView.setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(
                        searchEditText.getWindowToken(), 0);
    }

    private void setupAddDialog() {
        // LinkedHashMap keeps insertion order, so the popup lists the message entry before the
        // folder entry.
        LinkedHashMap<String, Drawable> actionsMap = new LinkedHashMap<String, Drawable>();
        actionsMap.put(getString(R.string.message), getResources().getDrawable(R.drawable.message));
        actionsMap.put(getString(R.string.folder), getResources().getDrawable(R.drawable.folder_for_dialog));

        Callback<String> addCallback = new Callback<String>() {
            @Override
            public void onResult(String result) {
                if (firstTimeUse) {
                    refreshPending.set(true);
                }

                // The popup reports the chosen label, so it is matched against the same localized
                // strings used as keys above.
                if (result.equals(getString(R.string.message))) {
                    openContacts();
                } else if (result.equals(getString(R.string.folder))) {
                    showFolderDialog();
                }
            }
        };

        addPopup = new ImageMenu<String>(addView, actionsMap, addCallback);
    }

    private void setupSortDialog() {
        List<SortOrder> sortOptions = new ArrayList<SortOrder>(Arrays.asList(SortOrder.values()));
        Callback<SortOrder> sortCallback = new Callback<SortOrder>() {
            @Override
            public void onResult(SortOrder result) {
                // Picking the already active order does nothing, avoiding a needless preference
                // write and reload.
                if (result.equals(sortOrder)) {
                    return;
                }

                prefs.edit().putString("so", result.value()).commit();
                sortOrder = result;
                applySortOrder(result);
                reloadItems();
            }
        };

        // Rebuilt by each setupSortDialog call with the current order; sortPopup stays null until
        // the first call, which is why onBackPressed checks it for null.
        sortPopup = new RadioMenu<SortOrder>(sortView, sortOptions, sortCallback, sortOrder);
    }

    private void openContacts() {
        Intent intent = new Intent(this, ContactsOfConversationsActivity.class);
        // The same request code is checked in onActivityResult to reload the list and scroll to
        // the message returned by the contacts screen.
        startActivityForResult(intent, 7000000);
    }

    private void showMainControls() {
        if (folderId != null) {
            backView.setVisibility(View.VISIBLE);
            sortView.setVisibility(View.VISIBLE);
            newFolderView.setVisibility(View.VISIBLE);
        } else {
            menuView.setVisibility(View.VISIBLE);
            addView.setVisibility(View.VISIBLE);
        }

        titleView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
    }

    private void showSearchBar() {
        closeView.setVisibility(View.VISIBLE);
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
        // After 160 ms a synthetic down/up touch at the field's origin is delivered so the field
        // acts as if tapped, which brings up the soft keyboard; the cursor is then moved to the
        // end of any existing text.
        searchEditText.postDelayed(new Runnable() {

            @Override
            public void run() {
                searchEditText.dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                searchEditText.dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                searchEditText.setSelection(searchEditText.getText().toString().length());
            }
        }, 160);
    }

    /**
     * Reloads synchronously on the calling thread, so the adapter reflects the new data as soon as
     * this returns.
     */
    public void reloadItems() {
        loadItems(false);
    }


    public boolean isFolderStackEmpty() {
        return folderStack.isEmpty();
    }

    /**
     * Prepares an interstitial that onBackPressed may show on exit; an impression is recorded when
     * it is shown, and dismissing it finishes the activity, so the ad replaces the normal exit
     * rather than returning to the list.
     */
    public void loadInterstitial() {
        interstitial = createInterstitial(ServerEnvironment.DEFAULT);
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial,
                                             MoPubErrorCode error) {
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                AdNetwork lastFinalAdNetwork = MessengerUtils.getAdNetwork(interstitial);
                MessengerUtils.recordAdImpression(AdType.Interstitial, lastFinalAdNetwork);
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                finishWithCleanup();
            }
        });

        interstitial.load();
    }

    /**
     * Switches to folder controls and marks folderId as the virtual root, then pushes a matching
     * dummy folder so that navigateBack pops it and returns to the top-level list.
     */
    public void openFoldersRoot() {
        menuView.setVisibility(View.GONE);
        backView.setVisibility(View.VISIBLE);
        sortView.setVisibility(View.VISIBLE);
        newFolderView.setVisibility(View.VISIBLE);
        addView.setVisibility(View.GONE);
        folderId = -700000L;
        titleView.setText(R.string.folders);

        Folder folderDummy = new Folder();
        folderDummy.folderId = -700000L;
        folderDummy.folderName = getString(R.string.folders);
        folderStack.add(folderDummy);
        reloadItems();
    }

    /**
     * Restores the saved sort order, falling back to newest-first when the stored value matches no
     * SortOrder, then opens the folders root.
     */
    public void restoreSortAndFolders() {
        String lastSavedSortOrderValue = prefs.getString("so", SortOrder.DATE_DESCENDING.value());
        sortOrder = AppUtils.findByValue(SortOrder.values(), lastSavedSortOrderValue);
        if (sortOrder == null) {
            sortOrder = SortOrder.DATE_DESCENDING;
        }
        applySortOrder(sortOrder);
        setupSortDialog();
        openFoldersRoot();

        // openFoldersRoot reloads synchronously, so the adapter already holds the root folders
        // here; an empty result means no folders exist and the user is offered to create one.
        if (adapter.getItemCount() == 0) {
            AppUtils.showDialog(R.string.create_new_folder_confirmation, new IoRunnable() {

                @Override
                public void run() {
                    showFolderDialog();
                }
            }, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A true "rtc" extra from any returning screen clears the saved theme and reapplies the
        // current one before the result codes are handled.
        boolean themeChanged = data != null && data.getBooleanExtra("rtc", false);
        if (themeChanged) {
            AppState.setSavedTheme(null);
            applyTheme();
        }

        // This result code makes the activity restart itself by finishing and launching a fresh
        // instance of the same class.
        if (resultCode == 436436734) {
            finish();
            Intent intent = new Intent(this, getClass());
            startActivity(intent);
        } else if (requestCode == 7000000 && resultCode == RESULT_OK) {
            // Resetting the counter makes the next load count as the first, so loadItems builds a
            // new adapter instead of updating the old one.
            loadCounter = 0;
            AppState.setSavedTheme(null);
            loadItems(false);
            if (data == null) {
                data = new Intent();
            }

            // Looks up the message id returned in "mi" among the freshly loaded items; -1, or an
            // id not found, leaves the scroll position unchanged.
            long selectedMessageId = data.getLongExtra("mi", -1);
            int selectedGlobalPosition = -1;
            if (selectedMessageId != -1) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    AbstractRecord record = adapter.getItem(i);
                    if (record instanceof Message2) {
                        Message2 message = (Message2) record;
                        if (selectedMessageId == message.getId()) {
                            selectedGlobalPosition = i;
                            break;
                        }
                    }
                }
            }

            if (selectedGlobalPosition != -1) {
                // Scrolls to one row above the match so the previous item stays visible; a match
                // at 5 scrolls to 4, a match at 0 stays at 0.
                selectedGlobalPosition = selectedGlobalPosition > 0 ? selectedGlobalPosition - 1 : selectedGlobalPosition;
                messagesRecyclerView.getLayoutManager().scrollToPosition(selectedGlobalPosition);
            }
        } else if (requestCode == 634634634 && resultCode == RESULT_OK) {
            defaultAppLayout.setVisibility(View.GONE);
        }

        // Checked separately from the chain above, so it runs whatever the earlier branches did;
        // dropping popupMenu discards the cached menu before reloading.
        if (requestCode == 44457665 && resultCode == RESULT_OK) {
            if (MessengerUtils.isEftEnabled()) {
                popupMenu = null;
                reloadItems();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBackPressed() {
        // Back first closes whatever is on top in this order: a popup, the selection, the search;
        // then at top level it either prompts for rating, shows a ready interstitial, or finishes;
        // inside a folder it steps up one level.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return;
        } else if (addPopup.isShowing()) {
            addPopup.dismiss();
            return;
        } else if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
            return;
        } else if (adapter.isSelectionMode()) {
            adapter.clearSelection();
            return;
        } else if (searchMode) {
            exitSearch();
            return;
        } else if (folderStack.isEmpty()) {
            if (!MessengerUtils.isEftEnabled() && MessengerUtils.shouldShowRateDialog()) {
                new RateAppDialog(this).show();
            } else if (interstitial != null && interstitial.isReady() && MessengerUtils.isReviewPromptDue()) {
                interstitial.show();
                // Stores when the exit interstitial was shown; the activity finishes later, when
                // the ad is dismissed.
                prefs.edit().putLong("ltiaws", System.currentTimeMillis()).commit();
            } else {
                finishWithCleanup();
            }
        } else {
            navigateBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen width changes on rotation, so the column count is recomputed, and an open
        // selection bar is rebuilt with the new count.
        updateColumnCount();
        if (adapter.isSelectionMode()) {
            adapter.updateMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ads are disabled, creation stops here, leaving no layout, views or listeners set up
        // in this activity.
        if (AppState.getAdsDisabled()) {
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Applying the theme may require inflating the layout again; views are bound by initViews
        // only after the final setContentView so they refer to the inflated hierarchy that is
        // actually shown.
        legacyTheme = MessengerUtils.applyThemeToViews(this);
        if (legacyTheme) {
            setContentView(R.layout.main);
        }
        initViews();

        if (AppUtils.isRtlLanguage()) {
            titleView.setGravity(Gravity.RIGHT);
        } else {
            titleView.setGravity(Gravity.LEFT);
        }

        theme = AppUtils.findByValue(ThemeMode.values(), AppState.getConfigStore().themeMode);

        /* Defining global settings. */
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Default order for the top-level list; restoreSortAndFolders later loads the saved order
        // for folder views.
        sortOrder = SortOrder.DATE_DESCENDING;

        firstTimeUse = prefs.getBoolean("ftu", true);
        boolean contactSourceDefined = prefs.getBoolean("csds", false);

        // Base query for the list: non-deleted inbox and sent messages, one latest message per
        // conversation; the folder fields are filled in per load.
        searchFilter = new ContactSearch();
        searchFilter.conversationQuery = new ContactQuery();
        searchFilter.deleted = false;
        searchFilter.types = new ArrayList<FolderType>();
        searchFilter.types.add(FolderType.INBOX);
        searchFilter.types.add(FolderType.SENT);
        searchFilter.latestPerConversation = true;

        notificationManager.cancel(345767);

        messagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.listview_divider);
        dividerItemDecoration.setDrawable(divider);
        messagesRecyclerView.addItemDecoration(dividerItemDecoration);

        // Scroll state changes are forwarded so the adapter can react to scrolling; the null check
        // covers scrolls before the first load has created it.
        messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (adapter != null) {
                    adapter.setScrollState(newState);
                }
            }
        });

        // On KitKat and later, when this app is not the default SMS app, a banner in the theme
        // color offers to become default; palette colors get dark text, others white text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !MessengerUtils.isDefaultSmsApp()) {
            defaultAppLayout.setBackgroundColor(AppState.getThemeColor().getColorValue());
            if (AppState.getThemePalette().contains(AppState.getThemeColor())) {
                defaultAppTextView.setTextColor(Color.parseColor("#5D5D5D"));
            } else {
                defaultAppTextView.setTextColor(Color.parseColor("#FFFFFF"));
            }

            defaultAppLayout.setVisibility(View.VISIBLE);
        }

        menuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu = toggleMenu(popupMenu, MainActivity.this);
            }
        });

        // The back button serves two roles: in selection mode it clears the selection, otherwise
        // it leaves the current folder.
        backView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapter.isSelectionMode()) {
                    adapter.clearSelection();
                } else {
                    navigateBack();
                }
            }
        });

        Drawable d = getResources().getDrawable(R.drawable.search2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            d.setAutoMirrored(true);
        }
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        // The search icon is scaled to 40% of the top bar height; for a 168 px bar that is (int)
        // 67.2, so 67 px square.
        double scaleFactor = .4d;
        int size = (int) (getResources().getDimensionPixelSize(R.dimen.top_navigation_height) * scaleFactor);
        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        d = new BitmapDrawable(getResources(), bitmapScaled);
        // A saved theme, when present, takes precedence over the current theme color for choosing
        // hint, text and icon colors.
        ColorPreset currentTheme = (AppState.getSavedTheme() != null) ? AppState.getSavedTheme() : AppState.getThemeColor();
        if (AppState.getThemePalette().contains(currentTheme)) {
            int textHintColor = Color.parseColor("#7D7D7D");
            searchEditText.setHintTextColor(textHintColor);
            searchEditText.setTextColor(Color.parseColor("#5D5D5D"));
            d.setColorFilter(textHintColor, Mode.SRC_ATOP);
        } else {
            int textHintColor = Color.parseColor("#F0F0F0");
            searchEditText.setHintTextColor(textHintColor);
            searchEditText.setTextColor(Color.parseColor("#FFFFFF"));
            d.setColorFilter(textHintColor, Mode.SRC_ATOP);
        }

        // The icon goes on the right side of the field for right-to-left languages and on the left
        // otherwise.
        if (AppUtils.isRtlLanguage()) {
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else {
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchFilter.query = searchEditText.getText().toString();
                if (searchFilter.query.trim().isEmpty()) {
                    searchFilter.query = null;
                }
                TreeSet<AbstractRecord> items = new TreeSet<AbstractRecord>(sortComparator);
                MessageDao2 ms = MessageDao2.getInstance();
                items.addAll(ms.queryMessages(searchFilter));
                if (adapter != null) {
                    adapter.setItems(items);
                    messagesRecyclerView.getLayoutManager().scrollToPosition(0);
                } else {
                    // Without an adapter the results are dropped and the query is cleared, so a
                    // later load does not carry over the typed text.
                    searchFilter.query = null;
                }
            }
        });

        searchView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchMode = true;
                hideMainControls();
                showSearchBar();
                // Search starts without a single-folder restriction; inside a real folder, the
                // folder and all its child folder ids are handed to the filter as folderIds, while
                // at top level and in the virtual root folderIds is left as is.
                searchFilter.folderId = null;
                if (folderId != null && folderId.intValue() != -700000L) {
                    Collection<Long> excludedIds = FolderDao.getInstance().collectChildIds(folderId);
                    excludedIds.add(folderId);
                    searchFilter.folderIds = excludedIds;
                }
                closeView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitSearch();
                    }
                });
            }
        });

        sortView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup toggles; on versions before Honeycomb, after showing it the views are
                // re-themed and the popup is rebuilt and shown again.
                if (sortPopup.isShowing()) {
                    sortPopup.dismiss();
                } else {
                    sortPopup.show();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        MessengerUtils.applyThemeToViews(MainActivity.this);
                        sortPopup.dismiss();
                        setupSortDialog();
                        sortPopup.show();
                    }
                }
            }
        });

        newFolderView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFolderDialog();
            }
        });

        addView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openContacts();
            }
        });

        deleteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.moveSelectedToTrash();
            }
        });

        pinView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pinning changes priority, which the sort comparators rank first, so the list is
                // reloaded to move the items.
                adapter.pinSelected();
                reloadItems();
            }
        });

        unpinView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.unpinSelected();
                reloadItems();
            }
        });

        renameView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.renameSelectedFolder();
            }
        });

        backgroundColorView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.changeColorOfSelected();
            }
        });

        moveToFolderView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.moveSelectedToFolder();
            }
        });

        blockView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.blockNumber();
            }
        });

        unblockView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.unblockSelected();
            }
        });

        showNotificationsView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.showNotifications();
            }
        });

        muteNotificationsView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.muteSelected();
            }
        });

        callView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.dialNumber();
            }
        });

        markAsReadView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.markSelectedAsRead();
            }
        });

        defaultAppLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MessengerUtils.requestDefaultSms(MainActivity.this);
            }
        });

        // Must run after searchFilter exists, because it writes column lists and ordering flags
        // into it, and before the first load, which needs sortComparator.
        applySortOrder(sortOrder);
        setupAddDialog();
        // Counts how many times this screen has been created, stored under "notao".
        long i = prefs.getLong("notao", 0);
        i++;
        prefs.edit().putLong("notao", i).commit();
        // When the "anwsp" flag is set, the user is asked to grant the write-settings permission;
        // the flag is cleared only when they accept, and the settings screen is opened for this
        // package.
        if (prefs.getBoolean("anwsp", false)) {
            AppUtils.showDialog(R.string.write_settings_permission_confirmation, new IoRunnable() {

                @Override
                public void run() {
                    prefs.edit().putBoolean("anwsp", false).commit();
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 2700);
                }
            }, this);
        }
        // Only one of the three runs: the color scheme dialog when "csds" is unset, the first-use
        // animation otherwise when first use, and the update check in every other case.
        if (!contactSourceDefined) {
            new ColorSchemeDialog3(this).show();
        } else if (firstTimeUse) {
            try {
                TransitionDrawable transitionDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.navigation_view_background_with_transition);
                Drawable originalBackgroundDrawable = transitionDrawable.getDrawable(0);
                Drawable overlayDrawable = transitionDrawable.getDrawable(1);
                overlayDrawable.setColorFilter(AppState.getThemeColor().getColorValue(), Mode.SRC_ATOP);
                /* Darker, more saturated variant of the theme color for the base layer. */
                float[] hsv = AppUtils.colorToHsv(currentTheme.getColorValue());
                hsv[1] *= 1.6f;
                hsv[2] *= .7f;
                originalBackgroundDrawable.setColorFilter(Color.HSVToColor(hsv), Mode.SRC_ATOP);
                addView.setBackgroundDrawable(transitionDrawable);
                MessengerUtils.animateTransition(addView, handler, refreshPending);
            } catch (Exception exception) {
                log.error("", exception);
            }
            // Written even when the animation setup fails, so the first-use branch never repeats.
            prefs.edit().putBoolean("ftu", false).commit();
        } else {
            checkForUpdate();
        }

        changeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only on broadcasts carrying "rfm": it reloads the list, clears the
                // notification with that id, then plays a sound and vibrates for 999 ms as the
                // "pns" and "pv" extras request.
                if (intent.getBooleanExtra("rfm", false)) {
                    boolean notificationSoundEnabled = intent.getBooleanExtra("pns", false);
                    boolean notificationVibrationEnabled = intent.getBooleanExtra("pv", false);
                    reloadItems();
                    notificationManager.cancel(345767);
                    if (notificationSoundEnabled) {
                        Uri uri;
                        // A configured ringtone URI wins; otherwise the system default
                        // notification sound is used.
                        if (AppState.getConfigStore().notificationRingtone != null) {
                            uri = Uri.parse(AppState.getConfigStore().notificationRingtone);
                        } else {
                            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        Ringtone r = RingtoneManager.getRingtone(MainActivity.this, uri);
                        r.play();
                    }
                    if (notificationVibrationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                vibrator.vibrate(VibrationEffect.createOneShot(999, VibrationEffect.DEFAULT_AMPLITUDE));
                            } catch (NullPointerException exception) {
                                log.warn("", exception);
                            } catch (Exception exception) {
                                log.error("", exception);
                            }
                        } else {
                            vibrator.vibrate(999);
                        }
                    }
                }
            }
        };

        // Created before the "fldi" handling below, because openFoldersRoot and openFolder push
        // onto it.
        folderStack = new ArrayList<Folder>();

        // Lets the launching intent open a folder directly; -1 means no folder was requested. A
        // real folder is looked up by id and opened on an empty stack, so back returns straight to
        // the top-level list.
        long folderIdTemp = getIntent().getLongExtra("fldi", -1);
        if (folderIdTemp != -1) {
            folderId = folderIdTemp;
            if (folderId == -700000L) {
                openFoldersRoot();
            } else {
                menuView.setVisibility(View.GONE);
                backView.setVisibility(View.VISIBLE);
                sortView.setVisibility(View.VISIBLE);
                newFolderView.setVisibility(View.VISIBLE);
                addView.setVisibility(View.GONE);
                MergeRecord folderFilter = new MergeRecord();
                folderFilter.folderId = folderIdTemp;
                FolderDao fd = FolderDao.getInstance();
                Collection<Folder> folders = fd.queryEntities(folderFilter);
                Folder folder = folders.iterator().next();
                openFolder(folder);
            }
        }

        reloadItems();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(changeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver listens for broadcasts whose action is this class's name; resetting
        // loadCounter makes the next load rebuild the adapter.
        registerReceiver(changeReceiver, new IntentFilter(MainActivity.class.getName()));
        loadCounter = 0;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus gain before "smfas" is set: a non-cancelable dialog blocks
        // the screen while contacts are synced and system messages are imported off the UI thread.
        if (hasFocus && !prefs.getBoolean("smfas", false)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            MessengerUtils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessengerUtils.syncContacts();
                        MessengerUtils.importSystemMessages();
                    } catch (Exception ex) {
                        log.error("", ex);
                        titleView.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showErrorToast(R.string.error_occurred);
                            }
                        });
                    } finally {
                        // Set in finally, so a failed import is not retried; the dismissal and
                        // reload are posted to the UI thread through titleView.
                        prefs.edit().putBoolean("smfas", true).commit();
                        titleView.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                reloadItems();
                            }
                        });
                    }
                }
            });
        }
    }

    private void loadItems(final boolean inBackground) {
        final Runnable load = new Runnable() {
            @Override
            public void run() {
                // loadCounter counts every load; together with the rule in dataPopulator the
                // adapter is rebuilt on loads 1, 4, 8, 12 and so on after a reset, and updated in
                // place in between.
                loadCounter++;
                Collection<Folder> folders = new ArrayList<Folder>();

                TreeSet<AbstractRecord> items = new TreeSet<AbstractRecord>(sortComparator);
                // Folders are queried only when a folder view is open: root-level folders for the
                // virtual root, otherwise the direct children of the current folder, all ordered
                // by name.
                if (folderId != null) {
                    MergeRecord folderFilter = new MergeRecord();
                    folderFilter.deleted = false;
                    folderFilter.orderByName = true;
                    if (folderId.equals(-700000L)) {
                        folderFilter.rootOnly = true;
                    } else {
                        folderFilter.parentFolderId = folderId;
                    }
                    FolderDao fd = FolderDao.getInstance();
                    folders = fd.queryEntities(folderFilter);
                }

                // At top level the message query is given the virtual root id instead of null, so
                // searchFilter.folderId is never left null after a load.
                if (folderId != null) {
                    searchFilter.folderId = folderId;
                } else {
                    searchFilter.folderId = -700000L;
                }

                MessageDao2 ms = MessageDao2.getInstance();
                items.addAll(ms.queryMessages(searchFilter));

                final Collection<AbstractRecord> itemsToShow = new ArrayList<AbstractRecord>();
                // Folders come first in the list, unless in search mode, where only messages are
                // shown.
                if (!searchMode) {
                    itemsToShow.addAll(folders);
                }

                // Messages are added except when the virtual root is open through a non-empty
                // stack, so the folders root lists only folders.
                if (folderStack.isEmpty() || folderId == null || !folderId.equals(-700000L)) {
                    itemsToShow.addAll(items);
                }

                final Runnable dataPopulator = new Runnable() {

                    @Override
                    public void run() {
                        /* Rebuild the adapter on the first load and every fourth load. */
                        if (loadCounter == 1 || loadCounter % 4 == 0 || adapter == null) {
                            adapter = new MessageListAdapter(itemsToShow, folderId, MainActivity.this, !MessengerUtils.shouldShowAds());
                            messagesRecyclerView.setAdapter(adapter);
                        } else {
                            adapter.setFolderId(folderId);
                            adapter.setItems(itemsToShow);
                        }
                    }
                };

                // With inBackground the query runs on the executor and the adapter update is
                // posted to the main handler; otherwise both run on the caller's thread in
                // sequence.
                if (inBackground) {
                    handler.post(dataPopulator);
                } else {
                    dataPopulator.run();
                }
            }
        };

        if (inBackground) {
            MessengerUtils.getExecutor().execute(load);
        } else {
            load.run();
        }
    }

    @Override
    void initViews() {
        backView = findViewById(R.id.back_view);
        menuView = findViewById(R.id.menu_view);
        titleView = (TextView) findViewById(R.id.title_textview);
        searchEditText = (EditText) findViewById(R.id.search_edittext);
        addView = findViewById(R.id.add_view);
        closeView = findViewById(R.id.close_view);
        searchView = findViewById(R.id.search_view);
        sortView = findViewById(R.id.sort_view);
        newFolderView = findViewById(R.id.new_folder_view);

        selectedCountView = (TextView) findViewById(R.id.number_of_selected_items_textview);
        moveToFolderView = findViewById(R.id.move_to_folder_view);
        backgroundColorView = findViewById(R.id.background_color_view);
        renameView = findViewById(R.id.rename_view);
        unpinView = findViewById(R.id.unpin_view);
        pinView = findViewById(R.id.pin_view);
        deleteView = findViewById(R.id.delete_view);
        blockView = findViewById(R.id.block_view);
        unblockView = findViewById(R.id.unblock_view);
        showNotificationsView = findViewById(R.id.show_notifications_view);
        muteNotificationsView = findViewById(R.id.mute_notifications_view);
        callView = findViewById(R.id.call_view);
        markAsReadView = findViewById(R.id.mark_as_read_view);

        contentLayout = (RelativeLayout) findViewById(R.id.content_relativelayout);

        messagesRecyclerView = (RecyclerView) findViewById(R.id.messages_recyclerview);
        defaultAppLayout = (RelativeLayout) findViewById(R.id.set_as_default_messaging_app_layout);
        defaultAppTextView = (TextView) findViewById(R.id.set_as_default_messaging_app_textview);
    }

    public void setSelectedCount(int count) {
        selectedCountView.setText(count + "");
    }

    /**
     * Selection mode hides the search bar or the normal controls, whichever is active, and reuses
     * the back view and the count label in the same bar.
     */
    public void showSelectionBar() {
        if (searchMode) {
            hideSearchBar();
        } else {
            hideMainControls();
        }

        backView.setVisibility(View.VISIBLE);
        selectedCountView.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies the theme style and recolors the top bar, banner and content background; modes
     * other than light and dark leave the content background as it is. Nulling adapter makes the
     * following load build a new adapter with the new look.
     */
    public void applyThemeChange() {
        theme = AppState.getThemeMode();
        setTheme(theme.getThemeStyleRes());
        applyTheme();
        GradientDrawable g = (GradientDrawable) findViewById(R.id.top_navigation).getBackground();
        g.setColor(AppState.getThemeColor().getColorValue());
        defaultAppLayout.setBackgroundColor(AppState.getThemeColor().getColorValue());
        if (ThemeMode.LIGHT.equals(theme)) {
            contentLayout.setBackgroundColor(getResources().getColor(R.color.background_light));
        } else if (ThemeMode.DARK.equals(theme)) {
            contentLayout.setBackgroundColor(getResources().getColor(R.color.background_dark));
        }
        adapter = null;
        loadItems(false);
    }

    /**
     * Hides every selection action and then restores whichever bar was active before selection
     * started, the search bar in search mode or the normal controls otherwise.
     */
    public void hideSelectionBar() {
        backView.setVisibility(View.GONE);
        selectedCountView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        pinView.setVisibility(View.GONE);
        unpinView.setVisibility(View.GONE);
        renameView.setVisibility(View.GONE);
        backgroundColorView.setVisibility(View.GONE);
        moveToFolderView.setVisibility(View.GONE);
        blockView.setVisibility(View.GONE);
        unblockView.setVisibility(View.GONE);
        showNotificationsView.setVisibility(View.GONE);
        muteNotificationsView.setVisibility(View.GONE);
        callView.setVisibility(View.GONE);
        markAsReadView.setVisibility(View.GONE);

        if (searchMode) {
            showSearchBar();
        } else {
            showMainControls();
        }
    }

    public void openFolder(Folder folder) {
        // Controls are swapped only when coming from the top-level list, where the menu is
        // visible; inside a folder the folder controls are already shown.
        if (menuView.getVisibility() == View.VISIBLE) {
            menuView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
            sortView.setVisibility(View.VISIBLE);
            newFolderView.setVisibility(View.VISIBLE);
            addView.setVisibility(View.GONE);
        }
        folderId = folder.folderId;
        titleView.setText(folder.folderName);
        folderStack.add(folder);
        reloadItems();
        messagesRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Sets the columns and ordering flags the query uses and the comparator that orders results in
     * memory. All orders rank higher priority first.
     */
    private void applySortOrder(SortOrder sortOrder) {
        Collection<String> properties = new ArrayList<String>();
        Collection<String> properties2 = new ArrayList<String>();
        properties.add(MessageDao.MessageProperties.messageId.columnName);
        properties.add(MessageDao.MessageProperties.conversationId.columnName);
        properties2.add(ConversationDao.Properties2.conversationId.columnName);
        properties2.add(ConversationDao.Properties2.priority.columnName);
        // The filter keeps references to these lists, so columns added below, such as date or
        // orderOfColor, still reach the query.
        searchFilter.names = properties;
        searchFilter.conversationQuery.names = properties2;
        properties.add(MessageDao.MessageProperties.date.columnName);
        if (sortOrder.equals(SortOrder.TITLE_ASCENDING)) {
            searchFilter.oldestFirst = false;
            searchFilter.newestFirst = false;
            searchFilter.namedFirst = true;
            searchFilter.unreadFirst = false;
            sortComparator = new Comparator<AbstractRecord>() {

                @Override
                public int compare(AbstractRecord g1, AbstractRecord g2) {
                    int c11 = g1.getPriority() != null ? g1.getPriority().intValue() : 0;
                    int c22 = g2.getPriority() != null ? g2.getPriority().intValue() : 0;
                    // Higher priority sorts first: priority 2 against 0 gives 0 − 2 = −2, putting
                    // the first record ahead. Ties return 1, so the TreeSet places each new record
                    // after equal ones and keeps the order the query returned.
                    int result = c22 - c11;
                    if (result != 0) {
                        return result;
                    }

                    return 1;
                }
            };
        } else if (sortOrder.equals(SortOrder.UNREAD_FIRST)) {
            searchFilter.oldestFirst = false;
            searchFilter.newestFirst = false;
            searchFilter.namedFirst = false;
            searchFilter.unreadFirst = true;
            sortComparator = new Comparator<AbstractRecord>() {

                @Override
                public int compare(AbstractRecord g1, AbstractRecord g2) {
                    int c1 = g1.getPriority() != null ? g1.getPriority().intValue() : 0;
                    int c2 = g2.getPriority() != null ? g2.getPriority().intValue() : 0;
                    int result = c2 - c1;
                    if (result != 0) {
                        return result;
                    }

                    return 1;
                }
            };
        } else if (sortOrder.equals(SortOrder.DATE_DESCENDING)) {
            searchFilter.oldestFirst = false;
            searchFilter.newestFirst = true;
            searchFilter.namedFirst = false;
            searchFilter.unreadFirst = false;
            sortComparator = new Comparator<AbstractRecord>() {

                @Override
                public int compare(AbstractRecord g1, AbstractRecord g2) {
                    int c1 = g1.getPriority() != null ? g1.getPriority().intValue() : 0;
                    int c2 = g2.getPriority() != null ? g2.getPriority().intValue() : 0;
                    int result = c2 - c1;
                    if (result != 0) {
                        return result;
                    }

                    // Equal priority falls back to newest created date first; a pair with equal
                    // priority and equal date compares as 0, and the TreeSet then keeps only the
                    // first of them.
                    return g2.getCreatedDate().compareTo(g1.getCreatedDate());
                }
            };
        } else if (sortOrder.equals(SortOrder.DATE_ASCENDING)) {
            searchFilter.oldestFirst = true;
            searchFilter.newestFirst = false;
            searchFilter.namedFirst = false;
            searchFilter.unreadFirst = false;
            sortComparator = new Comparator<AbstractRecord>() {

                @Override
                public int compare(AbstractRecord g1, AbstractRecord g2) {
                    int c1 = g1.getPriority() != null ? g1.getPriority().intValue() : 0;
                    int c2 = g2.getPriority() != null ? g2.getPriority().intValue() : 0;
                    int result = c2 - c1;
                    if (result != 0) {
                        return result;
                    }

                    // Same as newest-first with the date comparison reversed, so older records
                    // come first.
                    return g1.getCreatedDate().compareTo(g2.getCreatedDate());
                }
            };
        } else if (sortOrder.equals(SortOrder.BACKGROUND_COLOR_DESCENDING)) {
            searchFilter.oldestFirst = false;
            searchFilter.newestFirst = true;
            searchFilter.namedFirst = false;
            searchFilter.unreadFirst = false;
            properties2.add(ConversationDao.Properties2.orderOfColor.columnName);
            sortComparator = new Comparator<AbstractRecord>() {

                @Override
                public int compare(AbstractRecord g1, AbstractRecord g2) {
                    // Colored records come before uncolored ones, and colors compare in descending
                    // order; within the same color, or when both lack one, folders come first,
                    // then higher priority, and remaining ties return 1 so none are merged.
                    if (g1.getColor() == null && g2.getColor() != null) {
                        return 1;
                    } else if (g1.getColor() != null && g2.getColor() == null) {
                        return -1;
                    } else if (g1.getColor() != null && g2.getColor() != null) {
                        int result = g2.getColor().compareTo(g1.getColor());
                        if (result != 0) {
                            return result;
                        } else {
                            if ((g1 instanceof Folder) && !(g2 instanceof Folder)) {
                                return -1;
                            } else if ((g2 instanceof Folder) && !(g1 instanceof Folder)) {
                                return 1;
                            } else {
                                int c1 = g1.getPriority() != null ? g1.getPriority().intValue() : 0;
                                int c2 = g2.getPriority() != null ? g2.getPriority().intValue() : 0;
                                result = c2 - c1;
                                if (result != 0) {
                                    return result;
                                }

                                return 1;
                            }
                        }
                    } else {
                        if ((g1 instanceof Folder) && !(g2 instanceof Folder)) {
                            return -1;
                        } else if ((g2 instanceof Folder) && !(g1 instanceof Folder)) {
                            return 1;
                        } else {
                            int c1 = g1.getPriority() != null ? g1.getPriority().intValue() : 0;
                            int c2 = g2.getPriority() != null ? g2.getPriority().intValue() : 0;
                            int result = c2 - c1;
                            if (result != 0) {
                                return result;
                            }

                            return 1;
                        }
                    }
                }
            };
        }
    }

    public void updateActionVisibility(Collection<MessageAction> actions) {
        // The column count is computed lazily, since it depends on the laid-out width of the count
        // label.
        if (columnCount == null) {
            updateColumnCount();
        }

        // While the actions plus one slot exceed the columns, actions are dropped in a fixed
        // order: attachments, block, background color, mute, pin, call. An absent action leaves
        // the size unchanged and the next check runs. For example, with 5 columns and 6 actions,
        // ATTACHMENTS and BLOCK are removed if present, reaching 4 + 1 = 5. This removes from the
        // caller's collection.
        if (actions.size() + 1 > columnCount.intValue()) {
            actions.remove(MessageAction.ATTACHMENTS);
        }

        if (actions.size() + 1 > columnCount.intValue()) {
            actions.remove(MessageAction.BLOCK);
        }

        if (actions.size() + 1 > columnCount.intValue()) {
            actions.remove(MessageAction.BACKGROUND_COLOR);
        }

        if (actions.size() + 1 > columnCount.intValue()) {
            actions.remove(MessageAction.MUTE_NOTIFICATIONS);
        }

        if (actions.size() + 1 > columnCount.intValue()) {
            actions.remove(MessageAction.PIN);
        }

        if (actions.size() + 1 > columnCount.intValue()) {
            actions.remove(MessageAction.CALL);
        }

        // Every action view is hidden first, so only the actions left in the collection are
        // visible afterwards; actions with no matching view here, such as ATTACHMENTS, are not
        // shown.
        moveToFolderView.setVisibility(View.GONE);
        backgroundColorView.setVisibility(View.GONE);
        renameView.setVisibility(View.GONE);
        pinView.setVisibility(View.GONE);
        unpinView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        blockView.setVisibility(View.GONE);
        unblockView.setVisibility(View.GONE);
        showNotificationsView.setVisibility(View.GONE);
        muteNotificationsView.setVisibility(View.GONE);
        callView.setVisibility(View.GONE);
        markAsReadView.setVisibility(View.GONE);

        for (MessageAction action : actions) {
            if (action == MessageAction.MOVE_TO_FOLDER) {
                moveToFolderView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.BACKGROUND_COLOR) {
                backgroundColorView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.RENAME) {
                renameView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.PIN) {
                pinView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.UNPIN) {
                unpinView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.DELETE) {
                deleteView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.BLOCK) {
                blockView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.UNBLOCK) {
                unblockView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.SHOW_NOTIFICATIONS) {
                showNotificationsView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.MUTE_NOTIFICATIONS) {
                muteNotificationsView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.CALL) {
                callView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.MARK_AS_READ) {
                markAsReadView.setVisibility(View.VISIBLE);
            }
        }
    }
}
