/*
 * Lists blocklist entries in a RecyclerView that can mix in ad rows, where a null item marks an ad
 * slot. An entry is either a plain number or a simple pattern, shown as readable text by
 * describeEntry. A tap opens an edit/unblock menu. A long tap starts a multi-select mode reported
 * to the hosting BlocklistActivity, which then calls dialPhone, sendSms, editNumber or
 * confirmUnblock on the current selection. selectedViews holds that selection and is updated by
 * toggleSelection, cleared by clearSelection and re-pointed at recycled rows in onBindViewHolder.
 * Unblocking deletes an entry from BlockedNumberDao, removes it through
 * MessengerUtils.removeBlacklistEntry and drops it from this list.
 */
package app.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.caldeto.messenger.activity.BlocklistActivity;

import app.callback.IoRunnable;
import app.cache.BlockedNumberDao;
import app.contact.BlacklistEntry;
import app.dialog.EditNumberDialog;
import app.dialog.ListDialog;
import app.model.MessageAction;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import th.com.sentsms.messenger.R;

/**
 * List adapter for block list.
 */
public class BlocklistAdapter extends BaseListAdapter<BlacklistEntry> {

    /**
     * Theme background color. It is written into a row's plain states by resetItem and into its
     * selected state by highlightItem.
     */
    private int backgroundColor;
    private Integer textColor;

    /**
     * The key set is the current selection. Each value is the row view last bound for that entry,
     * used when resetting colors and by editNumber.
     */
    private Map<BlacklistEntry, View> selectedViews = new HashMap<>();
    boolean selectionMode;
    BlocklistActivity activity;
    /**
     * Filled from the first bound entry row and reused by resetItem for the selected-state color.
     */
    private Integer selectedColor;

    /**
     * Being static, this list is shared by all instances, and each new adapter rebuilds it. The
     * tap handler reads it by index, so its order defines what each menu position means.
     */
    static List<String> menuItems;

    public BlocklistAdapter(Collection<BlacklistEntry> items, boolean showAds,
            BlocklistActivity activity) {
        super(items, R.layout.blacklist_item, R.layout.list_ad_item, showAds,
                activity);

        textColor = MessengerUtils.getThemeAccentColor();
        this.activity = activity;
        backgroundColor = MessengerUtils.getColorForCurrentTheme(AppState.getThemeColor());

        // Menu items shown when an entry is tapped.
        menuItems = new ArrayList<>();
        menuItems.add(context.getString(R.string.edit));
        menuItems.add(context.getString(R.string.unblock));
    }

    /**
     * Restores every selected row's colors, empties the selection, hides the activity's selection
     * bar and leaves selection mode.
     */
    public void clearSelection() {
        for (BlacklistEntry selectedItem : selectedViews.keySet()) {
            View selectedView = selectedViews.get(selectedItem);
            resetItem(selectedView);
        }
        selectedViews.clear();
        activity.hideSelectionBar();
        selectionMode = false;
    }

    /**
     * Dials the selected phone number.
     */
    public void dialPhone() {
        // Takes one entry from the selection: the only one if exactly one is selected, otherwise
        // whichever HashMap iteration yields first. An empty selection throws
        // NoSuchElementException. Separators are stripped before the tel: URI is built.
        BlacklistEntry blacklistEntry = selectedViews.keySet().iterator().next();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(blacklistEntry.phoneNumber)));
        context.startActivity(intent);
    }

    /**
     * Asks for confirmation and unblocks the selected blacklist entries.
     */
    public void confirmUnblock() {
        // Uses singular or plural confirmation text based on how many entries are selected, and
        // unblocks only after the user confirms.
        AppUtils.showDialog(
                selectedViews.size() == 1 ? R.string.confirm_unblocking_phone_number :
                                R.string.confirm_unblocking_phone_numbers,
                new IoRunnable() {
                    @Override
                    public void run() {
                        // Read before clearSelection empties the map, so the toast can still
                        // choose singular or plural wording.
                        int removedCount = selectedViews.size();
                        for (BlacklistEntry blacklistEntry : selectedViews.keySet()) {
                            BlockedNumberDao.getInstance().delete(blacklistEntry);
                            MessengerUtils.removeBlacklistEntry(blacklistEntry);
                        }
                        // Must run before clearSelection, because it iterates the same key set
                        // that clearSelection clears.
                        removeItems(selectedViews.keySet());
                        clearSelection();

                        AppUtils.showSuccessToast(
                                removedCount == 1 ? R.string.number_removed :
                                        R.string.numbers_removed);
                    }
                }, context);
    }

    /**
     * These view-type keys must match the values compared in onBindViewHolder and
     * onCreateViewHolder. A null item is an ad row.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == null) {
            // Ad row.
            return 345801289;
        }

        return 546333;
    }

    /**
     * Edits the selected item.
     */
    public void editNumber() {
        // Edits one entry from the selection, chosen the same way as in dialPhone.
        final BlacklistEntry blacklistEntry = selectedViews.keySet().iterator().next();
        View selectedView = selectedViews.get(blacklistEntry);
        TextView textView = selectedView.findViewById(R.id.name_textview);
        TextView phoneView = selectedView.findViewById(R.id.phone_number_textview);

        // After the dialog finishes, the activity reloads the blacklist and selection mode ends,
        // since the edited entry may have changed.
        Runnable doAfterEditing = new Runnable() {
            @Override
            public void run() {
                activity.refreshBlacklist();
                clearSelection();
            }
        };

        new EditNumberDialog(activity, blacklistEntry, doAfterEditing).show();
    }

    /**
     * Returns whether the adapter is in selection mode.
     *
     * @return Whether the adapter is in selection mode.
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Opens the SMS client to send an SMS to the selected phone number.
     */
    public void sendSms() {
        // Picks one selected entry as dialPhone does and opens an sms: URI for its number with
        // separators stripped.
        BlacklistEntry blacklistEntry = selectedViews.keySet().iterator().next();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + PhoneNumberUtils.stripSeparators(blacklistEntry.phoneNumber)));
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Only entry rows are filled in here. Ad rows keep whatever the base class bound.
        if (getItemViewType(position) == 546333) {
            final BlacklistEntry blacklistEntry = items.get(position);
            final ContactViewHolder viewHolder = (ContactViewHolder) holder;

            // Look up the state color once.
            if (selectedColor == null) {
                selectedColor = getStateColor(viewHolder.rootView);
            }

            TextView nameTextView = viewHolder.nameView;
            TextView phoneTextView = viewHolder.phoneView;

            nameTextView.setText(blacklistEntry.name);
            // Patterns are shown as readable text instead of raw pattern syntax. The same text
            // later titles the menu for entries without a name.
            String number = describeEntry(blacklistEntry);
            phoneTextView.setText(number);

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectionMode) {
                        toggleSelection(view, blacklistEntry);
                    } else {
                        // menuItems is used unfiltered here, so the tapped index matches its order
                        // directly. The label is still compared rather than the index.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (menuItems.get(which).equals(context.getString(R.string.edit))) {
                                    Runnable doAfterEditing = new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.refreshBlacklist();
                                        }
                                    };
                                    // This edit only reloads the list afterwards. It does not
                                    // touch the selection, because tap menus open only outside
                                    // selection mode.
                                    new EditNumberDialog(context, blacklistEntry, doAfterEditing).show();
                                } else if (menuItems.get(which).equals(context.getString(R.string.unblock))) {
                                    // Single-entry unblock asks for confirmation, then removes the
                                    // entry from storage, from the MessengerUtils blacklist and
                                    // from this adapter, in that order.
                                    AppUtils.showDialog(R.string.confirm_unblocking_phone_number,
                                            new IoRunnable() {
                                                @Override
                                                public void run() {
                                                    BlockedNumberDao.getInstance().delete(blacklistEntry);
                                                    MessengerUtils.removeBlacklistEntry(blacklistEntry);

                                                    removeItem(blacklistEntry);

                                                    AppUtils.showSuccessToast(R.string.number_removed);
                                                }
                                            }, context);
                                }
                            }
                        };

                        // Uses the entry's name if it has one. Otherwise it uses the displayed
                        // text, so a pattern entry is titled by its readable description.
                        String menuTitle = blacklistEntry.name != null ? blacklistEntry.name :
                                phoneTextView.getText().toString();
                        new ListDialog(menuItems, listener, menuTitle, context).show();
                    }
                }
            });

            viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toggleSelection(view, blacklistEntry);
                    return true;
                }
            });

            if (textColor != null) {
                nameTextView.setTextColor(textColor);
                phoneTextView.setTextColor(textColor);
            }

            // A recycled view may now show a different entry. Selected entries are re-pointed at
            // this view and highlighted, and all others are reset so no stale highlight stays.
            if (selectedViews.containsKey(blacklistEntry)) {
                selectedViews.put(blacklistEntry, viewHolder.rootView);
                highlightItem(viewHolder.rootView);
            } else {
                resetItem(viewHolder.rootView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 345801289) {
            AdViewHolder holder = (AdViewHolder) super.onCreateViewHolder(parent, viewType);

            if (textColor != null) {
                TextView titleView = holder.titleView;
                TextView descriptionView = holder.descriptionView;
                TextView sponsoredView = holder.sponsoredView;

                titleView.setTextColor(textColor);
                descriptionView.setTextColor(textColor);

                // Create the sponsored color by reducing the saturation of the text color.
                float[] hsv = AppUtils.colorToHsv(textColor);
                hsv[1] *= 0.618f;
                sponsoredView.setTextColor(Color.HSVToColor(hsv));
            }
            return holder;
        }

        if (viewType == 546333) {
            View view = inflater.inflate(R.layout.blacklist_item, parent, false);
            return new ContactViewHolder(view);
        }

        // Any view type other than ad or entry falls back to the base layout in an AdViewHolder
        // that MessengerUtils.clearViewHolder processes.
        View view = inflater.inflate(layoutResId, parent, false);
        AdViewHolder holder = new AdViewHolder(view);
        MessengerUtils.clearViewHolder(holder);

        return holder;
    }

    /**
     * View holder for non-ad views.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView nameView;
        public TextView phoneView;

        public ContactViewHolder(View view) {
            super(view);

            rootView = view;
            nameView = view.findViewById(R.id.name_textview);
            phoneView = view.findViewById(R.id.phone_number_textview);
        }
    }

    /**
     * Highlights the specified view.
     *
     * @param view The view to highlight.
     */
    private void highlightItem(View view) {
        applyHighlightColor(view, backgroundColor);
    }

    /**
     * Resets the colors of the specified view.
     *
     * @param view The view whose colors to reset.
     */
    private void resetItem(View view) {
        // Assumes the row background is a StateListDrawable whose children 0, 1 and 3 are
        // GradientDrawables, and casts without checking. mutate() keeps the color changes local to
        // this row.
        StateListDrawable drawable = (StateListDrawable) view.getBackground();
        GradientDrawable normalDrawable = (GradientDrawable) MessengerUtils.getStateChild(drawable, 0);
        normalDrawable.mutate();

        GradientDrawable pressedDrawable = (GradientDrawable) MessengerUtils.getStateChild(drawable, 1);
        pressedDrawable.mutate();

        GradientDrawable focusedDrawable = (GradientDrawable) MessengerUtils.getStateChild(drawable, 3);
        focusedDrawable.mutate();

        // Children 0 and 1 get the plain background and child 3 gets selectedColor. This undoes
        // highlightItem, which changes only child 3.
        normalDrawable.setColor(backgroundColor);
        pressedDrawable.setColor(backgroundColor);
        focusedDrawable.setColor(selectedColor);
    }

    /**
     * Describes a blacklist entry.
     *
     * @param blacklistEntry The blacklist entry to describe.
     */
    private String describeEntry(BlacklistEntry blacklistEntry) {
        // An entry with no "." is treated as a plain number and shown exactly as stored.
        if (!blacklistEntry.phoneNumberWithoutFormattingCharacters.contains(".")) {
            return blacklistEntry.phoneNumber;
        }

        // Prefix form: digits, optionally preceded by a backslash-escaped "+", then ".*". For
        // example, "123.*" yields "123", and "\+123.*" yields "\+123", which becomes "+123" once
        // the backslash is removed below.
        if (blacklistEntry.phoneNumberWithoutFormattingCharacters.matches("((\\\\\\+)?\\d+)\\.\\*")) {
            // The pattern starts with a number and ends with .*.
            String numberPart = blacklistEntry.phoneNumberWithoutFormattingCharacters.
                    replaceAll("((\\\\\\+)?\\d+)\\.\\*", "$1");
            // Drops the escaping backslash so only the readable number goes into the message.
            numberPart = numberPart.replace("\\", "");

            return context.getString(R.string.all_phone_numbers_that_begin_with_number, numberPart);
        } else if (blacklistEntry.phoneNumberWithoutFormattingCharacters.matches("\\.\\*(\\d+)\\.\\*")) {
            // the pattern starts with .* and ends with .*

            String numberPart = blacklistEntry.phoneNumberWithoutFormattingCharacters.
                    replaceAll("\\.\\*(\\d+)\\.\\*", "$1");
            // Contains form: ".*123.*" yields "123".
            return context.getString(R.string.all_phone_numbers_that_contain_number, numberPart);
        } else if (blacklistEntry.phoneNumberWithoutFormattingCharacters.matches("\\.\\*(\\d+)")) {
            // the pattern starts with .* and ends with the number
            String numberPart = blacklistEntry.phoneNumberWithoutFormattingCharacters.
                    replaceAll("\\.\\*(\\d+)", "$1");

            // Suffix form: ".*123" yields "123".
            return context.getString(R.string.all_phone_numbers_that_end_with_number, numberPart);
        }

        // Anything else containing "." matches none of the three forms, and the method returns
        // null.
        return null;
    }

    /**
     * Applies a highlight color to the background of the specified view.
     *
     * @param view  The view to modify.
     * @param color The color to apply.
     */
    private void applyHighlightColor(View view, int color) {
        // Recolors only child 3, the selected state, after mutate() so other rows sharing the
        // drawable keep their color. The background is cast without a type check.
        StateListDrawable containerDrawable = (StateListDrawable) view.getBackground();
        GradientDrawable selectedDrawable = (GradientDrawable) MessengerUtils.getStateChild(containerDrawable, 3);
        selectedDrawable.mutate();
        selectedDrawable.setColor(color);
    }

    /**
     * Toggles selection of an item.
     *
     * @param view The view being toggled.
     * @param item The toggled item.
     */
    private void toggleSelection(View view, BlacklistEntry item) {
        // The first long press both enters selection mode and selects that entry.
        if (!selectionMode) {
            enterSelectionMode();
        }

        if (selectedViews.containsKey(item)) {
            selectedViews.remove(item);
            resetItem(view);
            updateMenu();
            if (selectedViews.isEmpty()) {
                clearSelection();
            }
        } else {
            selectedViews.put(item, view);
            highlightItem(view);
            updateMenu();
        }
        // Reports the size after the toggle. It is 0 when the last entry was removed, because
        // clearSelection has already run by then.
        activity.setSelectedCount(selectedViews.size());
    }

    /**
     * Enters selection mode.
     */
    private void enterSelectionMode() {
        // Shows the selection bar and sets the flag. It selects nothing by itself.
        activity.showSelectionBar();
        selectionMode = true;
    }

    /**
     * Enables and disables menu items based on the selected views.
     */
    private void updateMenu() {
        // DELETE is always offered. EDIT is offered only with exactly one entry selected, because
        // editing acts on a single entry; a single plain number can also be called or texted.
        Collection<MessageAction> visibleActions = new ArrayList<>();

        visibleActions.add(MessageAction.DELETE);
        if (selectedViews.size() == 1) {
            visibleActions.add(MessageAction.EDIT);
            BlacklistEntry blacklistEntry = selectedViews.keySet().iterator().next();
            if (AppUtils.isPhoneNumber(blacklistEntry.phoneNumber)) {
                visibleActions.add(MessageAction.CALL);
                visibleActions.add(MessageAction.SEND_MESSAGE);
            }
        }

        // The activity gets the full set of visible actions: DELETE alone for several entries, or
        // DELETE and EDIT, plus CALL and SEND_MESSAGE for a plain number, when one entry is
        // selected.
        activity.updateActionVisibility(visibleActions);
    }

}
