/*
 * Lists conversations to open, or a "new message to" row for a number that has no conversation
 * yet. Tapping a row opens ConversationActivity and passes along any text and file paths being
 * shared. Rows are read from a private copy of the items. That copy is filled ahead of the scroll
 * by 18-item passes on the shared executor, and by a 9-item pass on the calling thread when a row
 * is bound before it was loaded. Both kinds of pass take the adapter's lock and only raise
 * loadedUpTo.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.MessageDao;
import app.callback.IoRunnable;
import app.contact.Conversation;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import co.caldeto.messenger.activity.ConversationActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import th.com.sentsms.messenger.R;

/**
 * Lists contacts to pick the conversation to open.
 */
public class ConversationContactAdapter extends BaseListAdapter<Conversation> {

  static class ContactHolder extends RecyclerView.ViewHolder {
    View itemView;
    ImageView pictureView;
    TextView mnemonicView;
    TextView nameView;
    TextView numberView;

    public ContactHolder(View itemView) {
      super(itemView);
      this.itemView = itemView;
      pictureView = (ImageView) itemView.findViewById(R.id.contact_picture_imageview);
      mnemonicView = (TextView) itemView.findViewById(R.id.contact_mnemonic_textview);
      nameView = (TextView) itemView.findViewById(R.id.contact_name_textview);
      numberView = (TextView) itemView.findViewById(R.id.contact_number_textview);
    }
  }

  /**
   * Copy that the rows are read from, while the row count still comes from the base list. Both
   * start from the same collection with no ad slots, since showAds is false. The base add and
   * remove methods change only the base list.
   */
  private List<Conversation> contacts;

  Drawable placeholderDrawable;

  private Activity activity;
  /**
   * Optional extras forwarded to the opened conversation; when they are null, nothing is added.
   */
  private String shareText;
  private ArrayList<String> pathList;

  public ConversationContactAdapter(Activity activity,
                                    final Collection<Conversation> items,
                                    final List<Conversation> contacts,
                                    String shareText, ArrayList<String> pathList) {
    // 3-argument constructor: showAds is false and the ad layout is -1.
    super(items, R.layout.contact_of_conversation_item, activity);

    this.activity = activity;

    this.contacts = new ArrayList<>(items);
    // One placeholder is tinted here with the theme's avatar color and shared by every row without
    // a photo.
    placeholderDrawable = activity.getResources().getDrawable(R.drawable.inbox_contact_circle_background);
    placeholderDrawable.setColorFilter(MessengerUtils.getAvatarColor(
        AppState.getThemeColor()), PorterDuff.Mode.SRC_ATOP);
    this.shareText = shareText;
    this.pathList = pathList;
  }

  @Override
  public int getItemViewType(int position) {
    // Null items are ad slots
    if (contacts.get(position) == null) {
      return 345801289;
    }
    return 3466778;
  }

  /**
   * Highest index a preload pass has covered or been set to cover; -1 before any pass.
   */
  private int loadedUpTo = -1;

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);
    final int viewType = getItemViewType(position);
    if (viewType == 3466778) {
      ContactHolder contactHolder = (ContactHolder) holder;

      ImageView pictureView = contactHolder.pictureView;
      TextView mnemonicView = contactHolder.mnemonicView;
      TextView nameView = contactHolder.nameView;
      TextView numberView = contactHolder.numberView;

      if (position > loadedUpTo - 6) {
        // start is read on the UI thread when the pass is queued. Example: with loadedUpTo at 17,
        // binding row 12 (12 > 11) queues a pass for 18 to 35, which raises loadedUpTo to 35. Two
        // binds made before that pass runs capture the same start.
        final int start = loadedUpTo + 1;
        Runnable backgroundRunnable = new Runnable() {
          @Override
          public void run() {
            // Each pass holds the adapter's lock, as the one below does, so no pass swaps an
            // entry another pass has just loaded, and none sets loadedUpTo back.
            synchronized (ConversationContactAdapter.this) {
              MessengerUtils.preloadConversations(start, contacts, 18);
              loadedUpTo = Math.max(loadedUpTo, start + 18 - 1);
            }
          }
        };
        MessengerUtils.getExecutor().execute(backgroundRunnable);
      }
      synchronized (this) {
        // A row not yet marked active is loaded here, 9 items from its position, before it is
        // drawn.
        if (!contacts.get(position).active) {
          MessengerUtils.preloadConversations(position, contacts, 9);
          loadedUpTo = Math.max(loadedUpTo, position + 9 - 1);
        }
      }

      final Conversation contact = contacts.get(position);
      // Without a conversation id, the row shows a "#" mnemonic, the new-message label and the
      // bare number.
      if (contact.conversationId == null) {
        pictureView.setImageDrawable(placeholderDrawable);
        mnemonicView.setText("#");
        mnemonicView.setVisibility(View.VISIBLE);
        nameView.setText(R.string.new_message_to);
        numberView.setText(contact.phoneNumber);
      } else {
        byte[] photo = contact.contactPhoto;
        if (photo != null) {
          // The circular avatar is decoded once and cached on the contact for later binds.
          if (contact.avatar == null) {
            contact.avatar = AppUtils.toCircleBitmap(
                AppUtils.decodeBitmapForView(photo, pictureView));
          }
          pictureView.setImageBitmap(contact.avatar);
          mnemonicView.setVisibility(View.INVISIBLE);
        } else {
          pictureView.setImageDrawable(placeholderDrawable);
          mnemonicView.setText(MessengerUtils.getAvatarLetter(contact));
          mnemonicView.setVisibility(View.VISIBLE);
        }
        nameView.setText(contact.contactName);
        numberView.setText(contact.phoneNumber);
      }

      contactHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

          AppUtils.runSafely(new IoRunnable() {
            @Override
            public void run() {

              // Start conversation activity
              Intent intent = new Intent(activity, ConversationActivity.class);

              // A contact without a conversation is saved through the message store before its id
              // is read into the intent.
              if (contact.conversationId == null) {
                MessageDao.getInstance().saveAsync(contact);
              }

              intent.putExtra("coni", contact.conversationId.longValue());

              intent.putExtra("ssk", true);
              if (shareText != null) {
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              if (pathList != null) {
                intent.putExtra("fpl", pathList);
              }

              // The conversation is opened for a result, using request code 7000000.
              activity.startActivityForResult(intent, 7000000);
            }
          });
        }
      });
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    if (viewType == 345801289) {
      return super.onCreateViewHolder(parent, viewType);
    }
    if (viewType == 3466778) {
      View view = inflater.inflate(R.layout.contact_of_conversation_item, parent, false);
      return new ContactHolder(view);
    }
    // Any other view type gets an ad holder built from the stored ad layout.
    View view = inflater.inflate(layoutResId, parent, false);
    AdViewHolder viewHolder = new AdViewHolder(view);
    MessengerUtils.clearViewHolder(viewHolder);
    return viewHolder;
  }

}
