/*
 * Runs a two-page screen where one page lists blocked number entries from BlockedNumberDao and the
 * other lists blocked messages from BlockedMessageCache, switched by a ViewPager under a
 * PagerSlidingTabStrip. Each page is filled the first time it is shown, tracked by blacklistLoaded
 * and logLoaded. It is refilled after adds, confirmed deletes, activity results, or a broadcast
 * that carries "rfl". One search field writes its trimmed text into both query objects but
 * refilters only the current page, and switching pages or closing search clears the query. Both
 * adapters are built with this activity, and its public selection methods switch the top bar
 * between the title, the search field and the selection actions.
 */
package co.caldeto.messenger.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import app.adapter.BlockedMessageAdapter;
import app.adapter.BlocklistAdapter;
import app.cache.BlockedMessageCache;
import app.cache.BlockedNumberDao;
import app.callback.IoRunnable;
import app.callback.Callback;
import app.contact.BlacklistEntry;
import app.contact.BlockedMessage;
import app.dialog.ListDialog;
import app.dialog.AddBlockedNumberDialog;
import app.contact.model.ContactInfo;
import app.contact.model.SyncRecord;
import app.model.BasicColor;
import app.model.ColorPreset;
import app.model.MessageAction;
import app.model.SearchMatchMode;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import th.com.sentsms.messenger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lifecycle order matters here. onCreate must call initViews before any field is touched and
 * must create the query objects before any page loads. The refresh receiver is registered in
 * onResume and removed in onPause, so it only hears broadcasts while the screen is in the
 * foreground.
 */
public class BlocklistActivity extends BaseActivity {

    /**
     * The tab strip mirrors the pager. setupTabs binds the two, and page changes reach this
     * activity through the listener set on the strip.
     */
    PagerSlidingTabStrip slidingTab;
    ViewPager viewPager;

    /**
     * This is the container of the first page. The pager adapter uses it as the page object, it
     * keys the titles and tabFlags maps, and the empty-list hint is added into it.
     */
    RelativeLayout blacklistTab;
    RecyclerView blacklistList;
    /**
     * This stays null until the blacklist first comes back empty outside a search. After that the
     * same view is only shown or hidden.
     */
    TextView blacklistHint;
    /**
     * It is created by initBlacklistAdapter and then refilled in place by refreshBlacklist via
     * setItems. It is null until the first page is first built, which is why the scroll listener
     * and the selection checks test for null.
     */
    BlocklistAdapter blacklistAdapter;

    RelativeLayout logTab;
    RecyclerView logList;
    TextView logHint;
    /**
     * refreshLog replaces this adapter with a new instance on every call, so the log page's
     * selection and item state do not survive a refresh.
     */
    BlockedMessageAdapter logAdapter;

    View backView;
    TextView titleView;
    View searchView;
    EditText searchEdit;
    View closeView;
    /**
     * Besides showing the selection count, its measured width is subtracted from the screen width
     * in computeMaxActions.
     */
    TextView selectedCountView;
    View sendMessageView;
    View callView;
    View editView;
    View deleteView;
    /**
     * It is shown and hidden together with the selection count, as part of the selection bar.
     */
    View dummyView;
    PagerAdapter pagerAdapter;

    View addView;
    ImageView addIcon;
    View trashView;
    ImageView trashIcon;

    /**
     * This is static and set in onCreate from the theme color. The assignment must happen before
     * setupTabs, which uses it as the tab indicator color.
     */
    static int accentColor;

    /**
     * This is stored in tabFlags for whichever page the screen opens on, while the other page gets
     * false. It reaches the adapters through their constructors.
     */
    boolean initialFlag;
    /**
     * These flags make onPageSelected build a page only once. Search clears them so the next page
     * shown is rebuilt, and refreshCurrentTab sets them again after a rebuild.
     */
    boolean blacklistLoaded;
    boolean logLoaded;

    /**
     * These hold the search text and ordering for the two data sources. Both are created in
     * onCreate with newestFirst set, and their query is written by the search watcher and nulled
     * by resetSearch.
     */
    ContactInfo blacklistQuery;
    SyncRecord logQuery;

    /**
     * This maps each page view to the flag its adapter is built with. Entries are put in onCreate
     * after setupTabs, but before the first page is built or selected, because the adapter
     * constructors read them.
     */
    Map<View, Boolean> tabFlags;
    /**
     * This is true while the search field replaces the title. It decides whether empty-list hints
     * appear and which header the selection bar restores.
     */
    private boolean searching;

    /**
     * The order of this list defines the page positions, with the blacklist at 0 and the log at 1.
     * Every handler maps viewPager.getCurrentItem() back to a page through it.
     */
    List<View> tabs = new ArrayList<>();

    /**
     * The dialog handlers match the chosen label text against getString results rather than the
     * index, so these strings and the comparisons must use the same resources.
     */
    List<String> sourceOptions;
    List<String> matchOptions;
    NotificationManager notificationManager;
    /**
     * This is null until the first updateActionVisibility call. It is computed once from the
     * widths at that moment and then reused.
     */
    Integer maxActions;

    /**
     * It fits whole action buttons into the bar width that is left after both margins and the
     * count text. For example, with a 1080 px screen, 16 px margins, a 100 px count and 144 px
     * buttons: 1080 - 32 - 100 = 948, and 948 / 144 = 6.58, which the cast truncates to 6.
     */
    private void computeMaxActions() {
        DisplayMetrics metrics = AppUtils.getScreenMetrics();
        float space = metrics.widthPixels;

        float margin = this.getResources().getDimension(R.dimen.navigation_margin);
        float buttonSize = this.getResources().getDimension(R.dimen.navigation_view_size);

        space = space - margin * 2 - this.selectedCountView.getWidth();

        this.maxActions = (int) (space / buttonSize);
    }

    /**
     * setText("") fires afterTextChanged, which copies the empty trimmed text into both queries
     * and refilters the current page through its adapter. The two lines after it then overwrite
     * both queries with null, so later loads see null.
     */
    private void resetSearch() {
        searching = false;
        showTitle();
        hideSearchBar();
        searchEdit.setText("");
        blacklistQuery.query = null;
        logQuery.query = null;
    }

    /**
     * This hides the title and the search button together, making room for either the search field
     * or the selection count.
     */
    private void hideTitle() {
        titleView.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
    }

    /**
     * This restores the back button and dismisses the keyboard that showSearch opened. It does not
     * bring back the title, which callers handle through showTitle when needed.
     */
    private void hideSearchBar() {
        backView.setVisibility(View.VISIBLE);
        closeView.setVisibility(View.GONE);
        searchEdit.setVisibility(View.GONE);
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * This builds a new adapter over an empty list and then lets refreshBlacklist load the
     * entries, so any earlier selection is dropped. refreshBlacklist needs blacklistAdapter to be
     * set, which is why the adapter is created first.
     */
    private void initBlacklistAdapter() {
        blacklistAdapter =
                new BlocklistAdapter(
                        new ArrayList<BlacklistEntry>(),
                        tabFlags.get(blacklistTab),
                        this
                );

        blacklistList.setAdapter(blacklistAdapter);

        refreshBlacklist();
    }

    /**
     * This is kept as the log counterpart of initBlacklistAdapter. refreshLog already creates the
     * adapter itself, so it just delegates.
     */
    private void loadBlockLog() {
        refreshLog();
    }

    /**
     * Titles are keyed by page view rather than position, so getPageTitle stays correct if the
     * tabs list is reordered.
     */
    private void setupTabs() {
        final Map<View, String> titles = new HashMap<>();
        titles.put(blacklistTab, getString(R.string.blocklist));
        titles.put(logTab, getString(R.string.blocked_messages));
        tabs.add(blacklistTab);
        tabs.add(logTab);

        // This keeps both page views attached while the user swipes between them, so neither
        // page's list is torn down and rebuilt by the pager.
        viewPager.setOffscreenPageLimit(7);

        pagerAdapter =
                new PagerAdapter() {
                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        // The pager hands back the object from instantiateItem, which is the page
                        // view itself, so it can be removed directly.
                        container.removeView((View) object);
                    }

                    @Override
                    public int getCount() {
                        return tabs.size();
                    }

                    // Known pages keep their index when the adapter is notified of changes. Any
                    // other object reports POSITION_NONE, which tells the pager to drop it.
                    @Override
                    public int getItemPosition(Object object) {
                        if (tabs.contains(object)) {
                            return tabs.indexOf(object);
                        } else {
                            return POSITION_NONE;
                        }
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return titles.get(tabs.get(position));
                    }

                    // The page object is the page view itself, which is why isViewFromObject
                    // compares by identity.
                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        return tabs.get(position);
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }
                };

        viewPager.setAdapter(pagerAdapter);

        slidingTab.setAllCaps(false);
        slidingTab.setShouldExpand(true);
        slidingTab.setDividerColor(
                ContextCompat.getColor(
                        this,
                        android.R.color.transparent
                )
        );

        slidingTab.setTextSize((int) AppUtils.dpToPx(16, this));
        slidingTab.setTypeface(
                Typeface.DEFAULT, android.R.style.TextAppearance_DeviceDefault
        );

        slidingTab.setIndicatorColor(accentColor);
        slidingTab.setIndicatorHeight((int) AppUtils.dpToPx(5, this));
        // Only the dark theme overrides the tab text and underline colors. Other modes keep the
        // library's defaults.
        if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
            slidingTab.setTextColor(
                    ContextCompat.getColor(
                            this, R.color.tab_text_color_dark
                    )
            );
            slidingTab.setUnderlineColor(
                    ContextCompat.getColor(
                            this, R.color.tab_underline_color_dark
                    )
            );
        }

        slidingTab.setTabPaddingLeftRight(0);

        slidingTab.setTabBackground(R.drawable.tab_background);

        // This must run after the pager has its adapter, because the strip reads page titles and
        // the count from it.
        slidingTab.setViewPager(viewPager);

        slidingTab.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                    @Override
                    public void onPageScrolled(
                            int position, float positionOffset, int positionOffsetPixels
                    ) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        if (blacklistAdapter != null && blacklistAdapter.isSelectionMode()) {
                            blacklistAdapter.clearSelection();
                        }
                        if (logAdapter != null && logAdapter.isSelectionMode()) {
                            logAdapter.clearSelection();
                        }

                        // Search filters only the tab that was current. Clearing both loaded flags
                        // makes the newly shown tab reload; the search ends once it is built.
                        if (searching) {
                            blacklistLoaded = false;
                            logLoaded = false;
                        }

                        if (tabs.get(position) == blacklistTab) {
                            if (!blacklistLoaded) {
                                initBlacklistAdapter();
                                blacklistLoaded = true;
                            }
                        } else if (tabs.get(position) == logTab) {
                            if (!logLoaded) {
                                loadBlockLog();
                                logLoaded = true;
                            }
                            // Showing the log page, even one that was already loaded, cancels this
                            // app's notification with id 3456346.
                            notificationManager.cancel(3456346);
                        }
                        // resetSearch refilters the current tab with the query cleared, so it runs
                        // after that tab's adapter exists.
                        if (searching) {
                            resetSearch();
                        }
                    }
                }
        );


    }

    /**
     * Unlike onPageSelected, this ignores the loaded flags and always rebuilds the current page,
     * creating a new adapter on either page.
     */
    private void refreshCurrentTab() {
        int pos = viewPager.getCurrentItem();

        if (tabs.get(pos) == blacklistTab) {
            initBlacklistAdapter();
            blacklistLoaded = true;
        } else if (tabs.get(pos) == logTab) {
            loadBlockLog();
            logLoaded = true;
        }
    }

    private void showTitle() {
        titleView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
    }

    /**
     * This swaps the back button for the close button and shows the field. After a 160 ms delay it
     * sends a synthetic down and up touch at (0, 0) so the field behaves as if tapped. The cursor
     * then moves to the end of any text already present.
     */
    private void showSearch() {
        backView.setVisibility(View.GONE);
        closeView.setVisibility(View.VISIBLE);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        searchEdit.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        searchEdit.dispatchTouchEvent(
                                MotionEvent.obtain(
                                        SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_DOWN, 0, 0, 0
                                )
                        );
                        searchEdit.dispatchTouchEvent(
                                MotionEvent.obtain(
                                        SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_UP, 0, 0, 0
                                )
                        );

                        // The cursor goes to the end so that typing appends to existing text. This
                        // matters when hideSelectionBar calls showSearch again with a query still
                        // in the field.
                        searchEdit.setSelection(
                                searchEdit.getText().toString().length());
                    }
                }, 160
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both pickers started from the add dialog use request code 454577456, so a successful
        // return from either reloads the blacklist.
        if (requestCode == 454577456 && resultCode == RESULT_OK) {
            refreshBlacklist();
        }
        // An OK result under request code 34467566 reloads the blocked-message log.
        if (requestCode == 34467566 && resultCode == RESULT_OK) {
            refreshLog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: first it clears a selection, then it ends the search,
        // and only when neither applies does it close the screen.
        if (blacklistAdapter != null && blacklistAdapter.isSelectionMode()) {
            blacklistAdapter.clearSelection();

            return;
        }
        if (logAdapter != null && logAdapter.isSelectionMode()) {
            logAdapter.clearSelection();

            return;
        }
        if (searching) {
            resetSearch();

            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, or the request
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.blocklist);
        // Every later step reads fields bound here, so this call must stay before all of them.
        initViews();

        tabFlags = new HashMap<>();

        PreferenceManager.getDefaultSharedPreferences(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Both query objects must exist before setupTabs and the first page load, because
        // refreshBlacklist and refreshLog pass them to the data sources.
        blacklistQuery = new ContactInfo();
        blacklistQuery.newestFirst = true;
        logQuery = new SyncRecord();
        logQuery.newestFirst = true;

        LinearLayoutManager blacklistLayoutManager = new LinearLayoutManager(this);

        blacklistList.setLayoutManager(blacklistLayoutManager);
        DividerItemDecoration blacklistDivider =
                new DividerItemDecoration(this,
                        LinearLayoutManager.VERTICAL
                );
        blacklistDivider.setDrawable(
                ResourcesCompat.getDrawable(
                        getResources(), R.drawable.listview_divider, null
                )
        );
        blacklistList.addItemDecoration(blacklistDivider);

        // Scroll state is forwarded to the adapter, which may still be null if its page has not
        // been built yet.
        blacklistList.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (blacklistAdapter != null) {
                            blacklistAdapter.setScrollState(newState);
                        }
                    }
                }
        );

        LinearLayoutManager logLayoutManager = new LinearLayoutManager(this);

        logList.setLayoutManager(logLayoutManager);
        DividerItemDecoration logDivider = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL
        );
        logDivider.setDrawable(
                ResourcesCompat.getDrawable(
                        getResources(), R.drawable.listview_divider, null
                )
        );
        logList.addItemDecoration(logDivider);

        logList.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (logAdapter != null) {
                            logAdapter.setScrollState(newState);
                        }
                    }
                }
        );

        // The hint icon is scaled to a square 40% of the top bar height. For example, a 140 px bar
        // gives 0.4 * 140 = 56 px on each side.
        Bitmap pic =
                ((BitmapDrawable) getResources().getDrawable(R.drawable.search_for_hint)).
                        getBitmap();
        int size = getResources().getDimensionPixelSize(R.dimen.top_navigation_height);
        int placePictureWidth = (int) (0.4 * size);

        Bitmap bitmapOrg = Bitmap.createScaledBitmap(pic, placePictureWidth, placePictureWidth,
                true
        );


        Drawable d;

        // Search icon shown inside the search field.
        d = new BitmapDrawable(getResources(), bitmapOrg);
        searchEdit.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        // When the theme color is in the palette, the field uses the first pair of text colors and
        // the icon tint. Otherwise it uses the second pair. The same test picks the add and trash
        // icon color below.
        if (AppState.getThemePalette().contains(AppState.getThemeColor())) {

            int color = Color.parseColor("#7D7D7D");
            searchEdit.setHintTextColor(color);
            searchEdit.setTextColor(Color.parseColor("#5D5D5D"));
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        } else {

            int color = Color.parseColor("#F0F0F0");
            searchEdit.setHintTextColor(color);
            searchEdit.setTextColor(Color.parseColor("#FFFFFF"));
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        tintButton(addView);
        tintButton(trashView);

        // This is assigned before setupTabs, which reads it for the indicator color.
        accentColor = AppState.getThemeColor().getColor();

        int iconColor;
        if (AppState.getThemePalette().contains(AppState.getThemeColor())) {

            iconColor = Color.parseColor("#5D5D5D");

        } else {

            iconColor = Color.parseColor("#FFFFFF");
        }
        addIcon.getDrawable().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        trashIcon.getDrawable().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        new Handler();

        setupTabs();

        // With the "stlt" extra set, the screen opens on the log page. Selecting position 1 fires
        // onPageSelected, which builds the log, so tabFlags must be filled before setCurrentItem.
        if (getIntent().getBooleanExtra("stlt", false)) {
            tabFlags.put(blacklistTab, false);
            tabFlags.put(logTab, initialFlag);
            viewPager.setCurrentItem(tabs.indexOf(logTab));
        } else {
            // Selecting position 0 while the pager is already there does not fire onPageSelected,
            // so the blacklist is built directly and marked loaded.
            tabFlags.put(blacklistTab, initialFlag);
            tabFlags.put(logTab, false);
            viewPager.setCurrentItem(tabs.indexOf(blacklistTab));
            initBlacklistAdapter();
            blacklistLoaded = true;
        }

        sourceOptions = new ArrayList<>();
        sourceOptions.add(getString(R.string.from_inbox));
        sourceOptions.add(getString(R.string.from_contacts));
        sourceOptions.add(getString(R.string.other_options));

        matchOptions = new ArrayList<>();
        matchOptions.add(getString(R.string.enter_the_number));
        matchOptions.add(getString(R.string.all_phone_numbers_that_begin_with));
        matchOptions.add(getString(R.string.all_phone_numbers_that_contain));

        addView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The add flow first clears any selection and ends the search, so the list
                        // it may refresh afterwards is unfiltered.
                        if (blacklistAdapter != null && blacklistAdapter.isSelectionMode()) {
                            blacklistAdapter.clearSelection();
                        }

                        if (searching) {
                            resetSearch();
                        }

                        final DialogInterface.OnClickListener sourceListener =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The chosen source is compared by its label text. Inbox
                                        // and contacts each open a picker for result code
                                        // 454577456, and the third option opens a second list to
                                        // pick how the number will be matched.
                                        BaseActivity.runSafely(
                                                new IoRunnable() {
                                                    @Override
                                                    public void run() {
                                                        if (sourceOptions.get(which).equals(
                                                                getString(R.string.from_inbox))
                                                        ) {
                                                            Intent intent =
                                                                    new Intent(
                                                                            BlocklistActivity.this,
                                                                            RecentMessagesActivity.
                                                                                    class
                                                                    );
                                                            intent.putExtra(
                                                                    "lstt",
                                                                    BasicColor.BLACK.value()
                                                            );
                                                            startActivityForResult(
                                                                    intent,
                                                                    454577456
                                                            );
                                                        } else {
                                                            if (sourceOptions.get(which).equals(
                                                                    getString(R.string.
                                                                            from_contacts))
                                                            ) {
                                                                Intent intent =
                                                                        new Intent(
                                                                                BlocklistActivity.
                                                                                        this,
                                                                                ContactsActivity.
                                                                                        class
                                                                        );

                                                                intent.putExtra(
                                                                        "lstt",
                                                                        BasicColor.BLACK.value()
                                                                );
                                                                startActivityForResult(
                                                                        intent,
                                                                        454577456
                                                                );
                                                            } else {
                                                                if (sourceOptions.get(which).
                                                                        equals
                                                                                (getString(R.
                                                                                        string.
                                                                                        other_options))
                                                                        ) {
                                                                    final ListDialog matchDialog =
                                                                            new ListDialog(
                                                                                    matchOptions,
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(
                                                                                                DialogInterface dialog, int which
                                                                                        ) {
                                                                                            // The inner which here indexes matchOptions, not
                                                                                            // sourceOptions. The mode stays null if the label
                                                                                            // matches none of the three strings.
                                                                                            SearchMatchMode mode = null;
                                                                                            if (matchOptions.
                                                                                                    get(
                                                                                                            which
                                                                                                    ).
                                                                                                    equals
                                                                                                            (getString(R.
                                                                                                                    string.
                                                                                                                    enter_the_number))
                                                                                                    ) {
                                                                                                mode =
                                                                                                        SearchMatchMode.EXACT;
                                                                                            } else if (
                                                                                                    matchOptions.
                                                                                                            get(
                                                                                                                    which
                                                                                                            ).
                                                                                                            equals
                                                                                                                    (getString(R.
                                                                                                                            string.
                                                                                                                            all_phone_numbers_that_begin_with))
                                                                                                    ) {
                                                                                                mode =
                                                                                                        SearchMatchMode.STARTS_WITH;
                                                                                            } else if (
                                                                                                    matchOptions.
                                                                                                            get(
                                                                                                                    which
                                                                                                            ).
                                                                                                            equals
                                                                                                                    (getString(R.
                                                                                                                            string.
                                                                                                                            all_phone_numbers_that_contain))
                                                                                                    ) {
                                                                                                mode =
                                                                                                        SearchMatchMode.CONTAINS;
                                                                                            }

                                                                                            // The added entry itself is ignored. Whichever page
                                                                                            // is current is rebuilt, and this runs after the add
                                                                                            // flow has already ended the search.
                                                                                            Callback<BlacklistEntry>
                                                                                                    matchHandler
                                                                                                    =
                                                                                                    new Callback<BlacklistEntry>() {
                                                                                                        @Override
                                                                                                        public void onResult(
                                                                                                                BlacklistEntry result
                                                                                                        ) {
                                                                                                            refreshCurrentTab();
                                                                                                        }
                                                                                                    };

                                                                                            AddBlockedNumberDialog
                                                                                                    matchDialog
                                                                                                    =
                                                                                                    new AddBlockedNumberDialog(
                                                                                                            BlocklistActivity.
                                                                                                                    this,
                                                                                                            matchHandler,
                                                                                                            mode
                                                                                                    );
                                                                                            matchDialog.
                                                                                                    show();
                                                                                        }
                                                                                    },
                                                                                    getString(
                                                                                            R.
                                                                                                    string.
                                                                                                    other_options
                                                                                    ),
                                                                                    BlocklistActivity.
                                                                                            this
                                                                            );

                                                                    matchDialog.show();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                };

                        ListDialog listDialog =
                                new ListDialog(
                                        sourceOptions, sourceListener, getString(R.string.
                                        block_phone_numbers
                                ), BlocklistActivity.this
                                );
                        listDialog.show();
                    }
                }
        );

        trashView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The work happens only after the user confirms. It then clears the
                        // selection, ends the search, empties the blocked-message cache and clears
                        // the log adapter's items without rebuilding it.
                        AppUtils.showDialog(
                                R.string.
                                        delete_blocked_messages_confirmation,
                                new IoRunnable() {
                                    @Override
                                    public void run() {
                                        if (logAdapter != null && logAdapter.isSelectionMode()) {
                                            logAdapter.clearSelection();
                                        }

                                        if (searching) {
                                            resetSearch();
                                        }

                                        BlockedMessageCache.getInstance().clearBlockedMessages();
                                        logAdapter.clearItems();
                                        BaseActivity.showMessage(R.string.blocked_messages_deleted);
                                    }
                                },
                                BlocklistActivity.this
                        );
                    }
                }
        );

        // This reacts only to intents whose "rfl" extra is true. It reloads the log whatever page
        // is shown, but cancels the notification only when the log page is the one visible.
        refreshReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getBooleanExtra("rfl", false)) {
                            refreshLog();

                            int pos = viewPager.getCurrentItem();

                            if (tabs.get(pos) == logTab) {
                                notificationManager.cancel(3456346);
                            }
                        }
                    }
                };

        searchView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // searching is set before the header changes, so that selection and back
                        // handling see the search as active straight away.
                        searching = true;
                        hideTitle();
                        showSearch();
                    }
                }
        );

        searchEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence, int start, int count, int after
                    ) {

                    }

                    @Override
                    public void onTextChanged(
                            CharSequence charSequence, int start, int before, int count
                    ) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Both queries get the same trimmed text, but only the visible page is
                        // requeried. The other page shows its new filter only when it is next
                        // loaded or refreshed.
                        String query = searchEdit.getText().toString().trim();

                        blacklistQuery.query = query;
                        logQuery.query = query;

                        int pos = viewPager.getCurrentItem();

                        if (tabs.get(pos) == blacklistTab) {
                            // A scroll state, in the same value space the
                            // scroll listeners pass to the adapter.
                            blacklistAdapter.setScrollState(RecyclerView.SCROLL_STATE_SETTLING);
                            Collection<BlacklistEntry> entries =
                                    BlockedNumberDao.getInstance().queryEntities(blacklistQuery);
                            // Unlike refreshBlacklist, this path only replaces the items and
                            // leaves the list and hint visibility as they are.
                            blacklistAdapter.setItems(entries);
                        } else if (tabs.get(pos) == logTab) {
                            logAdapter.setScrollState(RecyclerView.SCROLL_STATE_SETTLING);
                            Collection<BlockedMessage> messages =
                                    BlockedMessageCache.getInstance().queryEntities(logQuery);
                            logAdapter.setItems(messages);
                        }
                    }
                }
        );

        closeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // resetSearch nulls the queries, and refreshCurrentTab then rebuilds the
                        // current page. This brings back the full list and the empty hint if the
                        // list has no entries.
                        resetSearch();
                        refreshCurrentTab();
                    }
                }
        );

        backView.setOnClickListener(
                new View.OnClickListener() {
                    // Unlike the system back key, this button skips the search step. It clears a
                    // selection if there is one and otherwise closes the screen even while
                    // searching.
                    @Override
                    public void onClick(View view) {
                        if (blacklistAdapter != null && blacklistAdapter.isSelectionMode()) {
                            blacklistAdapter.clearSelection();
                            return;
                        }

                        if (logAdapter != null && logAdapter.isSelectionMode()) {
                            logAdapter.clearSelection();
                            return;
                        }
                        finish();
                    }
                }
        );

        deleteView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each selection action goes to the adapter of the current page. The
                        // blacklist page unblocks while the log page deletes.
                        int pos = viewPager.getCurrentItem();

                        if (tabs.get(pos) == blacklistTab) {
                            blacklistAdapter.confirmUnblock();
                        } else if (tabs.get(pos) == logTab) {
                            logAdapter.confirmDelete();
                        }
                    }
                }
        );

        sendMessageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On the log page this goes to smsFirst, while the blacklist page uses
                        // sendSms.
                        int pos = viewPager.getCurrentItem();

                        if (tabs.get(pos) == blacklistTab) {
                            blacklistAdapter.sendSms();
                        } else if (tabs.get(pos) == logTab) {
                            logAdapter.smsFirst();
                        }
                    }
                }
        );

        callView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On the log page this goes to dialFirst, while the blacklist page uses
                        // dialPhone.
                        int pos = viewPager.getCurrentItem();

                        if (tabs.get(pos) == blacklistTab) {
                            blacklistAdapter.dialPhone();
                        } else if (tabs.get(pos) == logTab) {
                            logAdapter.dialFirst();
                        }
                    }
                }
        );

        editView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = viewPager.getCurrentItem();

                        if (tabs.get(pos) == blacklistTab) {
                            blacklistAdapter.editNumber();
                        } else if (tabs.get(pos) == logTab) {
                            // blocked messages have no edit action
                        }
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This pairs with the registration in onResume, so the receiver is registered exactly once
        // per resume.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The filter's action is this class's name, so only broadcasts sent with that action reach
        // the receiver.
        registerReceiver(
                refreshReceiver, new IntentFilter(BlocklistActivity.class.getName())
        );
    }

    /**
     * This expects blacklistAdapter to exist already and refills it in place. The first empty
     * result outside a search builds the hint, adds it centered in the page and hides the list.
     * Later empty results only show the hint again, and a non-empty result or any search result
     * shows the list and hides the hint.
     */
    public void refreshBlacklist() {
        Collection<BlacklistEntry> blacklist =
                BlockedNumberDao.getInstance().queryEntities(blacklistQuery);
        blacklistAdapter.setItems(blacklist);
        if (blacklist.isEmpty() && !searching) {
            if (blacklistHint == null) {
                blacklistHint = new TextView(this);
                blacklistHint.setText(R.string.blacklist_hint);
                blacklistList.setVisibility(View.GONE);
                blacklistHint.setTextSize(18);
                int txtColor = Color.WHITE;
                // The light and dark theme modes each pick their own hint color, and any other
                // mode keeps white.
                if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
                    txtColor = Color.parseColor("#5d5d5d");
                } else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
                    txtColor = Color.parseColor("#CFCFCF");
                }
                blacklistHint.setTextColor(txtColor);
                blacklistTab.addView(blacklistHint);
                // The page is a RelativeLayout, so addView gave the hint RelativeLayout parameters
                // and this cast holds. The rule and margins are changed after adding and take
                // effect on the next layout.
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) blacklistHint.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                int horizontalMargin =
                        getResources().getDimensionPixelSize(
                                R.dimen.hint_margin);
                lp.setMargins(horizontalMargin, 0, horizontalMargin, 0);
                blacklistHint.setGravity(Gravity.CENTER);
            } else {
                blacklistHint.setVisibility(View.VISIBLE);
            }
        } else {
            blacklistList.setVisibility(View.VISIBLE);
            if (blacklistHint != null) {
                blacklistHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike refreshBlacklist, this builds a new adapter around the query result and attaches it,
     * reading the log page's flag from tabFlags. It then applies the same hint rules as the
     * blacklist, using the log page's own hint view.
     */
    public void refreshLog() {
        Collection<BlockedMessage> log =
                BlockedMessageCache.getInstance().queryEntities(logQuery);
        logAdapter = new BlockedMessageAdapter(log, tabFlags.get(logTab), this);
        logList.setAdapter(logAdapter);
        if (log.isEmpty() && !searching) {
            if (logHint == null) {
                logHint = new TextView(this);
                logHint.setText(R.string.blocked_messages_hint);
                logList.setVisibility(View.GONE);
                logHint.setTextSize(18);
                int txtColor = Color.WHITE;
                if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
                    txtColor = Color.parseColor("#5d5d5d");
                } else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
                    txtColor = Color.parseColor("#CFCFCF");
                }
                logHint.setTextColor(txtColor);
                logTab.addView(logHint);
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) logHint.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                int horizontalMargin =
                        getResources().getDimensionPixelSize(
                                R.dimen.hint_margin);
                lp.setMargins(horizontalMargin, 0, horizontalMargin, 0);
                logHint.setGravity(Gravity.CENTER);
            } else {
                logHint.setVisibility(View.VISIBLE);
            }
        } else {
            logList.setVisibility(View.VISIBLE);
            if (logHint != null) {
                logHint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    void initViews() {
        backView = findViewById(R.id.back_view);
        titleView = findViewById(R.id.title_textview);
        searchView = findViewById(R.id.search_view);
        searchEdit = findViewById(R.id.search_edittext);
        closeView = findViewById(R.id.close_view);
        selectedCountView = findViewById(R.id.number_of_selected_items_textview);

        deleteView = findViewById(R.id.delete_view);
        sendMessageView = findViewById(R.id.send_message_view);
        callView = findViewById(R.id.call_view);
        editView = findViewById(R.id.edit_view);
        dummyView = findViewById(R.id.dummy_view);

        slidingTab = findViewById(R.id.sliding_tab);
        viewPager = findViewById(R.id.viewpager);
        blacklistTab = findViewById(R.id.blacklist_tab);
        blacklistList = findViewById(R.id.blacklist_listview);
        addView = findViewById(R.id.add_view);
        ViewGroup addGroup = (ViewGroup) addView;
        addIcon = (ImageView) addGroup.getChildAt(0);
        logTab = findViewById(R.id.log_tab);
        logList = findViewById(R.id.log_listview);
        trashView = findViewById(R.id.trash_view);
        ViewGroup trashGroup = (ViewGroup) trashView;
        trashIcon = (ImageView) trashGroup.getChildAt(0);
        findViewById(R.id.ad_space);
    }

    /**
     * The int is turned into text first, because setText(int) would treat the number as a string
     * resource id.
     */
    public void setSelectedCount(int count) {
        selectedCountView.setText("" + count);
    }

    /**
     * This replaces whichever header is showing. If searching, only the search widgets are hidden,
     * since the title is already gone. Which action buttons appear is decided separately by
     * updateActionVisibility.
     */
    public void showSelectionBar() {
        if (searching) {
            hideSearchBar();
        } else {
            hideTitle();
        }
        selectedCountView.setVisibility(View.VISIBLE);
        dummyView.setVisibility(View.VISIBLE);
    }

    /**
     * This hides every action button along with the count, then restores the search field or the
     * title. The search path runs showSearch again, which refocuses the field and repeats the
     * synthetic tap.
     */
    public void hideSelectionBar() {
        selectedCountView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        sendMessageView.setVisibility(View.GONE);
        callView.setVisibility(View.GONE);
        editView.setVisibility(View.GONE);
        dummyView.setVisibility(View.GONE);
        if (searching) {
            showSearch();
        } else {
            showTitle();
        }
    }

    /**
     * The background must be a StateListDrawable. Child 1 gets the first variant of the theme
     * color and child 0 the second. In light mode, hsv (200, 0.6, 0.8) becomes (200, 0.66, 0.792)
     * for child 1 and (200, 0.486, 0.96) for child 0. Outside light and dark modes, both children
     * get the unchanged color.
     */
    private void tintButton(View view) {
        ColorPreset cp = AppState.getThemeColor();

        StateListDrawable sld = (StateListDrawable) view.getBackground();
        Drawable d0 = MessengerUtils.getStateChild(sld, 1);
        Drawable d1 = MessengerUtils.getStateChild(sld, 0);

        int color;
        float[] hsv;

        hsv = AppUtils.colorToHsv(cp.getColor());
        if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
            hsv[1] *= 1.1f;
            hsv[2] *= 0.99f;
        } else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
            hsv[1] *= 0.95f;
            hsv[2] *= 0.99f;
        }
        color = Color.HSVToColor(hsv);
        int hvColor = color;

        // The hsv array is recomputed here because the first variant changed it in place.
        hsv = AppUtils.colorToHsv(cp.getColor());
        if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
            hsv[1] *= 0.81f;
            hsv[2] *= 1.2f;
        } else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
            hsv[1] *= 0.95f;
            hsv[2] *= 1.1f;
        }
        color = Color.HSVToColor(hsv);
        d0.setColorFilter(hvColor, PorterDuff.Mode.SRC_ATOP);
        d1.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * This changes the caller's collection. It drops SEND_MESSAGE and then CALL while the count
     * plus one exceeds maxActions. For example, with maxActions 3 and {EDIT, CALL, SEND_MESSAGE,
     * DELETE}, 4 + 1 > 3 removes SEND_MESSAGE, and 3 + 1 > 3 removes CALL, leaving EDIT and
     * DELETE. If an action is absent, its remove changes nothing.
     */
    public void updateActionVisibility(Collection<MessageAction> actions) {
        if (maxActions == null) {
            computeMaxActions();
        }
        if (actions.size() + 1 > maxActions) {
            actions.remove(MessageAction.SEND_MESSAGE);
        }
        if (actions.size() + 1 > maxActions) {
            actions.remove(MessageAction.CALL);
        }

        // Every button is hidden first, so any action left out of the collection stays hidden from
        // an earlier call.
        editView.setVisibility(View.GONE);
        callView.setVisibility(View.GONE);
        sendMessageView.setVisibility(View.GONE);
        deleteView.setVisibility(View.GONE);
        for (MessageAction action : actions) {
            if (action == MessageAction.EDIT) {
                editView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.CALL) {
                callView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.SEND_MESSAGE) {
                sendMessageView.setVisibility(View.VISIBLE);
            } else if (action == MessageAction.DELETE) {
                deleteView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This is created in onCreate and registered only between onResume and onPause.
     */
    BroadcastReceiver refreshReceiver;
}
