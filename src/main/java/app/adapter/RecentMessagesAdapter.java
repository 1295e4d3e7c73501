/*
 * Binds a RecyclerView where null entries are ad rows and every other entry is a Message2 row with
 * a checkbox, name or number, relative date and text. Binding a message row loads nearby records:
 * ahead of the scroll on a background executor, and on the calling thread for a record still not
 * enabled, with the adapter's lock guarding both. User checkbox changes go into checkedStates,
 * which getCheckedItems reads. Rows whose number is on a block or allow list, or in black mode
 * matches a block pattern, are greyed and locked. The constructor's setupAppearance creates
 * checkedStates and the colors before any bind.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contact.AbstractRecord;
import app.contact.Message2;
import app.model.BasicColor;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import th.com.sentsms.messenger.R;

public class RecentMessagesAdapter extends BaseListAdapter<AbstractRecord> {

    /**
     * View-type ids returned by getItemViewType; a null entry in items means an ad row.
     */
    private static final int VIEW_TYPE_AD = 345801289;
    private static final int VIEW_TYPE_MESSAGE = 568899;
    /**
     * Holds only the user's toggles; a row never toggled falls back to list membership each time
     * it is bound.
     */
    private Map<Message2, Boolean> checkedStates;
    /**
     * Short day-and-month format in the default locale, used only for messages older than a week.
     */
    private DateFormat dateFormat = new SimpleDateFormat("d MMM");
    BasicColor filterMode;
    /**
     * -1 marks a text color not yet read, so bind copies it from the first row's TextView when no
     * theme accent has set it.
     */
    int normalNameColor = -1;
    int normalMessageColor = -1;
    int disabledColor = -1;
    private Integer themeColor;
    private int backgroundColor;
    /**
     * Highest item index treated as loaded; -1 means none, so the first bind always starts a
     * prefetch.
     */
    private int prefetchedUpTo = -1;
    /**
     * Set while bind changes a checkbox, so that the listener still attached from the row's
     * previous message does not record that change.
     */
    boolean suppressCheckListener;
    /**
     * Checked-state background color, read lazily from the first message row bound.
     */
    private Integer selectedColor;

    public RecentMessagesAdapter(Collection<AbstractRecord> messages, BasicColor currentFilterMode, Context context) {
        super(messages, R.layout.recent_message_item, R.layout.list_ad_item, false, context);
        setupAppearance(currentFilterMode, context);
    }

    /**
     * Returns only entries stored as true. A row shown checked by default but never toggled is not
     * included, and boxes the user unchecked stay in the map as false.
     */
    public Collection<Message2> getCheckedItems() {
        Collection<Message2> selectedItems = new ArrayList<Message2>();
        for (Message2 item : this.checkedStates.keySet()) {
            if (this.checkedStates.get(item)) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are ad slots; every non-null entry, Message2 or not, is treated as a
        // message row.
        if (items.get(position) == null) {
            return VIEW_TYPE_AD;
        } else if (items.get(position) instanceof Message2) {

        }
        return VIEW_TYPE_MESSAGE;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {

        super.onBindViewHolder(holder, i);

        if (getItemViewType(i) == VIEW_TYPE_MESSAGE) {
            final CheckableViewHolder checkableViewHolder = (CheckableViewHolder) holder;
            // Prefetches once the bound row is within six of the loaded edge: with prefetchedUpTo
            // at 17, binding row 12 (12 > 11) queues loading of rows 18 to 35.
            if (i > prefetchedUpTo - 6) {
                // Load the following records in the background
                MessengerUtils.getExecutor().execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        // prefetchedUpTo is read when the task runs, not when it is scheduled.
                        // Starting from -1, it loads items 0..17 and sets prefetchedUpTo to 17.
                        // Each pass holds the adapter's lock, as the one below and every change
                        // to the list do, so no pass swaps an item another pass has just loaded.
                        synchronized (RecentMessagesAdapter.this) {
                            int initialPosition = prefetchedUpTo + 1;
                            MessengerUtils.preloadMessages(initialPosition, items, 18);
                            prefetchedUpTo = initialPosition + 18 - 1;
                        }
                    }
                });
            }
            // A record that is still not enabled is loaded on the calling thread so its fields can
            // be read below, and prefetchedUpTo is then set to i + 8, e.g. 20 for row 12.
            synchronized (this) {
                if (!items.get(i).enabled) {
                    MessengerUtils.preloadMessages(i, items);
                    prefetchedUpTo = i + 9 - 1;
                }
            }
            final Message2 message = (Message2) items.get(i);
            final CheckBox checkBox = checkableViewHolder.checkBox;
            TextView nameView = checkableViewHolder.nameView;
            TextView dateView = checkableViewHolder.dateView;
            TextView messageView = checkableViewHolder.messageView;
            // applyRowColors unboxes selectedColor, so it must be read before the first call
            // below.
            if (selectedColor == null) {
                selectedColor = BaseListAdapter.getStateColor(checkableViewHolder.rootView);
            }

            // A stored user choice wins; otherwise the box starts checked when the number is on
            // the list matching the filter mode, e.g. black mode and a blacklisted number.
            boolean isChecked = this.checkedStates.get(message) != null ? this.checkedStates.get(message)
                : (filterMode.equals(BasicColor.BLACK) && AppState.getBlacklistNumbers()
                    .containsKey(message.phoneNumber))
                    || (filterMode.equals(BasicColor.WHITE) && AppState.getWhitelistNumbers()
                    .containsKey(message.phoneNumber));
            // The previous listener is still attached at this point, since the new one is set
            // further down.
            suppressCheckListener = true;
            checkBox.setChecked(isChecked);
            suppressCheckListener = false;
            String displayName = message.thread.contactName;
            // Use the thread's number when there is no contact name.
            if (displayName == null || displayName.isEmpty()) {
                nameView.setText(message.thread.phoneNumber);
            } else {
                nameView.setText(message.thread.contactName);
            }

            // Runs only when no theme accent set these colors; they are read once from the first
            // bound row and reused for every enabled row.
            if (this.normalNameColor == -1) {
                this.normalNameColor = nameView.getTextColors().getDefaultColor();
                this.normalMessageColor = messageView.getTextColors().getDefaultColor();
            }

            /**
             * Set the text of the date field.
             */
            long currentTime = new Date().getTime();
            // Age in milliseconds; a date in the future gives a negative age, which falls through
            // to the minute branch and shows the less-than-a-minute text.
            long dateTime = currentTime - message.date.getTime();
            // The comparisons are strict: an age of exactly one week shows as 7 days, and an age
            // from 24 up to 48 hours shows the singular one-day text.
            if (dateTime > DateUtils.WEEK_IN_MILLIS) {//One week
                dateView.setText(this.dateFormat.format(message.date));
            } else if (dateTime > DateUtils.DAY_IN_MILLIS) {//One day
                int days = (int) (dateTime / DateUtils.DAY_IN_MILLIS);
                String label;
                if (days > 1) {
                    label = this.context.getString(R.string.days_ago_with_placeholder, days);
                } else {
                    label = this.context.getString(R.string.day_ago_with_placeholder, days);
                }
                dateView.setText(label);
            } else if (dateTime > DateUtils.HOUR_IN_MILLIS) {//One hour
                // Whole hours are truncated, e.g. 3 h 59 min gives 3.
                int hours = (int) (dateTime / DateUtils.HOUR_IN_MILLIS);
                String label;
                if (hours > 1) {
                    label = this.context.getString(R.string.hours_ago_with_placeholder, hours);
                } else {
                    label = this.context.getString(R.string.hour_ago_with_placeholder, hours);
                }
                dateView.setText(label);
            } else {
                // Under 60 seconds gives 0 minutes and the less-than-a-minute text.
                int minutes = (int) (dateTime / DateUtils.MINUTE_IN_MILLIS);
                String label;
                if (minutes > 1) {
                    label = this.context.getString(R.string.minutes_ago_with_placeholder, minutes);
                } else if (minutes == 1) {
                    label = this
                        .context.getString(R.string.minute_ago_with_placeholder, minutes);
                } else {
                    label = this
                        .context.getString(R.string.less_than_minute);
                }
                dateView.setText(String.format(label));
            }

            messageView.setText(message.text);

            // A new listener on each bind captures this row's message, so toggles are stored
            // against the message now shown.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!suppressCheckListener) {
                        checkedStates.put(message, isChecked);
                    }
                }
            });
            // Tapping anywhere on the row flips the checkbox, which goes through the listener
            // above and records the state.
            checkableViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            
            // Date text keeps the accent hue with its saturation cut to 0.618 of its value.
            if (this.themeColor != null) {
                float[] hsv = AppUtils.colorToHsv(this.themeColor);
                hsv[1] *= 0.618f;
                dateView.setTextColor(Color.HSVToColor(hsv));
            }
            co.caldeto.messenger.activity.BaseActivity
                .applyCheckBoxTheme(checkableViewHolder.checkBox, AppState.getThemeColor());

            // Must follow the selectedColor read above.
            applyRowColors(checkableViewHolder.rootView);
            // Locks any number on either exact list, whatever the filter mode.
            boolean disabled = false;
            if (AppState.getBlacklistNumbers().containsKey(message.phoneNumber) || AppState
                .getWhitelistNumbers().containsKey(message.phoneNumber)) {
                nameView.setTextColor(disabledColor);
                messageView.setTextColor(disabledColor);
                checkBox.setEnabled(false);
                checkableViewHolder.rootView.setEnabled(false);
                disabled = true;
            }
            // Block patterns are regular expressions matched against the whole number with
            // String.matches, and only in black mode; a malformed pattern throws during the bind.
            if (filterMode.equals(BasicColor.BLACK)) {
                for (String pattern : AppState.getBlacklistPatterns().keySet()) {
                    if (message.phoneNumber != null && message.phoneNumber.matches(pattern)) {
                        nameView.setTextColor(disabledColor);
                        messageView.setTextColor(disabledColor);
                        checkBox.setEnabled(false);
                        checkableViewHolder.rootView.setEnabled(false);
                        disabled = true;
                        break;
                    }
                }

            }
            // Holders are recycled, so an enabled row must undo the colors and disabled state left
            // by a locked message bound into it earlier.
            if (!disabled) {
                nameView.setTextColor(normalNameColor);
                messageView.setTextColor(normalMessageColor);
                checkBox.setEnabled(true);
                checkableViewHolder.rootView.setEnabled(true);
            }
        }
        
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows are built by the base class; with an accent set, title and description take it
        // and the sponsored label takes it at 0.618 of its saturation.
        if (viewType == VIEW_TYPE_AD) {
            AdViewHolder holder = (AdViewHolder) super.onCreateViewHolder(parent, viewType);
            if (themeColor != null) {
                TextView titleView = holder.titleView;
                TextView descriptionView = holder.descriptionView;
                TextView sponsoredView = holder.sponsoredView;
                titleView.setTextColor(themeColor);
                descriptionView.setTextColor(themeColor);
                float[] hsv = AppUtils.colorToHsv(themeColor);
                hsv[1] *= 0.618f;
                sponsoredView.setTextColor(Color.HSVToColor(hsv));
            }
            return holder;
        } else if (viewType == VIEW_TYPE_MESSAGE) {
            View view = inflater.inflate(R.layout.recent_message_item, parent, false);
            return new CheckableViewHolder(view);
        } else {
            View view = inflater.inflate(layoutResId, parent, false);
            AdViewHolder holder = new AdViewHolder(view);
            MessengerUtils.clearViewHolder(holder);
            return holder;
        }
    }
    
    /**
     * Recolors the row's state backgrounds. The background must be a StateListDrawable whose
     * children 0, 1 and 3 are GradientDrawables, or the casts throw. selectedColor must already be
     * set, or unboxing fails.
     */
    private void applyRowColors(View view) {
        StateListDrawable background = (StateListDrawable) view.getBackground();
        GradientDrawable normalShape = (GradientDrawable) MessengerUtils.getStateChild(background, 0);
        // mutate gives this view its own drawable state, so the colors set below do not change
        // other rows sharing the same background resource.
        normalShape.mutate();
        GradientDrawable pressedShape = (GradientDrawable) MessengerUtils.getStateChild(background, 1);
        pressedShape.mutate();
        GradientDrawable checkedShape = (GradientDrawable) MessengerUtils.getStateChild(background, 3);
        checkedShape.mutate();
        normalShape.setColor(this.backgroundColor);
        pressedShape.setColor(this.backgroundColor);
        checkedShape.setColor(this.selectedColor);
    }

    /**
     * Initializes the state of the UI components including appearance.
     *
     * @param filterMode the filter mode, either black or white
     */
    private void setupAppearance(BasicColor filterMode, Context context) {
        // With an accent, both text colors become it and the disabled color keeps its hue at 0.36
        // of its saturation; without one, the disabled color comes from resources and the normal
        // colors stay -1 until the first bind.
        this.filterMode = filterMode;
        this.themeColor = MessengerUtils.getThemeAccentColor();
        if (this.themeColor != null) {
            this.normalNameColor = this.themeColor;
            this.normalMessageColor = this.themeColor;
            float disabledValue = 0.36f;
            float[] hsv = AppUtils.colorToHsv(this.themeColor);
            hsv[1] *= disabledValue;
            this.disabledColor = (Color.HSVToColor(hsv));
        } else {
            this.disabledColor = context.getResources().getColor(R.color.list_item_disabled_text_color);
        }

        // Single list calls from the background prefetch and from binds are then synchronized on
        // the list itself, separately from the adapter's lock.
        this.items = Collections.synchronizedList(this.items);
        this.checkedStates = new HashMap<Message2, Boolean>();

        // Row background for the current theme preset, used by applyRowColors for the normal and
        // pressed states.
        backgroundColor = MessengerUtils.getColorForCurrentTheme(AppState.getThemeColor());
    }

    /**
     * Caches the row's checkbox and three text views, looked up once when the holder is created.
     */
    static class CheckableViewHolder extends RecyclerView.ViewHolder {
        
        View rootView;
        CheckBox checkBox;
        TextView nameView;
        TextView dateView;
        TextView messageView;

        public CheckableViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            this.nameView = (TextView) view.findViewById(R.id.name_or_number_textview);
            this.dateView = (TextView) view.findViewById(R.id.message_date_textview);
            this.messageView = (TextView) view.findViewById(R.id.message_textview);
        }
    }
}
