/*
 * Shows contacts as rows with check boxes, records which ones the user checks, and returns them
 * through getCheckedContacts. Each bind runs the base bind first and then makes sure contact
 * details are loaded. An 18-item pass goes to the shared executor ahead of the scroll, and a
 * 9-item pass runs on the calling thread when the bound row still lacks details; both hold the
 * adapter's lock. Theme colors are set once by initTheme from the constructor and reused on every
 * bind. The check state a row shows comes from checkedStates first, and otherwise from the black
 * or white list picked by listMode.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import th.com.sentsms.messenger.R;

import app.contact.Conversation;
import app.contact.lookup.ContactLookup;
import app.message.Item;
import app.settings.AppState;
import app.model.BasicColor;
import app.model.ColorPreset;
import app.util.AppUtils;
import app.util.MessengerUtils;

import co.caldeto.messenger.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Contact list with check boxes. The list mode picks whether blacklisted (BLACK) or whitelisted
 * (WHITE) numbers start checked.
 */
public class CheckableContactAdapter extends BaseListAdapter<Item> {
  /**
   * Picks which stored list decides the starting check state of a row the user has not touched.
   */
  BasicColor listMode;

  /**
   * Holds the row's views, looked up once when the row is inflated so that binds don't search the
   * view tree again.
   */
  static class CheckableContactHolder extends RecyclerView.ViewHolder {
    View itemView;
    CheckBox checkBox;
    ImageView pictureView;
    TextView mnemonicView;
    TextView nameView;
    TextView numberView;

    public CheckableContactHolder(View itemView) {
      super(itemView);
      this.itemView = itemView;
      checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
      pictureView = (ImageView) itemView.findViewById(th.com.sentsms.messenger.R.id.contact_picture_imageview);
      mnemonicView = (TextView) itemView.findViewById(th.com.sentsms.messenger.R.id.contact_mnemonic_textview);
      nameView = (TextView) itemView.findViewById(th.com.sentsms.messenger.R.id.contact_name_textview);
      numberView = (TextView) itemView.findViewById(th.com.sentsms.messenger.R.id.contact_number_textview);
    }
  }

  // Theme color related
  int defaultTextColor = Color.WHITE;
  int defaultNumberColor = Color.WHITE;
  /**
   * These are starting values only: initTheme always replaces disabledTextColor, and it replaces
   * both default colors when the theme has an accent color.
   */
  int disabledTextColor = Color.WHITE;
  /**
   * Theme accent color, or null when the theme gives none; when set, it tints names, numbers,
   * mnemonics and ad text.
   */
  private Integer tintColor;
  /**
   * Read lazily from child 3 of the first bound row's background state list and then reused, so
   * applyRowColors writes that same color back into child 3 of every row.
   */
  private Integer selectedColor;

  // Disabled contacts cannot be selected, check states are only supposed to be saved here
  private Map<Item, Boolean> checkedStates;

  Drawable defaultDrawable;
  /**
   * True only while bind sets the check box, so the listener does not take that change for a user
   * tap.
   */
  boolean ignoreCheckChange;

  public CheckableContactAdapter(Context context, Collection<Item> items, BasicColor listMode) {
    // Calls the 5-argument constructor with showAds false, so no ad slots are inserted.
    super(items, R.layout.checkable_contact_item, R.layout.list_ad_item,
        false, context);
    // initTheme has to run before any bind, because it creates checkedStates and the colors that
    // bind reads.
    initTheme(listMode, context);
  }

  /**
   * Collects contacts whose stored state is true and that have a phone number. Rows the user never
   * toggled have no entry and are left out, even when they show checked from a list. The order
   * follows the HashMap, so it is unspecified.
   */
  public Collection<Item> getCheckedContacts() {
    Collection<Item> checkedContacts = new ArrayList<>();
    for (Item item : checkedStates.keySet()) {
      if (checkedStates.get(item) != null && checkedStates.get(item).booleanValue() && item.phoneNumber != null) {
        checkedContacts.add(item);
      }
    }
    return checkedContacts;
  }

  @Override
  public int getItemViewType(int position) {
    // Null items are ad slots
    if (items.get(position) == null) {
      return 345801289;
    }
    // Both non-null branches return the same contact type, so every non-null item binds as a
    // contact row.
    if (items.get(position) instanceof Item) {
      return 4365787;
    }
    return 4365787;
  }

  /**
   * Last index whose details were loaded or requested. It is written both on the UI thread and by
   * the executor, each time under the adapter's lock.
   */
  private int preloadedUpTo = -1;

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);
    final int viewType = getItemViewType(position);
    if (viewType == 4365787) {
      final CheckableContactHolder contactHolder = (CheckableContactHolder) holder;

      CheckBox checkBox = contactHolder.checkBox;
      ImageView pictureView = contactHolder.pictureView;
      TextView mnemonicView = contactHolder.mnemonicView;
      TextView nameView = contactHolder.nameView;
      TextView numberView = contactHolder.numberView;

      if (selectedColor == null) {
        selectedColor = getStateColor(contactHolder.itemView);
      }

      // Pre-loads contact details in the background
      if (position > preloadedUpTo - 6) {
        // Example: preloadedUpTo starts at -1, so binding row 0 (0 > -7) queues a pass that fills
        // 0 to 17 and sets it to 17. Binding row 12 (12 > 11) then queues the pass for 18 to 35.
        // Several passes can be queued before the first runs; each one starts right after whatever
        // the previous one reached.
        Runnable backgroundRunnable = new Runnable() {
          @Override
          public void run() {
            // Each pass holds the adapter's lock, as the one below and every change to the list
            // do, so no two passes fill the same items at once.
            synchronized (CheckableContactAdapter.this) {
              int start = preloadedUpTo + 1;
              ContactLookup.fillContactDetails(start, items, 18);
              preloadedUpTo = start + 18 - 1;
            }
          }
        };
        MessengerUtils.getExecutor().execute(backgroundRunnable);
      }
      // If the row is still missing details when shown, 9 items from this position are filled
      // right here so the row binds with real data, and preloadedUpTo is set to the last of them.
      synchronized (this) {
        if (!items.get(position).detailsLoaded) {
          ContactLookup.fillContactDetails(position, items, 9);
          preloadedUpTo = position + 9 - 1;
        }
      }


      final Item item = items.get(position);
      String number = item.normalizedNumber;
      // A state the user set wins; otherwise the row starts checked if its number is already in
      // the list matching the list mode.
      boolean isChecked = checkedStates.get(item) != null ?
          checkedStates.get(item) : (listMode.equals(BasicColor.BLACK) && AppState.getBlacklistNumbers().containsKey(number)
          || listMode.equals(BasicColor.WHITE) && AppState.getWhitelistNumbers().containsKey(number));
      // A recycled holder still carries the listener of its previous item at this point; the flag
      // stops that listener from writing this row's state into the previous item's entry.
      ignoreCheckChange = true;
      checkBox.setChecked(isChecked);
      ignoreCheckChange = false;

      if (defaultTextColor == -1) {
        this.defaultTextColor = nameView.getTextColors().getDefaultColor();
        this.defaultNumberColor = numberView.getTextColors().getDefaultColor();
      }

      byte[] photo = item.photo;

      if (photo != null) {
        // The circular thumbnail is decoded once and cached on the item, so later binds reuse it.
        if (item.thumbnail == null) {
          item.thumbnail = AppUtils.toCircleBitmap(
              AppUtils.decodeBitmapForView(photo, pictureView));
        }
        pictureView.setImageBitmap(item.thumbnail);
        mnemonicView.setVisibility(View.INVISIBLE);
      } else {
        // Without a photo, the shared circle drawable is shown with a letter built from the number
        // and title.
        pictureView.setImageDrawable(defaultDrawable);
        mnemonicView.setVisibility(View.VISIBLE);
        Conversation contact = new Conversation();
        contact.phoneNumber = item.phoneNumber;
        contact.contactName = item.title;
        mnemonicView.setText(MessengerUtils.getAvatarLetter(contact));
      }

      nameView.setText(item.title);
      numberView.setText(item.phoneNumber);

      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
          // Changes on rows whose details are not loaded yet are not recorded.
          if (!item.detailsLoaded) {
            return;
          }

          // Ignore changes made while binding
          if (ignoreCheckChange) {
            return;
          }
          checkedStates.put(item, isChecked);
        }
      });

      // Clicking anywhere on the row toggles the check box
      contactHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Toggles existing check-box state
          checkBox.setChecked(!checkBox.isChecked());
        }
      });

      if (tintColor != null) {
        mnemonicView.setTextColor(tintColor);
      }
      // applyRowColors reads selectedColor, which is set earlier in this bind.
      applyContactStyle(contactHolder);
      applyRowColors(contactHolder.itemView);

      // Contacts already in a list are shown disabled
      boolean disabled = false;
      // Either list disables the row whatever the list mode, so listed numbers can't be toggled.
      if (AppState.getBlacklistNumbers().containsKey(number) ||
          AppState.getWhitelistNumbers().containsKey(number)) {
        // A number in either list keeps its row disabled and greyed whatever the list mode, so it
        // still shows its list-derived check state but cannot be toggled.
        nameView.setTextColor(disabledTextColor);
        numberView.setTextColor(disabledTextColor);
        checkBox.setEnabled(false);
        contactHolder.itemView.setEnabled(false);
        disabled = true;
      }

      // Otherwise the contact views are enabled with their default colors
      if (!disabled) {
        // Each bind sets the enabled state and colors both ways, since a recycled row may come in
        // disabled.
        nameView.setTextColor(defaultTextColor);
        numberView.setTextColor(defaultNumberColor);
        checkBox.setEnabled(true);
        contactHolder.itemView.setEnabled(true);
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    if (viewType == 345801289) {
      // Ad rows get the accent color on title and body. The sponsored text keeps the accent's hue
      // with its saturation scaled by 0.618, so 0.8 becomes about 0.49.
      AdViewHolder viewHolder = (AdViewHolder) super.onCreateViewHolder(parent, viewType);
      if (tintColor != null) {
        TextView titleTextView = viewHolder.titleView;
        TextView bodyTextView = viewHolder.descriptionView;
        TextView socialTextView = viewHolder.sponsoredView;
        titleTextView.setTextColor(tintColor);
        bodyTextView.setTextColor(tintColor);
        float[] hsv = AppUtils.colorToHsv(tintColor);
        hsv[1] = hsv[1] * 0.618f;
        socialTextView.setTextColor(Color.HSVToColor(hsv));
      }
      return viewHolder;
    }
    if (viewType == 4365787) {
      View view = inflater.inflate(R.layout.checkable_contact_item, parent, false);
      return new CheckableContactHolder(view);
    }

    // Any other view type gets an ad holder built from the stored ad layout.
    View view = inflater.inflate(layoutResId, parent, false);
    AdViewHolder viewHolder = new AdViewHolder(view);
    MessengerUtils.clearViewHolder(viewHolder);
    return viewHolder;
  }

  private void applyRowColors(View view) {
    // Each child is mutated before it is recolored, so the change stays on this row's drawable
    // rather than the state shared with other views loaded from the same resource.
    StateListDrawable bg = (StateListDrawable) view.getBackground();

    GradientDrawable child0 = (GradientDrawable) MessengerUtils.getStateChild(bg, 0);
    child0.mutate();

    GradientDrawable child1 = (GradientDrawable) MessengerUtils.getStateChild(bg, 1);
    child1.mutate();

    GradientDrawable child3 = (GradientDrawable) MessengerUtils.getStateChild(bg, 3);
    child3.mutate();

    // Children 0 and 1 take the accent color; child 3 takes selectedColor.
    child0.setColor(accentColor);
    child1.setColor(accentColor);
    child3.setColor(selectedColor.intValue());
  }

  private void initTheme(BasicColor listMode, Context context) {
    this.listMode = listMode;

    /**
     * Tint contact name text with accent color
     */
    this.tintColor = MessengerUtils.getThemeAccentColor();
    if (this.tintColor != null) {
      this.defaultTextColor = this.tintColor;
      this.defaultNumberColor = this.tintColor;

      float[] hsv = AppUtils.colorToHsv(this.tintColor);
      // Disabled text keeps the accent's hue and brightness with its saturation scaled by 0.36, so
      // 0.9 becomes about 0.32 and the text reads paler.
      hsv[1] = hsv[1] * 0.36f;
      this.disabledTextColor = Color.HSVToColor(hsv);
    } else {
      this.disabledTextColor = context.getResources()
          .getColor(th.com.sentsms.messenger.R.color.list_item_disabled_text_color);
    }


    defaultDrawable = context.getResources().getDrawable(th.com.sentsms.messenger.R.drawable.inbox_contact_circle_background);
    checkedStates = new HashMap<>();
    accentColor = MessengerUtils.getColorForCurrentTheme(AppState.getThemeColor());
  }

  private int accentColor;

  private void applyContactStyle(CheckableContactHolder holder) {
    ColorPreset colorPreset = AppState.getThemeColor();

    Drawable pictureDrawable = holder.pictureView.getDrawable();
    int defaultColor = MessengerUtils.getAvatarColor(colorPreset);
    // Placeholder avatars, meaning anything that is not a bitmap, get the preset's avatar color as
    // a filter; photos are left as they are.
    if (!(pictureDrawable instanceof BitmapDrawable)) {
      pictureDrawable.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
    }
    BaseActivity.applyCheckBoxTheme(holder.checkBox, colorPreset);
  }
}
