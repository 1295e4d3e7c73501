/*
 * Shows stored blocked messages in a RecyclerView list that can mix in ad rows, where a null item
 * marks an ad slot. A tap opens a per-message menu to call, text, remove or view the text. A long
 * tap starts a multi-select mode that the hosting BlocklistActivity shows as a selection bar.
 * selectedViews is the shared selection state: toggleSelection, clearSelection, updateMenu and the
 * bulk actions all read or change it, and onBindViewHolder keeps it pointing at the rows currently
 * on screen. Bulk actions (dialFirst, smsFirst, confirmDelete) expect the activity to call them
 * only while at least one item is selected.
 */
package app.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.caldeto.messenger.activity.BlocklistActivity;

import app.callback.IoRunnable;
import app.cache.BlockedMessageCache;
import app.contact.BlockedMessage;
import app.dialog.ListDialog;
import app.dialog.MessageDialog;
import app.model.MessageAction;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import th.com.sentsms.messenger.R;

/**
 * List adapter for block message.
 */
public class BlockedMessageAdapter extends BaseListAdapter<BlockedMessage> {

    /**
     * Theme background color. It is used both as the plain row color in resetItem and as the
     * selected-state color in highlightItem.
     */
    private int backgroundColor;

    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Day boundaries are computed once in the constructor and handed to
     * MessengerUtils.formatMessageTime, so that each row's date can be shown relative to today and
     * yesterday.
     */
    private Date todayStart;
    private Date yesterdayStart;
    /**
     * Stays null when the theme gives no accent color, in which case bound rows keep their layout
     * text colors.
     */
    private Integer textColor;
    /**
     * Maps each selected message to the row view last bound for it. Its key set is the selection,
     * and its values are the views to un-highlight when the selection ends.
     */
    private Map<BlockedMessage, View> selectedViews = new HashMap<>();
    private BlocklistActivity activity;
    boolean selectionMode;
    /**
     * Null until the first message row is bound. After that it holds the color resetItem puts back
     * into child 3 of a row background.
     */
    private Integer selectedColor;
    /**
     * Labels for the tap menu, in display order. Row clicks copy this list before trimming it, so
     * the copy here is never changed.
     */
    List<String> menuItems;

    public BlockedMessageAdapter(Collection<BlockedMessage> items, boolean showAds,
            BlocklistActivity activity) {
        super(items, R.layout.blocked_message_item,
                R.layout.list_ad_item,
                showAds, activity);

        textColor = MessengerUtils.getThemeAccentColor();

        // Clearing every field below the hour gives local midnight. For example, an adapter built
        // at 15:30 on day D gets todayStart at 00:00 on D.
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        todayStart = todayCalendar.getTime();

        // Stepping the same calendar back one day gives the previous midnight: 00:00 on D-1 in the
        // example.
        todayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        yesterdayStart = todayCalendar.getTime();

        // The full format is used for older messages and the time-only format for recent ones.
        // Both follow the device's 12/24-hour setting, with "a" adding the AM/PM marker in 12-hour
        // mode.
        if (AppUtils.is24HourFormat()) {
            dateFormat = new SimpleDateFormat("EEE,dd MMM HH:mm");
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            dateFormat = new SimpleDateFormat("EEE,dd MMM hh:mm a");
            timeFormat = new SimpleDateFormat("hh:mm a");
        }

        this.activity = activity;
        backgroundColor = MessengerUtils.getColorForCurrentTheme(AppState.getThemeColor());
        AppState.getThemeColor().getDefaultTextColor();

        menuItems = new ArrayList<>();
        menuItems.add(activity.getString(R.string.call));
        menuItems.add(activity.getString(R.string.send_message));
        menuItems.add(activity.getString(R.string.remove));
        menuItems.add(activity.getString(R.string.view_message));
    }

    /**
     * Ends selection mode: restores each selected row's colors, empties the map, hides the
     * activity's selection bar and clears the flag. toggleSelection also calls this when the last
     * item is deselected.
     */
    public void clearSelection() {
        for (BlockedMessage selectedItem : selectedViews.keySet()) {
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
    public void dialFirst() {
        // With exactly one item selected this is that item. With several, the one taken depends on
        // HashMap iteration order. An empty selection makes next() throw NoSuchElementException.
        BlockedMessage blockedMessage = selectedViews.keySet().iterator().next();
        dialNumber(blockedMessage);
    }

    /**
     * Asks for confirmation and deletes the selected blocked messages.
     */
    public void confirmDelete() {
        // The prompt uses singular wording for one selected item and plural wording otherwise. The
        // deletion runs only if the user confirms.
        AppUtils.showDialog(
                selectedViews.size() == 1 ? R.string.delete_number_confirmation :
                                R.string.delete_numbers_confirmation,
                new IoRunnable() {
                    @Override
                    public void run() {
                        // The count must be read first, because clearSelection below empties
                        // selectedViews, and the toast wording depends on it.
                        int removedCount = selectedViews.size();
                        for (BlockedMessage blockedMessage : selectedViews.keySet()) {
                            BlockedMessageCache.getInstance().delete(blockedMessage);
                        }

                        // removeItems must run before clearSelection, since it needs the selected
                        // key set that clearSelection empties.
                        removeItems(selectedViews.keySet());
                        clearSelection();

                        AppUtils.showSuccessToast(
                                removedCount == 1 ? R.string.number_removed :
                                        R.string.numbers_removed);
                    }
                }, context);
    }

    /**
     * The two constants are view-type keys, and onBindViewHolder and onCreateViewHolder compare
     * against the same values. A null item yields the ad type and anything else the message type.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == null) {
            // Ad row.
            return 345801289;
        }

        return 446743;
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
    public void smsFirst() {
        BlockedMessage blockedMessage = selectedViews.keySet().iterator().next();
        sendSms(blockedMessage);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Ad rows are left to the base adapter's binding. Only message rows are filled in here.
        if (getItemViewType(position) == 446743) {
            final BlockedMessage blockedMessage = items.get(position);
            final MessageViewHolder viewHolder = (MessageViewHolder) holder;

            // Look up the state color once.
            if (selectedColor == null) {
                // The row background's state color is read from the first bound row, through the
                // base class's getStateColor, and reused for every row after.
                selectedColor = getStateColor(viewHolder.rootView);
            }

            TextView nameTextView = viewHolder.nameView;
            TextView phoneTextView = viewHolder.phoneView;
            TextView dateTextView = viewHolder.dateView;
            TextView messageTextView = viewHolder.messageView;

            if (AppUtils.isRtlLanguage()) {
                nameTextView.setGravity(Gravity.RIGHT);
            } else {
                nameTextView.setGravity(Gravity.LEFT);
            }

            nameTextView.setText(blockedMessage.name);
            phoneTextView.setText(blockedMessage.phoneNumber);

            MessengerUtils.formatMessageTime(blockedMessage.date, todayStart, yesterdayStart,
                    dateTextView, dateFormat, timeFormat);

            messageTextView.setText(blockedMessage.text);
            // The message text is filled in but kept hidden, so rows show only name, number and
            // date. The full text is reached through the "view message" menu entry.
            messageTextView.setVisibility(View.GONE);

            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectionMode) {
                        toggleSelection(viewHolder.rootView, blockedMessage);
                    } else {
                        // Works on a copy, so that removing entries for one row does not shrink
                        // the menuItems list shared by all rows.
                        final List<String> list = new ArrayList<>(menuItems);
                        if (!AppUtils.isPhoneNumber(blockedMessage.phoneNumber)) {
                            // The sender is not a phone number. Do not give the option to
                            // call or send a message.
                            list.remove(context.getString(R.string.call));
                            list.remove(context.getString(R.string.send_message));
                        }

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.runSafely(new IoRunnable() {

                                    @Override
                                    public void run() {
                                        // The action is chosen by comparing the label at the
                                        // tapped index, not the index itself, because removing
                                        // call and send from the list shifts positions. For
                                        // example, with a non-phone sender the list is [remove,
                                        // view message], so index 0 means remove.
                                        if (list.get(which).equals(
                                                context.getString(R.string.view_message))) {
                                            showMessage(blockedMessage);
                                        } else if (list.get(which).equals(
                                                context.getString(R.string.call))) {
                                            dialNumber(blockedMessage);
                                        } else if (list.get(which).equals(
                                                context.getString(R.string.send_message))) {
                                            sendSms(blockedMessage);
                                        } else if (list.get(which).equals(
                                                context.getString(R.string.remove))) {
                                            deleteMessage(blockedMessage);
                                        }
                                    }
                                });
                            }
                        };

                        // The sender's name titles the menu when there is one; otherwise the phone
                        // number is used.
                        String menuTitle = blockedMessage.name != null ? blockedMessage.name :
                                blockedMessage.phoneNumber;

                        new ListDialog(list, listener, menuTitle, context).show();
                    }
                }
            });

            // Returning true consumes the long press, so it only toggles selection and the tap
            // menu does not open as well.
            viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toggleSelection(view, blockedMessage);
                    return true;
                }
            });

            if (textColor != null) {
                nameTextView.setTextColor(textColor);
                phoneTextView.setTextColor(textColor);
                messageTextView.setTextColor(textColor);


                // Create the low saturation color by reducing the saturation of the text color.
                float[] hsv = AppUtils.colorToHsv(textColor);
                // Scaling saturation by 0.618 gives the date a softer shade of the text color. For
                // example, a saturation of 0.8 becomes about 0.49, with hue and value unchanged.
                hsv[1] *= 0.618f;
                dateTextView.setTextColor(Color.HSVToColor(hsv));
            }

            // Recycled views can be rebound to a different message. A selected message is
            // therefore re-pointed at its current row, so later resets reach the view on screen,
            // and an unselected one is reset in case the view was highlighted for another item.
            if (selectedViews.containsKey(blockedMessage)) {
                selectedViews.put(blockedMessage, viewHolder.rootView);
                highlightItem(viewHolder.rootView);
            } else {
                resetItem(viewHolder.rootView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows are created by the base adapter and then recolored to match the theme. The
        // sponsored label gets the same reduced-saturation shade as message dates.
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

        if (viewType == 446743) {
            View view = inflater.inflate(R.layout.blocked_message_item, parent, false);
            return new MessageViewHolder(view);
        }

        // Any other view type falls back to the base layout wrapped in an AdViewHolder and passed
        // through MessengerUtils.clearViewHolder.
        View view = inflater.inflate(layoutResId, parent, false);
        AdViewHolder holder = new AdViewHolder(view);
        MessengerUtils.clearViewHolder(holder);

        return holder;
    }

    /**
     * View holder for non-ad views.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView nameView;
        public TextView phoneView;
        public TextView dateView;
        public TextView messageView;

        public MessageViewHolder(View view) {
            super(view);

            rootView = view;
            nameView = view.findViewById(R.id.name_textview);
            phoneView = view.findViewById(R.id.phone_number_textview);
            dateView = view.findViewById(R.id.date_textview);
            messageView = view.findViewById(R.id.message_textview);
        }
    }

    /**
     * stripSeparators removes formatting characters before the tel: URI is built. For example,
     * "012-345 6789" becomes "0123456789". The URI is then handed to whatever activity handles
     * ACTION_VIEW for it.
     */
    private void dialNumber(BlockedMessage blockedMessage) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(
                Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(blockedMessage.phoneNumber)));
        context.startActivity(intent);
    }

    final void showMessage(BlockedMessage blockedMessage) {
        new MessageDialog(blockedMessage.text, context).show();
    }

    /**
     * Removes the message from the persistent cache first and then from this adapter's list. The
     * removal happens without a confirmation step, unlike confirmDelete.
     */
    private void deleteMessage(BlockedMessage blockedMessage) {
        BlockedMessageCache.getInstance().delete(blockedMessage);
        removeItem(blockedMessage);
        AppUtils.showSuccessToast(R.string.message_removed);
    }

    /**
     * Opens an SMS composer to send an SMS to the sender's phone number.
     *
     * @param blockedMessage The blocked message to respond to.
     */
    private void sendSms(BlockedMessage blockedMessage) {
        // Builds an sms: URI the same way dialNumber builds its tel: URI, with separators
        // stripped.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + PhoneNumberUtils.stripSeparators(blockedMessage.phoneNumber)));
        context.startActivity(intent);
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
     * Toggles selection of an item.
     *
     * @param view The view being toggled.
     * @param item The toggled item.
     */
    private void toggleSelection(View view, BlockedMessage item) {
        // Entering selection mode first means the very first long press both shows the selection
        // bar and selects the pressed item.
        if (!selectionMode) {
            enterSelectionMode();
        }

        if (selectedViews.containsKey(item)) {
            selectedViews.remove(item);
            resetItem(view);
            updateMenu();
            // Removing the last selected item leaves selection mode entirely, so the count set
            // below reaches 0 after the bar is already hidden.
            if (selectedViews.isEmpty()) {
                clearSelection();
            }
        } else {
            selectedViews.put(item, view);
            highlightItem(view);
            updateMenu();
        }
        // The activity always gets the size after the change. For example: select A gives 1,
        // select B gives 2, then deselect A gives 1.
        activity.setSelectedCount(selectedViews.size());
    }

    /**
     * Applies a highlight color to the background of the specified view.
     *
     * @param view  The view to modify.
     * @param color The color to apply.
     */
    private void applyHighlightColor(View view, int color) {
        // Returns without change for a background that is not a state list, or whose child 3 is
        // missing, so only rows with the expected drawable get recolored.
        if (!(view.getBackground() instanceof StateListDrawable)) {
            return;
        }

        StateListDrawable containerDrawable = (StateListDrawable) view.getBackground();
        GradientDrawable selectedDrawable =
                (GradientDrawable) MessengerUtils.getStateChild(containerDrawable, 3);
        if (selectedDrawable == null) {
            return;
        }

        // mutate() gives this row its own drawable state. Without it, the color change could
        // spread to every row sharing the same background resource.
        selectedDrawable.mutate();
        selectedDrawable.setColor(color);
    }

    /**
     * Resets the colors of the specified view.
     *
     * @param view The view whose colors to reset.
     */
    private void resetItem(View view) {
        // Unlike applyHighlightColor, this casts without checking. It assumes the background is a
        // StateListDrawable with GradientDrawable children at indexes 0, 1 and 3.
        StateListDrawable drawable = (StateListDrawable) view.getBackground();
        GradientDrawable normalDrawable = (GradientDrawable) MessengerUtils.getStateChild(drawable, 0);
        normalDrawable.mutate();

        GradientDrawable pressedDrawable = (GradientDrawable) MessengerUtils.getStateChild(drawable, 1);
        pressedDrawable.mutate();

        GradientDrawable focusedDrawable = (GradientDrawable) MessengerUtils.getStateChild(drawable, 3);
        focusedDrawable.mutate();

        // Children 0 and 1 get the plain background and child 3 gets selectedColor, undoing
        // highlightItem.
        normalDrawable.setColor(backgroundColor);
        pressedDrawable.setColor(backgroundColor);
        focusedDrawable.setColor(selectedColor);
    }

    /**
     * Enters selection mode.
     */
    private void enterSelectionMode() {
        // Only shows the selection bar and sets the flag. Selecting an item is left to
        // toggleSelection.
        activity.showSelectionBar();
        selectionMode = true;
    }

    /**
     * Enables and disables menu items based on the selected views.
     */
    private void updateMenu() {
        Collection<MessageAction> visibleActions = new ArrayList<>();

        visibleActions.add(MessageAction.DELETE);
        // Calling and messaging act on a single sender, so they are offered only when exactly one
        // message is selected and, as in the row's menu, its sender is a phone number.
        if (selectedViews.size() == 1) {
            BlockedMessage blockedMessage = selectedViews.keySet().iterator().next();
            if (AppUtils.isPhoneNumber(blockedMessage.phoneNumber)) {
                visibleActions.add(MessageAction.CALL);
                visibleActions.add(MessageAction.SEND_MESSAGE);
            }
        }

        // The activity receives the complete set of actions to show. DELETE is always in it, so
        // the bar keeps at least one action whatever the selection.
        activity.updateActionVisibility(visibleActions);
    }

}
