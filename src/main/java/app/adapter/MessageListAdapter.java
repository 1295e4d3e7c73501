/*
 * Drives a RecyclerView list that mixes folder rows, conversation rows and ad slots (null
 * entries), and keeps a multi-item selection that the action methods work on. Theme colours,
 * tinted indicator icons, date formats and the start of today and yesterday are computed once in
 * initResources when the adapter is built, and onBindViewHolder reads them for every row. A long
 * press, or a tap while inSelectionMode is set, goes through toggleSelection, which stores each
 * selected record with the view showing it in selectedItems, recolours that view and rebuilds the
 * host's action menu through updateMenu. Most action methods read selectedItems, write through the
 * DAOs, update the rows and then call clearSelection; in the bulk ones it comes last because the
 * removal and toast steps still read the map. The host is handled as MainActivity or
 * TrashActivity, and a TrashActivity host sets inTrash, which changes the menu, hides unread dots
 * and is passed on when a conversation is opened.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.activity.MainActivity;
import co.caldeto.messenger.activity.TrashActivity;

import app.model.ThemeMode;
import app.model.MessageType;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageAction;
import app.model.ColorPreset;

import app.contact.AbstractRecord;
import app.contact.Folder;
import app.contact.Message2;
import app.contact.BlacklistEntry;

import app.contact.model.ContactInfo;
import app.contact.model.MergeRecord;

import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import app.cache.BlockedNumberDao;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.cache.FolderDao;

import app.callback.IoRunnable;
import app.callback.ValueCallback;

import app.dialog.ThemeDialog;
import app.dialog.FolderNameDialog;
import app.dialog.FolderDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import th.com.sentsms.messenger.R;

/**
 * List adapter over AbstractRecord rows, where a Folder is a folder row, any other non-null record
 * is cast to Message2 as a conversation row, and a null entry is an ad slot.
 */
public class MessageListAdapter extends BaseListAdapter<AbstractRecord> {
    /**
     * Midnight at the start of the previous day, fixed when the adapter is built; applyTimestamp
     * shows "yesterday" for dates strictly after it and not after todayStart.
     */
    private Date yesterdayStart;
    /**
     * Midnight at the start of the current day, fixed at construction and not recomputed while the
     * adapter lives.
     */
    private Date todayStart;
    /**
     * Time pattern for today's rows, 24-hour or 12-hour with AM/PM depending on the device setting
     * read in initResources.
     */
    private DateFormat timeFormat;
    /**
     * Weekday-day-month pattern used for rows older than yesterday; the order of day and month is
     * chosen by country code in initResources.
     */
    private DateFormat dateFormat;
    /**
     * Theme mode read once at construction; binding, backgrounds and unread colours branch on
     * LIGHT and DARK.
     */
    ThemeMode theme;
    ColorPreset themeColor;
    /**
     * Folder whose contents the list shows. In moveSelectedToFolder a null value keeps moved
     * conversations in the list, while a set value removes those moved to a different folder.
     */
    Long folderId;
    Activity activity;
    /**
     * The four indicator drawables are loaded once and tinted in initResources, then shared by
     * every ImageView created in onBindViewHolder.
     */
    Drawable pinIcon;
    Drawable muteIcon;
    Drawable blockIcon;
    Drawable lockIcon;
    /**
     * Circle background tinted with the theme's avatar colour, used for conversations without a
     * contact photo and as the ad icon.
     */
    Drawable defaultAvatar;
    /**
     * One square LayoutParams object, sized from indicator_icons_height with a 5dp right margin,
     * reused for every indicator icon added to a row.
     */
    LinearLayout.LayoutParams iconLayoutParams;
    /**
     * Accent colour from MessengerUtils; when non-null it replaces the icon tint, the folder
     * colour and the text colours of names, messages and ads.
     */
    private Integer textColorOverride;
    /**
     * Set by enterSelectionMode and cleared by clearSelection; click listeners read it at click
     * time to choose between toggling selection and opening the row.
     */
    boolean inSelectionMode;
    /**
     * True when the host is TrashActivity; it hides unread indicators, switches updateMenu to the
     * restore/delete menu and is sent as the "dltd" extra.
     */
    private boolean inTrash = false;
    private int lightBackground;
    private int darkBackground;
    private int selectedColor;
    int greyColor = Color.parseColor("#5D5D5D");
    int whiteColor = Color.parseColor("#FFFFFF");
    /**
     * Index of the last row assumed preloaded; -1 means none, so the first conversation bind at
     * position 0 passes the 0 > -7 check and starts a preload.
     */
    private int loadedUpTo = -1;

    /**
     * Maps each selected record to the view last bound to it. Rebinding replaces the view, so
     * later recolouring reaches the row currently on screen. Lookups rely on AbstractRecord's
     * equals and hashCode.
     */
    private Map<AbstractRecord, View> selectedItems = new HashMap<>();

    /**
     * Ad rows use a different layout before Lollipop, ads are shown unless hideAds is set, and the
     * count passed up is the number of leading Folder records.
     */
    public MessageListAdapter(Collection<AbstractRecord> itemCollection, Long folderId, Activity activity, boolean hideAds) {
        super(
                itemCollection,
                R.layout.message_item,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.message_ad_item : R.layout.message_ad_item_kitkat,
                !hideAds,
                countFolders(itemCollection),
                activity
        );

        this.initResources();

        this.activity = activity;
        // Deciding trash mode by host type means the same adapter class serves both the main list
        // and the trash list.
        this.inTrash = activity instanceof TrashActivity;

        this.folderId = folderId;
    }

    /**
     * Shows the host's selection bar and sets the flag; a host that is neither MainActivity nor
     * TrashActivity gets only the flag.
     */
    private void enterSelectionMode() {
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).showSelectionBar();
        } else if (activity instanceof TrashActivity) {
            ((TrashActivity) activity).showSelectionBar();
        }

        this.inSelectionMode = true;
    }

    /**
     * Computes everything binding needs repeatedly so onBindViewHolder does no resource loading or
     * tint calculation per row.
     */
    private void initResources() {
        this.theme = AppState.getThemeMode();
        this.themeColor = AppState.getThemeColor();
        this.textColorOverride = MessengerUtils.getThemeAccentColor();

        // Truncates now to midnight. At 14:30, todayStart becomes 00:00:00.000 of today; the
        // DAY_OF_YEAR step then gives 00:00 of the previous day, with Calendar rolling back across
        // month and year boundaries.
        final Calendar dayBeginning = Calendar.getInstance();
        dayBeginning.set(Calendar.HOUR_OF_DAY, 0);
        dayBeginning.set(Calendar.MINUTE, 0);
        dayBeginning.set(Calendar.SECOND, 0);
        dayBeginning.set(Calendar.MILLISECOND, 0);

        this.todayStart = dayBeginning.getTime();

        dayBeginning.add(Calendar.DAY_OF_YEAR, -1);
        this.yesterdayStart = dayBeginning.getTime();

        // Example: a message at 14:05 shows "14:05" with the 24-hour setting and "02:05 PM"
        // otherwise.
        if (AppUtils.is24HourFormat()) {
            this.timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            this.timeFormat = new SimpleDateFormat("hh:mm a");
        }

        // Only the four country codes US, PH, FM and MH get the pattern with the day before the
        // month; every other country gets month before day.
        String locale = Locale.getDefault().getCountry();
        boolean dayFirst = "US".equals(locale) || "PH".equals(locale) || "FM".equals(locale) || "MH".equals(locale);
        if (dayFirst) {
            this.dateFormat = new SimpleDateFormat("EEE,dd MMM");
        } else {
            this.dateFormat = new SimpleDateFormat("EEE,MMM dd");
        }

        // Tinted with SRC_ATOP so the shape keeps its outline but takes the avatar colour for the
        // current theme colour.
        this.defaultAvatar = this.context.getResources().getDrawable(R.drawable.inbox_contact_circle_background);
        this.defaultAvatar.setColorFilter(
                MessengerUtils.getAvatarColor(AppState.getThemeColor()),
                PorterDuff.Mode.SRC_ATOP
        );

        // Icons are square, height by height, so they line up with the row's text; the margin is
        // converted from 5dp to pixels for the screen density.
        final int iconsHeight = context.getResources().getDimensionPixelSize(R.dimen.indicator_icons_height);

        iconLayoutParams = new LinearLayout.LayoutParams(iconsHeight, iconsHeight);
        iconLayoutParams.rightMargin = (int)AppUtils.dpToPx(5.0f, context);

        this.blockIcon = this.context.getResources().getDrawable(R.drawable.block_for_list);
        this.pinIcon = this.context.getResources().getDrawable(R.drawable.pin_for_list);
        this.muteIcon = this.context.getResources().getDrawable(R.drawable.mute_notifications_for_list);
        this.lockIcon = this.context.getResources().getDrawable(R.drawable.lock);

        // Icon tint: the accent override when set, grey under LIGHT, white under DARK and white
        // for any other mode.
        int drawableTint;
        if (this.textColorOverride != null) {
            drawableTint = this.textColorOverride;
        } else {
            if (theme.equals(ThemeMode.LIGHT)) {
                drawableTint = this.greyColor;
            } else if (theme.equals(ThemeMode.DARK)) {
                drawableTint = this.whiteColor;
            } else {
                drawableTint = Color.WHITE;
            }
        }

        this.blockIcon.setColorFilter(drawableTint, PorterDuff.Mode.SRC_ATOP);
        this.pinIcon.setColorFilter(drawableTint, PorterDuff.Mode.SRC_ATOP);
        this.muteIcon.setColorFilter(drawableTint, PorterDuff.Mode.SRC_ATOP);
        this.lockIcon.setColorFilter(drawableTint, PorterDuff.Mode.SRC_ATOP);
        // Highlight colour for selected rows and for the pressed and focused states in
        // resetItemBackground.
        this.selectedColor = MessengerUtils.getColorForCurrentTheme(AppState.getThemeColor());

        // Platform light and dark backgrounds, applied to a row's default state according to the
        // theme.
        this.lightBackground = this.context.getResources().getColor(android.R.color.background_light);
        this.darkBackground = this.context.getResources().getColor(android.R.color.background_dark);
    }

    /**
     * Asks for confirmation, then blacklists the first selected conversation's contact; updateMenu
     * offers BLOCK only when exactly one non-folder item is selected.
     */
    public void blockNumber() {
        AppUtils.showDialog(R.string.confirm_blocking_phone_number, new IoRunnable() {
            @Override
            public void run() {
                // The selection is read when the user confirms, not when the dialog opens.
                final Message2 selectedMessage = (Message2)selectedItems.keySet().iterator().next();

                BlacklistEntry blacklistEntry = new BlacklistEntry();
                blacklistEntry.name = selectedMessage.thread.contactName;
                blacklistEntry.phoneNumber = selectedMessage.thread.phoneNumber;

                // The entry is saved asynchronously and also handed to MessengerUtils, so the
                // block indicator and the UNBLOCK menu choice can appear without waiting for the
                // write.
                BlockedNumberDao.getInstance().saveAsync(blacklistEntry);
                MessengerUtils.addBlacklistEntry(blacklistEntry);

                // Selection is cleared before the rebind so the row redraws unhighlighted and with
                // its block icon.
                clearSelection();

                notifyItemChanged(items.indexOf(selectedMessage));

                AppUtils.showSuccessToast(R.string.number_added_to_blacklist);
            }
        }, activity);
    }

    /**
     * Opens the dialer with the number instead of placing the call; the selection is left as it
     * is.
     */
    public void dialNumber() {
        final Message2 selectedMessage = (Message2)selectedItems.keySet().iterator().next();

        final Intent callIntent = new Intent(Intent.ACTION_VIEW);
        // Separators are stripped so the tel: URI holds only dialable characters, e.g. "+1
        // 555-0100" becomes "+15550100".
        callIntent.setData(Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(selectedMessage.phoneNumber)));

        context.startActivity(callIntent);
    }

    /**
     * Restores each selected view's background, empties the map, hides the host's selection bar
     * and leaves selection mode. It does nothing harmful on an empty map.
     */
    public void clearSelection() {
        for (final AbstractRecord selectedFolder : this.selectedItems.keySet()) {
            resetItemBackground(selectedFolder, this.selectedItems.get(selectedFolder));
        }

        this.selectedItems.clear();

        if (activity instanceof MainActivity) {
            ((MainActivity)activity).hideSelectionBar();
        } else if (activity instanceof TrashActivity) {
            ((TrashActivity)activity).hideSelectionBar();
        }

        this.inSelectionMode = false;
    }

    @Override
    public int getItemViewType(int position) {
        // empty slot: ad item
        if (this.items.get(position) == null) {
            return 345801289;
        }

        AbstractRecord item = this.items.get(position);
        if (item instanceof Folder) {
            return 33454785;
        } else {
            return 5476735;
        }
    }

    /**
     * Chooses the confirmation text by selection: one folder, one conversation, or several items.
     * On confirm it deletes each item permanently and then drops them from the list.
     */
    public void deleteSelected() {
        AppUtils.showDialog(
                (this.selectedItems.size() == 1) ?
                        (this.selectedItems.keySet().iterator().next() instanceof Folder ? R.string.delete_folder_permanently_confirmation : R.string.delete_message_permanently_confirmation) :
                        R.string.delete_messages_permanently_confirmation,

                new IoRunnable() {
                    @Override
                    public void run() {
                        for (final AbstractRecord item : selectedItems.keySet()) {
                            // deleteItemPermanently throws for a record that is neither Folder nor
                            // Message2, which stops the remaining steps of this run.
                            deleteItemPermanently(item);
                        }

                        // The toast below still reads selectedItems, so clearSelection must stay
                        // after it.
                        removeItems(selectedItems.keySet());

                        AppUtils.showSuccessToast(
                                (selectedItems.size() == 1) ?
                                        (selectedItems.keySet().iterator().next() instanceof Folder ? R.string.folder_deleted : R.string.message_deleted_permanently) :
                                        R.string.messages_deleted_permanently
                        );

                        clearSelection();
                    }
                },
                context
        );
    }

    public boolean isSelectionMode() {
        return this.inSelectionMode;
    }

    /**
     * Marks every selected conversation read in storage and in memory, and hides its unread dot on
     * the stored view; selected folders are skipped.
     */
    public void markSelectedAsRead() {
        for (final AbstractRecord abstractOne: selectedItems.keySet()) {
            if (abstractOne instanceof Message2) {
                final Message2 selectedMessage = (Message2)abstractOne;

                MessageDao2.getInstance().markConversationRead(selectedMessage);

                selectedMessage.read = true;

                TextView unreadIndicator = (TextView)selectedItems.get(selectedMessage).findViewById(R.id.unread_indicator_textview);
                if (unreadIndicator != null) {
                    // INVISIBLE rather than GONE keeps the dot's space, so the row layout does not
                    // shift.
                    unreadIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }

        this.clearSelection();
    }

    /**
     * Opens a folder picker. Its callback receives the chosen Folder, or null for the top level,
     * and moves every selected item there.
     */
    public void moveSelectedToFolder() {
        final ValueCallback<Folder> action = new ValueCallback<Folder>() {
            @Override
            public void onValue(final Folder folder) {
                final Collection<AbstractRecord> toRemove = new ArrayList<>();

                for (final AbstractRecord item : selectedItems.keySet()) {
                    final View viewForItem = selectedItems.get(item);

                    if (item instanceof Folder) {
                        final Folder selectedFolder = (Folder)item;
                        final Long previousParentFolderId = selectedFolder.parentFolderId;
                        final Long newParentFolderId = (folder != null) ? folder.folderId : null;

                        // A folder is never moved into itself; choosing the top level always
                        // proceeds.
                        if ((newParentFolderId == null) || !(selectedFolder.folderId.equals(newParentFolderId))) {
                            FolderDao.getInstance().setParent(selectedFolder, newParentFolderId);

                            // setParent leaves the parent as it was when it refuses the target (one of
                            // the folder's own subfolders), so the folder's own parent id is compared.
                            final Long movedParentFolderId = selectedFolder.parentFolderId;
                            // Removes the row only if the parent really changed, i.e. both ids
                            // differ with null treated as a value. Example: parent 4, target 9,
                            // setParent succeeds, so 9 is not 4 and the row leaves this list.
                            if (((movedParentFolderId == null) && (previousParentFolderId != null)) ||
                                    ((movedParentFolderId != null) && (previousParentFolderId == null)) ||
                                    ((movedParentFolderId != null) && !(movedParentFolderId.equals(previousParentFolderId)))) {
                                toRemove.add(selectedFolder);
                            }
                        }
                    } else if (item instanceof Message2) {
                        final Message2 selectedMessage = (Message2)item;

                        // Storage is updated from the conversation's current folder to the target,
                        // then the in-memory folderId is kept in step with it.
                        if (folder != null) {
                            MessageDao2.getInstance().moveConversationToFolder(
                                    selectedMessage.thread.conversationId,
                                    selectedMessage.folderId,
                                    folder.folderId
                            );

                            selectedMessage.folderId = folder.folderId;
                        } else {
                            MessageDao2.getInstance().moveConversationToFolder(
                                    selectedMessage.thread.conversationId,
                                    selectedMessage.folderId,
                                    null
                            );

                            selectedMessage.folderId = null;
                        }

                        // When the list has no folder id, moved conversations stay visible.
                        if (folderId == null) {
                            continue;
                        }

                        // Otherwise the row is removed when the target differs from the shown
                        // folder. With folderId 7: target 3 removes, target null removes, target 7
                        // keeps the row.
                        if (((folder == null) && (folderId != null)) ||
                                ((folder != null) && !(folder.folderId.equals(folderId)))) {
                            toRemove.add(selectedMessage);
                        } else if (folder == null) {
                            continue;
                        } else if ((folderId == null) || folderId.equals(folder.folderId)) {
                            continue;
                        }
                    }
                }

                removeItems(toRemove);

                // Toast text depends on the selection, which is still filled because
                // clearSelection runs next.
                AppUtils.showSuccessToast(
                        (selectedItems.size() == 1) ?
                                (selectedItems.keySet().iterator().next() instanceof Folder ? R.string.folder_moved : R.string.conversation_moved_to_folder) :
                                R.string.conversations_moved_to_folder
                );

                clearSelection();
            }
        };

        // For a folder the dialog starts from its parent folder, for a conversation from the
        // record's getFolderId().
        final AbstractRecord selectedItem = selectedItems.keySet().iterator().next();
        // From here on this local shadows the adapter's folderId for the rest of the method.
        Long folderId = selectedItem.getFolderId();
        if (selectedItem instanceof Folder) {
            folderId = ((Folder) selectedItem).parentFolderId;
        }

        (new FolderDialog(folderId, action, activity)).show();
    }

    /**
     * After confirmation, trashes folders through FolderDao and conversations through MessageDao2,
     * then removes every selected row from the list.
     */
    public void moveSelectedToTrash() {
        AppUtils.showDialog(
                (this.selectedItems.size() == 1) ?
                        (this.selectedItems.keySet().iterator().next() instanceof Folder ? R.string.delete_folder_confirmation : R.string.delete_conversation_confirmation) :
                        R.string.delete_conversations_confirmation,

                new IoRunnable() {
                    @Override
                    public void run() {
                        for (final AbstractRecord item : selectedItems.keySet()) {
                            if (item instanceof Folder) {
                                moveFolderToTrash((Folder)item);
                            } else {
                                // moveConversationToTrash ignores records that are not Message2,
                                // but removeItems below still drops them from the list.
                                moveConversationToTrash(item);
                            }
                        }

                        removeItems(selectedItems.keySet());

                        AppUtils.showSuccessToast(
                                (selectedItems.size() == 1) ?
                                        (selectedItems.keySet().iterator().next() instanceof Folder ? R.string.folder_moved_to_trash : R.string.conversation_moved_to_trash) :
                                        R.string.conversations_moved_to_trash
                        );

                        clearSelection();
                    }
                },
                this.activity
        );
    }

    /**
     * Turns off notifications for the single selected conversation's thread, saves the flag and
     * rebinds the row so the mute icon appears.
     */
    public void muteSelected() {
        final Message2 selectedMessage = (Message2)selectedItems.keySet().iterator().next();

        selectedMessage.thread.doNotShowNotifications = true;

        MessageDao.getInstance().updateDoNotShowNotifications(selectedMessage.thread);

        clearSelection();

        notifyItemChanged(items.indexOf(selectedMessage));

        AppUtils.showSuccessToast(R.string.notifications_muted);
    }

    /**
     * Pins by giving the record a priority one above the highest stored one, e.g. 4 becomes 5, so
     * it ranks above every existing pin. Only a Message2's thread is saved here.
     */
    public void pinSelected() {
        final AbstractRecord selectedItem = selectedItems.keySet().iterator().next();

        selectedItem.setPriority(MessageDao.getInstance().getMaxPriority() + 1);

        if (selectedItem instanceof Message2) {
            final Message2 selectedMessage = (Message2)selectedItem;

            MessageDao.getInstance().updateEntity(selectedMessage.thread);
        }

        clearSelection();

        AppUtils.showSuccessToast(R.string.conversation_pinned);
    }

    /**
     * The name view is taken from the stored row before the dialog opens, so the success action
     * can update it after the dialog saves.
     */
    public void renameSelectedFolder() {
        final Folder selectedFolder = (Folder)selectedItems.keySet().iterator().next();
        final TextView nameTextView = (TextView)selectedItems.get(selectedFolder).findViewById(R.id.folder_name_textview);

        final Runnable successAction = new Runnable() {
            @Override
            public void run() {
                // Re-reads the folder by id to show the name as saved. If the query returns
                // nothing, next() throws NoSuchElementException.
                final MergeRecord folderFilter = new MergeRecord();
                folderFilter.folderId = selectedFolder.folderId;

                final Folder updatedFolder = FolderDao.getInstance().queryEntities(folderFilter).iterator().next();

                nameTextView.setText(updatedFolder.folderName);

                clearSelection();
            }
        };

        (new FolderNameDialog(selectedFolder, successAction, this.activity)).show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds first, then only the conversation and folder types are styled here.
        super.onBindViewHolder(holder, position);

        if (getItemViewType(position) == 5476735) {
            final MessageViewHolder conversationItemHolder = (MessageViewHolder)holder;

            // Preloads ahead of scrolling. From loadedUpTo -1, position 0 loads 18 rows starting
            // at 0 and sets loadedUpTo to 17; the next preload starts at position 12 and covers
            // rows 18 to 35.
            if (position > (this.loadedUpTo - 6)) {
                final Runnable loadAdsTask = new Runnable() {
                    @Override
                    public void run() {
                        final int preloadCount = 3;

                        final int from = loadedUpTo + 1;

                        MessengerUtils.preloadMessages(from, items, preloadCount * 6);

                        loadedUpTo = from + (preloadCount * 6) - 1;
                    }
                };

                // The preload runs on the shared executor, so binding does not wait for it.
                MessengerUtils.getExecutor().execute(loadAdsTask);
            }

            final View itemView = conversationItemHolder.itemView;

            final ImageView contactPicture = conversationItemHolder.contactPicture;
            final TextView mnemonicView = conversationItemHolder.mnemonicView;

            final TextView nameOrAddressView = conversationItemHolder.nameOrAddressView;
            final TextView dateTimeView = conversationItemHolder.dateTimeView;
            final TextView messageView = conversationItemHolder.messageView;

            final TextView unreadIndicator = conversationItemHolder.unreadIndicator;
            final LinearLayout indicatorIcons = conversationItemHolder.indicatorIcons;

            // A row that is not yet loaded is loaded synchronously before use, and loadedUpTo is
            // set nine rows on: position 40 gives 48.
            if (!items.get(position).enabled) {
                MessengerUtils.preloadMessages(position, items);

                this.loadedUpTo = position + 9 - 1;
            }

            final AbstractRecord abstractOne = items.get(position);
            final Message2 conversationItem = (Message2)abstractOne;

            // Name alignment follows the language direction, so RTL languages align names right.
            if (AppUtils.isRtlLanguage()) {
                nameOrAddressView.setGravity(Gravity.RIGHT);
            } else {
                nameOrAddressView.setGravity(Gravity.LEFT);
            }

            // The number is set first and replaced by the contact name further down when one
            // exists.
            nameOrAddressView.setText(conversationItem.thread.phoneNumber);
            applyTimestamp(conversationItem.date, todayStart, yesterdayStart, dateTimeView, timeFormat, dateFormat);

            // A locked thread shows no message text in the list.
            if (conversationItem.thread.locked) {
                messageView.setText("");
            } else {
                messageView.setText(conversationItem.text);
            }

            // An incoming MMS whose status is not SUCCESS shows a pending or failed download note
            // in italics instead of its text. Any other status keeps the text.
            if (MessageType.MMS.value().equals(conversationItem.serviceType) &&
                    FolderType.INBOX.value().equals(conversationItem.type) &&
                    !DeliveryState.SUCCESS.getLabel().equals(conversationItem.status)) {
                String messageStatus = null;

                if (DeliveryState.PENDING.getLabel().equals(conversationItem.status)) {
                    messageStatus = context.getString(R.string.waiting_to_be_downloaded);
                } else if (DeliveryState.FAILED.getLabel().equals(conversationItem.status)) {
                    messageStatus = context.getString(R.string.could_not_be_downloaded);
                }

                if (messageStatus != null) {
                    Spannable statusText = new SpannableStringBuilder(messageStatus);
                    statusText.setSpan(new StyleSpan(Typeface.ITALIC), 0, messageStatus.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    messageView.setText(statusText);
                }
            }

            // The unread dot never shows in the trash.
            if (!conversationItem.read && !inTrash) {
                unreadIndicator.setVisibility(View.VISIBLE);
            } else {
                unreadIndicator.setVisibility(View.INVISIBLE);
            }

            if (conversationItem.thread.contactName != null) {
                nameOrAddressView.setText(conversationItem.thread.contactName);
            }

            // The photo is decoded and cropped to a circle once, then cached on the thread so
            // later binds reuse the bitmap.
            if (conversationItem.thread.contactPhoto != null) {
                if (conversationItem.thread.avatar == null) {
                    Bitmap avatarBitmap = AppUtils.decodeBitmapForView(conversationItem.thread.contactPhoto, contactPicture);
                    avatarBitmap = AppUtils.toCircleBitmap(avatarBitmap);

                    conversationItem.thread.avatar = avatarBitmap;
                }

                contactPicture.setImageBitmap(conversationItem.thread.avatar);
                mnemonicView.setVisibility(View.INVISIBLE);
            } else {
                // Without a photo, the shared tinted avatar and the contact's letter are shown
                // instead.
                contactPicture.setImageDrawable(defaultAvatar);
                mnemonicView.setVisibility(View.VISIBLE);
                mnemonicView.setText(MessengerUtils.getAvatarLetter(conversationItem.thread));
            }

            if (this.textColorOverride != null) {
                mnemonicView.setTextColor(this.textColorOverride);
                nameOrAddressView.setTextColor(this.textColorOverride);
                messageView.setTextColor(this.textColorOverride);

                // Date text is a paler accent: saturation times 0.618, hue and value unchanged.
                // Saturation 0.8 becomes about 0.49.
                float[] hsv = AppUtils.colorToHsv(this.textColorOverride);
                hsv[1] *= 0.618f;

                dateTimeView.setTextColor(Color.HSVToColor(hsv));
            }

            // A selected record rebound into a new view is re-registered with that view, so
            // clearSelection and the actions recolour the row on screen.
            if (selectedItems.containsKey(abstractOne)) {
                selectedItems.put(abstractOne, itemView);

                highlightItem(abstractOne, itemView);
            } else {
                resetItemBackground(abstractOne, conversationItemHolder.itemView);
            }

            // The icon strip shows when the thread is pinned (priority above 0), muted,
            // blacklisted or locked, and is removed from layout otherwise.
            if (((conversationItem.thread.priority != null) && (conversationItem.thread.priority > 0)) ||
                    conversationItem.thread.doNotShowNotifications ||
                    AppState.getBlacklistNumbers().containsKey(conversationItem.phoneNumber) ||
                    conversationItem.thread.locked) {
                indicatorIcons.setVisibility(View.VISIBLE);
                // Recycled views keep icons from their previous row, so the strip is emptied
                // before icons are added in the order mute, lock, pin, block.
                indicatorIcons.removeAllViews();

                if (conversationItem.thread.doNotShowNotifications) {
                    ImageView muteIconView = new ImageView(context);
                    muteIconView.setImageDrawable(muteIcon);

                    indicatorIcons.addView(muteIconView, iconLayoutParams);
                }

                if (conversationItem.thread.locked) {
                    ImageView lockIconView = new ImageView(context);
                    lockIconView.setImageDrawable(lockIcon);

                    indicatorIcons.addView(lockIconView, iconLayoutParams);
                }

                if ((conversationItem.thread.priority != null) && (conversationItem.thread.priority > 0)) {
                    ImageView pinIconView = new ImageView(context);

                    pinIconView.setImageDrawable(pinIcon);
                    indicatorIcons.addView(pinIconView, iconLayoutParams);
                }

                if (AppState.getBlacklistNumbers().containsKey(conversationItem.phoneNumber)) {
                    ImageView blockIconView = new ImageView(context);

                    blockIconView.setImageDrawable(blockIcon);
                    indicatorIcons.addView(blockIconView, iconLayoutParams);
                }
            } else {
                indicatorIcons.setVisibility(View.GONE);
            }

            // Tapping toggles selection in selection mode and otherwise opens the conversation;
            // ItemClickListener decides at click time.
            conversationItemHolder.itemView.setOnClickListener(new ItemClickListener(this, itemView, abstractOne, conversationItem));

            conversationItemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press always toggles selection and enters selection mode if needed;
                    // returning true stops a click from also firing.
                    toggleSelection(itemView, abstractOne);

                    return true;
                }
            });

            // Runs after the avatar is set because it checks whether the picture is a photo bitmap
            // before tinting.
            applyContactColors(conversationItem, contactPicture, unreadIndicator);

            if (selectedItems.containsKey(conversationItem)) {
                selectedItems.put(conversationItem, conversationItemHolder.itemView);

                highlightItem(conversationItem, conversationItemHolder.itemView);
            } else {
                resetItemBackground(conversationItem, conversationItemHolder.itemView);
            }
        } else if (getItemViewType(position) == 33454785) {
            final FolderViewHolder folderItemViewHolder = (FolderViewHolder)holder;
            final Folder folder = (Folder)this.items.get(position);

            final ImageView iconView = folderItemViewHolder.iconView;
            final TextView nameView = folderItemViewHolder.nameView;

            nameView.setText(folder.folderName);

            // Child 3 of the row's background states is the one highlightItem and
            // resetItemBackground recolour.
            final GradientDrawable gradientDrawable = (GradientDrawable)MessengerUtils.getStateChild(
                    (StateListDrawable)folderItemViewHolder.itemView.getBackground(),
                    3
            );

            final int defaultFolderColor;
            if (this.textColorOverride == null) {
                // Folder icon colour: the accent override if set, otherwise white under DARK,
                // otherwise the theme colour.
                defaultFolderColor = ThemeMode.DARK.equals(this.theme) ? this.whiteColor : this.themeColor.getColorValue();
            } else {
                defaultFolderColor = this.textColorOverride;
                nameView.setTextColor(this.textColorOverride);
            }

            // Folder rows treat every non-DARK theme as light.
            if (ThemeMode.DARK.equals(this.theme)) {
                gradientDrawable.setColor(this.darkBackground);
            } else {
                gradientDrawable.setColor(this.lightBackground);
            }

            iconView.getDrawable().setColorFilter(defaultFolderColor, PorterDuff.Mode.SRC_ATOP);

            final View itemView = folderItemViewHolder.itemView;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap toggles the folder; otherwise MainActivity opens the
                    // folder and TrashActivity pushes it.
                    if (inSelectionMode) {
                        toggleSelection(itemView, folder);
                    } else {
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).openFolder(folder);
                        } else if (activity instanceof TrashActivity) {
                            ((TrashActivity)activity).pushFolder(folder);
                        }
                    }
                }
            });

            folderItemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleSelection(itemView, folder);

                    return true;
                }
            });

            if (selectedItems.containsKey(folder)) {
                selectedItems.put(folder, itemView);

                highlightItem(folder, itemView);
            } else {
                resetItemBackground(folder, folderItemViewHolder.itemView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad holders come from the base class and are then styled here: direction, icon, button
        // colour, a recoloured background for LIGHT, and accent text colours.
        if (viewType == 345801289) {
            final AdViewHolder adHolder = (AdViewHolder)super.onCreateViewHolder(parent, viewType);

            if (AppUtils.isRtlLanguage()) {
                adHolder.titleView.setGravity(Gravity.RIGHT);
            } else {
                adHolder.titleView.setGravity(Gravity.LEFT);
            }

            adHolder.iconView.setImageDrawable(this.defaultAvatar);

            adHolder.actionButton.setTextColor(
                    MessengerUtils.getTextColor(this.themeColor, adHolder.rootView.getContext())
            );

            if (ThemeMode.LIGHT.equals(this.theme) &&
                    (adHolder.rootView.getBackground() instanceof StateListDrawable)) {
                MessengerUtils.applyColorsToDrawable((StateListDrawable)adHolder.rootView.getBackground());
            }

            if (this.textColorOverride != null) {
                final TextView titleView = adHolder.titleView;
                final TextView descriptionView = adHolder.descriptionView;
                final TextView sponsoredView = adHolder.sponsoredView;

                titleView.setTextColor(this.textColorOverride);
                descriptionView.setTextColor(this.textColorOverride);

                // The sponsored label gets the same paler accent as dates: saturation times 0.618.
                float[] hsv = AppUtils.colorToHsv(this.textColorOverride);
                hsv[1] *= 0.618f;

                sponsoredView.setTextColor(Color.HSVToColor(hsv));
            }

            return adHolder;
        } else if (viewType == 33454785) {
            final View itemView = inflater.inflate(
                    R.layout.folder_item,
                    parent,
                    false
            );

            return new FolderViewHolder(itemView);
        } else if (viewType == 5476735) {
            final View itemView = inflater.inflate(
                    R.layout.message_item,
                    parent,
                    false
            );

            return new MessageViewHolder(itemView);
        } else {
            // Any other view type inflates the base class's layout as an ad holder and clears its
            // contents.
            final View itemView = inflater.inflate(
                    this.layoutResId,
                    parent,
                    false
            );

            final AdViewHolder adViewHolder = new AdViewHolder(itemView);

            MessengerUtils.clearViewHolder(adViewHolder);

            return adViewHolder;
        }
    }

    /**
     * Restores each selected item from the trash without a confirmation dialog, then removes the
     * rows.
     */
    public void restoreSelected() {
        boolean hasFolders = false;
        boolean hasMessages = false;

        for (final AbstractRecord item : this.selectedItems.keySet()) {
            restoreItem(item);

            if (item instanceof Folder) {
                hasFolders = true;
            } else {
                hasMessages = true;
            }
        }

        removeItems(selectedItems.keySet());

        // Toast choice: one item names a folder or a message; several items say folders only when
        // all are folders. Two folders and one message give messages_restored.
        AppUtils.showSuccessToast((this.selectedItems.size() == 1) ?
                (this.selectedItems.keySet().iterator().next() instanceof Folder ? R.string.folder_restored : R.string.message_restored) :
                (hasFolders && !hasMessages ? R.string.folders_restored : R.string.messages_restored));

        clearSelection();
    }

    /**
     * The dialog gets the selected records; its completion runnable saves each record's colour and
     * recolours the stored views.
     */
    public void changeColorOfSelected() {
        new ThemeDialog(context, selectedItems.keySet(), new Runnable() {
            @Override
            public void run() {
                AppUtils.runSafely(new IoRunnable() {
                    @Override
                    public void run() {
                        for (final AbstractRecord item : selectedItems.keySet()) {
                            final View view = selectedItems.get(item);

                            if (item instanceof Message2) {
                                final Message2 message = (Message2)item;

                                MessageDao.getInstance().updateColor(message.thread);

                                applyContactColors(
                                        message,
                                        (ImageView)view.findViewById(R.id.contact_picture_imageview),
                                        (TextView)view.findViewById(R.id.unread_indicator_textview)
                                );
                            }

                            if (item instanceof Folder) {
                                final Folder folder = (Folder)item;

                                FolderDao.getInstance().updateFolder(folder);

                                final ImageView folderTypeImageView = (ImageView)view.findViewById(R.id.folder_imageview);

                                // A folder with its own colour gets the grey icon tint; one
                                // without gets the current theme colour.
                                if (folder.color != null) {
                                    folderTypeImageView.getDrawable().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    folderTypeImageView.getDrawable().setColorFilter(AppState.getThemeColor().getColorValue(), PorterDuff.Mode.SRC_ATOP);
                                }
                            }

                            // The background is reset for each item before clearSelection so every
                            // row loses its highlight.
                            resetItemBackground(item, view);
                        }

                        clearSelection();
                    }
                });
            }
        }).show();
    }

    /**
     * Turns notifications back on for the single selected conversation, saves the flag and rebinds
     * the row so the mute icon goes away.
     */
    public void showNotifications() {
        final Message2 selectedMessage = (Message2)selectedItems.keySet().iterator().next();

        selectedMessage.thread.doNotShowNotifications = false;

        MessageDao.getInstance().updateDoNotShowNotifications(selectedMessage.thread);

        clearSelection();

        notifyItemChanged(items.indexOf(selectedMessage));

        AppUtils.showSuccessToast(R.string.notifications_shown);
    }

    /**
     * Builds the actions the host shows for the current selection. It runs after each toggle,
     * including the one that empties the selection.
     */
    public void updateMenu() {
        final Collection<MessageAction> menuActions = new ArrayList<>();

        if (inTrash) {
            boolean folderSelected = false;

            for (final AbstractRecord item : this.selectedItems.keySet()) {
                if (item instanceof Folder) {
                    folderSelected = true;

                    break;
                }
            }

            // In the trash, RESTORE is always offered, and DELETE unless a folder is part of a
            // multi-item selection: folder plus message gives only RESTORE.
            menuActions.add(MessageAction.RESTORE);

            if (!folderSelected || (folderSelected && this.selectedItems.size() == 1)) {
                menuActions.add(MessageAction.DELETE);
            }
        } else {
            boolean folderSelected = false;

            for (final AbstractRecord item : this.selectedItems.keySet()) {
                if (item instanceof Folder) {
                    folderSelected = true;

                    break;
                }
            }

            // Outside the trash, MOVE_TO_FOLDER is always offered, colour only without folders,
            // and DELETE for several items only if none is a folder.
            menuActions.add(MessageAction.MOVE_TO_FOLDER);

            if (!folderSelected) {
                menuActions.add(MessageAction.BACKGROUND_COLOR);
            }

            if (this.selectedItems.size() > 1) {
                if (!folderSelected) {
                    menuActions.add(MessageAction.DELETE);
                }
            } else if (this.selectedItems.size() == 1) {
                menuActions.add(MessageAction.DELETE);

                if (folderSelected) {
                    menuActions.add(MessageAction.RENAME);
                } else {
                    // With exactly one non-folder item, the code casts it to Message2 for the
                    // block, call and notification choices.
                    final AbstractRecord selectedItem = this.selectedItems.keySet().iterator().next();

                    // UNPIN is offered when getPriority() is positive, PIN otherwise, including when
                    // it is null.
                    if ((selectedItem.getPriority() != null) && (selectedItem.getPriority() > 0)) {
                        menuActions.add(MessageAction.UNPIN);
                    } else {
                        menuActions.add(MessageAction.PIN);
                    }

                    final Message2 selectedMessage = (Message2)selectedItem;

                    // BLOCK or UNBLOCK depends on the in-memory blacklist, keyed by the
                    // conversation's phone number.
                    if (!AppState.getBlacklistNumbers().containsKey(selectedMessage.phoneNumber)) {
                        menuActions.add(MessageAction.BLOCK);
                    } else {
                        menuActions.add(MessageAction.UNBLOCK);
                    }

                    if (AppUtils.isPhoneNumber(selectedMessage.phoneNumber)) {
                        menuActions.add(MessageAction.CALL);
                    }

                    if (selectedMessage.thread.doNotShowNotifications) {
                        menuActions.add(MessageAction.SHOW_NOTIFICATIONS);
                    } else {
                        menuActions.add(MessageAction.MUTE_NOTIFICATIONS);
                    }
                }
            }

            boolean hasUnreadMessages = false;

            // MARK_AS_READ appears when any selected conversation is unread; every non-folder item
            // is cast to Message2 here.
            for (final AbstractRecord item : this.selectedItems.keySet()) {
                if (!(item instanceof Folder)) {
                    if (!((Message2) item).read) {
                        hasUnreadMessages = true;

                        break;
                    }
                }
            }

            if (hasUnreadMessages) {
                menuActions.add(MessageAction.MARK_AS_READ);
            }
        }

        // The two hosts receive the list through differently named methods.
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).updateActionVisibility(menuActions);
        } else if (activity instanceof TrashActivity) {
            ((TrashActivity)activity).updateActionButtons(menuActions);
        }
    }

    public void unblockSelected() {
        final Message2 selectedMessage = (Message2)selectedItems.keySet().iterator().next();
        final ContactInfo contactInfo = new ContactInfo();

        // The blacklist lookup matches on the phone number placed in number. With no match
        // the method returns and leaves the selection and menu as they are.
        contactInfo.number = selectedMessage.phoneNumber;

        final Collection<BlacklistEntry> mergedList = BlockedNumberDao.getInstance().queryEntities(contactInfo);

        if (mergedList.isEmpty()) {
            return;
        }

        final BlacklistEntry entry = mergedList.iterator().next();

        // The entry is removed from storage and from MessengerUtils, so the block icon and the
        // menu update on rebind.
        BlockedNumberDao.getInstance().delete(entry);
        MessengerUtils.removeBlacklistEntry(entry);

        clearSelection();

        notifyItemChanged(items.indexOf(selectedMessage));

        AppUtils.showSuccessToast(R.string.number_removed_from_blacklist);
    }

    public void unpinSelected() {
        final AbstractRecord selectedItem = selectedItems.keySet().iterator().next();

        // A null priority fails the pin checks in binding and in updateMenu, so the row is treated
        // as unpinned.
        selectedItem.setPriority(null);

        if (selectedItem instanceof Message2) {
            final Message2 selectedMessage = (Message2)selectedItem;

            MessageDao.getInstance().updateEntity(selectedMessage.thread);
        }

        clearSelection();

        AppUtils.showSuccessToast(R.string.conversation_unpinned);
    }

    // Folders come first in the list; counts the leading folder entries
    private static int countFolders(final Collection<AbstractRecord> itemCollection) {
        // Counting stops at the first non-folder: Folder, Folder, Message2, Folder gives 2. A
        // leading null entry counts as not a folder.
        int count = 0;

        for (final AbstractRecord item : itemCollection) {
            if (!(item instanceof Folder)) {
                break;
            }

            count++;
        }

        return count;
    }

    /**
     * Records other than Message2 are skipped without error.
     */
    private void moveConversationToTrash(final AbstractRecord item) {
        if (item instanceof Message2) {
            MessageDao2.getInstance().moveConversationToTrash((Message2)item);
        }
    }

    private void restoreItem(final AbstractRecord item) {
        if (item instanceof Folder) {
            final Folder folder = (Folder)item;

            FolderDao.getInstance().restoreFromTrash(folder);
        } else if (item instanceof Message2) {
            // The conversation is restored along with its folder id, so it returns to the folder
            // it was in.
            MessageDao2.getInstance().restoreConversationFromTrash(((Message2)item).conversationId, ((Message2)item).folderId);
        }
    }

    /**
     * The pressed and focused states take the selection colour and the default state takes the
     * theme background. Other theme modes leave the default state as it was.
     */
    private void resetItemBackground(final AbstractRecord item, final View itemView) {
        final StateListDrawable stateListDrawable = (StateListDrawable)(itemView.getBackground());

        final GradientDrawable pressedDrawable = (GradientDrawable)MessengerUtils.getStateChild(stateListDrawable, 0);
        // mutate() gives this row its own drawable state, so the colour change does not spread to
        // other rows built from the same resource.
        pressedDrawable.mutate();

        final GradientDrawable focusedDrawable = (GradientDrawable)MessengerUtils.getStateChild(stateListDrawable, 1);
        focusedDrawable.mutate();

        final GradientDrawable defaultDrawable = (GradientDrawable)MessengerUtils.getStateChild(stateListDrawable, 3);
        defaultDrawable.mutate();

        pressedDrawable.setColor(this.selectedColor);
        focusedDrawable.setColor(this.selectedColor);

        if (ThemeMode.LIGHT.equals(theme)) {
            defaultDrawable.setColor(this.lightBackground);

        } else if (ThemeMode.DARK.equals(theme)) {
            defaultDrawable.setColor(this.darkBackground);
        }
    }

    /**
     * Colours the avatar and unread dot from the thread's own colour preset, or from the global
     * theme colour when the thread has none.
     */
    private void applyContactColors(final Message2 conversationItem, final ImageView contactPicture, final TextView unreadIndicator) {
        int colorFilter;
        int unreadIndicatorColor = -1;

        final ColorPreset defaultTheme = AppState.getThemeColor();
        ColorPreset itemTheme = defaultTheme;

        if (conversationItem.thread.color != null) {
            itemTheme = AppUtils.findByValue(ColorPreset.values(), conversationItem.thread.color);
        }

        colorFilter = MessengerUtils.getAvatarColor(itemTheme);

        // LIGHT brightens the dot: saturation times 0.81, value times 1.4, so 0.6/0.5 becomes
        // 0.486/0.7. DARK darkens it: saturation times 0.95, value times 0.6.
        if (ThemeMode.LIGHT.equals(theme)) {
            float[] hsv = AppUtils.colorToHsv(itemTheme.getColorValue());
            hsv[1] *= 0.81f;
            hsv[2] *= 1.4f;

            unreadIndicatorColor = Color.HSVToColor(hsv);
        } else if (ThemeMode.DARK.equals(theme)) {
            float[] hsv = AppUtils.colorToHsv(itemTheme.getColorValue());
            hsv[1] *= 0.95f;
            hsv[2] *= 0.6f;

            // For other theme modes the colour stays -1, which as an ARGB int is opaque white.
            unreadIndicatorColor = Color.HSVToColor(hsv);
        }

        Drawable imageDrawable = contactPicture.getDrawable();
        Drawable unreadBackground = unreadIndicator.getBackground();

        // With a custom colour, a non-photo avatar is replaced by a fresh circle drawable so
        // tinting it leaves the shared default avatar untouched.
        if (conversationItem.thread.color != null) {
            if (!(imageDrawable instanceof BitmapDrawable)) {
                imageDrawable = ContextCompat.getDrawable(context, R.drawable.inbox_contact_circle_background);

                contactPicture.setImageDrawable(imageDrawable);
            }

            unreadBackground.mutate();
        }

        // Contact photos set with setImageBitmap are BitmapDrawables and are never tinted.
        if (!(imageDrawable instanceof BitmapDrawable)) {
            imageDrawable.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
        }

        unreadBackground.setColorFilter(unreadIndicatorColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Marks the conversation read, then opens it for result with request code 7000000, passing
     * message, conversation and folder ids and the trash flag.
     */
    private void openConversation(final Message2 conversationItem) {
        MessageDao2.getInstance().markConversationRead(conversationItem);

        final Intent intent = new Intent(context, ConversationActivity.class);

        intent.putExtra("mi", conversationItem.messageId);
        intent.putExtra("coni", conversationItem.conversationId);
        intent.putExtra("fldi", conversationItem.folderId);
        intent.putExtra("dltd", this.inTrash);

        activity.startActivityForResult(intent, 7000000);
    }

    private void moveFolderToTrash(final Folder folder) {
        FolderDao.getInstance().moveToTrash(folder);
    }

    /**
     * A conversation's permanent delete removes its trashed messages by conversation id; any other
     * record type throws.
     */
    private void deleteItemPermanently(final AbstractRecord item) {
        if (item instanceof Folder) {
            final Folder folder = (Folder)item;

            FolderDao.getInstance().delete(folder);
        } else if (item instanceof Message2) {
            MessageDao2.getInstance().deleteTrashedMessages(((Message2)item).conversationId);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Labels a date relative to the supplied day starts. At 14:30, a message at 14:27 is within
     * five minutes and shows "now", one at 14:20 shows its time, one from yesterday shows
     * "yesterday", and older ones show the date pattern.
     */
    public static void applyTimestamp(final Date timestamp, final Date todayStart, final Date yesterdayStart, final TextView dateTimeView, final DateFormat timeFormat, final DateFormat dateFormat) {
        final Date now = new Date();
        final long diff = now.getTime() - timestamp.getTime();

        // after() is strict, so a message at exactly today's midnight is labelled yesterday.
        if (timestamp.after(todayStart)) {
            if (diff < (DateUtils.MINUTE_IN_MILLIS * 5)) {
                dateTimeView.setText(R.string.now);
            } else {
                dateTimeView.setText(timeFormat.format(timestamp));
            }

            // While the trial is active, today's messages always show the time, replacing "now".
            if (AppState.getTrialActive()) {
                dateTimeView.setText(timeFormat.format(timestamp));
            }
        } else if (timestamp.after(yesterdayStart)) {
            dateTimeView.setText(R.string.yesterday);
        } else {
            dateTimeView.setText(dateFormat.format(timestamp));
        }
    }

    /**
     * Enters selection mode on the first toggle. Removing the last selected item calls
     * clearSelection, which leaves the mode.
     */
    private void toggleSelection(final View itemView, final AbstractRecord item) {
        if (!this.inSelectionMode) {
            this.enterSelectionMode();
        }

        if (this.selectedItems.containsKey(item)) {
            this.selectedItems.remove(item);

            resetItemBackground(item, itemView);
            updateMenu();

            if (this.selectedItems.isEmpty()) {
                this.clearSelection();
            }
        } else {
            this.selectedItems.put(item, itemView);

            highlightItem(item, itemView);
            updateMenu();
        }

        // The host's counter is updated after every toggle and shows 0 after the selection is
        // cleared.
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).setSelectedCount(this.selectedItems.size());
        } else if (activity instanceof TrashActivity) {
            ((TrashActivity)activity).setSelectedCount(this.selectedItems.size());
        }
    }

    /**
     * Only the default state child is recoloured, after mutate() so only this row changes.
     */
    private void highlightItem(final AbstractRecord item, final View itemView) {
        final StateListDrawable stateListDrawable = (StateListDrawable)itemView.getBackground();

        final GradientDrawable selectedDrawable = (GradientDrawable)MessengerUtils.getStateChild(stateListDrawable, 3);
        selectedDrawable.mutate();

        selectedDrawable.setColor(this.selectedColor);
    }

    /**
     * Changes which moves remove rows in moveSelectedToFolder.
     */
    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    /**
     * Looks up each conversation row's child views once when the holder is created, so binding
     * avoids findViewById. The itemView field hides the superclass's field of the same name but is
     * given the same view.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        public MessageViewHolder(final View itemView) {
            super(itemView);

            this.itemView = itemView;

            this.contactPicture = (ImageView)this.itemView.findViewById(R.id.contact_picture_imageview);
            this.mnemonicView = (TextView)this.itemView.findViewById(R.id.contact_mnemonic_textview);

            this.nameOrAddressView = (TextView)this.itemView.findViewById(R.id.name_or_address_textview);
            this.dateTimeView = (TextView)this.itemView.findViewById(R.id.date_time_textview);
            this.messageView = (TextView)this.itemView.findViewById(R.id.message_textview);

            this.unreadIndicator = (TextView)this.itemView.findViewById(R.id.unread_indicator_textview);
            this.indicatorIcons = (LinearLayout)this.itemView.findViewById(R.id.indicator_icons_linearlayout);
        }

        View itemView;
        ImageView contactPicture;
        TextView mnemonicView;
        TextView nameOrAddressView;
        TextView dateTimeView;
        TextView messageView;
        TextView unreadIndicator;
        LinearLayout indicatorIcons;
    }

    /**
     * Holds the folder row's icon and name views, found once per created view.
     */
    static class FolderViewHolder extends RecyclerView.ViewHolder {
        public FolderViewHolder(final View itemView) {
            super(itemView);

            this.itemView = itemView;

            this.iconView = (ImageView)this.itemView.findViewById(R.id.folder_imageview);
            this.nameView = (TextView)this.itemView.findViewById(R.id.folder_name_textview);
        }

        View itemView;
        ImageView iconView;
        TextView nameView;
    }

    /**
     * Keeps the adapter and the row's record so the tap can choose, at click time, between
     * toggling selection and opening the conversation.
     */
    static class ItemClickListener implements View.OnClickListener {
        public ItemClickListener(final MessageListAdapter adapter, final View itemView, final AbstractRecord item, final Message2 conversationItem) {
            this.adapter = adapter;
            this.itemView = itemView;
            this.item = item;
            this.conversationItem = conversationItem;
        }

        @Override
        public void onClick(final View v) {
            // The action runs inside AppUtils.runSafely, since opening marks the conversation read
            // through MessageDao2.
            AppUtils.runSafely(new IoRunnable() {
                @Override
                public void run() {
                    if (adapter.inSelectionMode) {
                        adapter.toggleSelection(itemView, item);
                    } else {
                        adapter.openConversation(conversationItem);
                    }
                }
            });
        }

        final MessageListAdapter adapter;
        final View itemView;
        final AbstractRecord item;
        final Message2 conversationItem;
    }
}
