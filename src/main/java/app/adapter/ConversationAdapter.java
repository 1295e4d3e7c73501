/*
 * Binds one conversation's messages to RecyclerView rows. Null entries in items are ad rows; each
 * message is a sent or received bubble with a date header, search highlights, attachments, a
 * delivery icon and colors derived from the theme and a color preset. A tap opens a per-bubble
 * action list through BubbleClickListener, whose choices come back to resendMessage, copyText,
 * forwardMessage, moveToTrash, deleteMessage or restoreMessage. A long press starts selection
 * mode, which is tracked in selectedViews; the public bulk methods act on that map and then call
 * clearSelection. Binding also indexes messages in batches moving backward from loadedStart,
 * partly on an executor thread, under the adapter's lock.
 */
package app.adapter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import co.caldeto.messenger.activity.ContactsOfConversationsActivity;
import co.caldeto.messenger.activity.ConversationActivity;
import co.caldeto.messenger.customview.GifImageView;

import app.callback.IoRunnable;
import app.callback.ValueCallback;
import app.cache.MessageDao2;
import app.contact.Attachment;
import app.contact.Folder;
import app.contact.Message2;
import app.dialog.FolderDialog;
import app.dialog.MessageInfoDialog;
import app.exception.AppException;
import app.model.ColorPreset;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageAction;
import app.model.MessageType;
import app.model.ServerEnvironment;
import app.model.ThemeMode;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import th.com.sentsms.messenger.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationAdapter extends BaseListAdapter<Message2> {

    /**
     * View type for null entries in items, which are drawn as ad rows.
     */
    private static final int VIEW_TYPE_AD = 345801289;
    /**
     * Messages whose type is the SENT folder value get this type; every other message gets
     * VIEW_TYPE_RECEIVED.
     */
    private static final int VIEW_TYPE_SENT = 548943;
    private static final int VIEW_TYPE_RECEIVED = 35475689;
    // Number of messages indexed around a position in one pass
    private static final int INDEX_BATCH_SIZE = 9;
	
    /**
     * Static, and reassigned by every constructor call from the locale's country and the 24-hour
     * setting.
     */
    private static DateFormat dateFormat;
	private static DateFormat timeFormat;
    /**
     * Color of state child 1 of a bubble background. It is read once from the first bound message
     * row and put back by applyItemBackground.
     */
    private Integer selectedColor;
    /**
     * Maps each selected message to the view last bound for it. onBindViewHolder updates the entry
     * on a rebind, so background resets reach the view that now shows the message.
     */
    private Map<Message2, View> selectedViews = new HashMap<Message2, View>();
    /**
     * Lowest position indexed so far. It starts at the list size, so the first bind always
     * schedules a background pass: with 30 messages that pass starts at index 29 and leaves
     * loadedStart at 21.
     */
    private int loadedStart = -1;
    private Drawable failedIcon;
    private Drawable pendingIcon;
    /**
     * Limits both the bubble menu and the selection actions to restore and delete.
     */
    boolean inTrash;
    ConversationActivity conversationActivity;
    private Date todayStart;
    private Date yesterdayStart;
    /**
     * Set from the first long press until clearSelection. While it is set, a tap toggles selection
     * instead of opening the menu.
     */
    boolean selectionMode;
    Drawable contactCircle;
    
    /**
     * Null when no search term was given, which turns highlighting off.
     */
    Pattern searchPattern;
    private Bitmap contactPicture;
    private String contactInitial;
    ColorPreset colorSource;
    private Integer textColor;
	private float textSize;
	/**
	 * Labels of the per-bubble action list. ActionSelector compares the chosen label against the
	 * same string resources.
	 */
	List<String> menuItems;
    ThemeMode uiTheme;
	private int bubbleColor;
    /**
     * Background color of search matches; it is set only for the light and dark themes.
     */
    int highlightColor;
	
	public ConversationAdapter(Collection<Message2> collection, boolean trash, byte[] contactPicBytes, String phoneNumber,
			ColorPreset source, String searchTerm, boolean showAds, ConversationActivity conversationActivity) {
		// The received layout is the default item layout, and a separate ad layout is used below
		// Lollipop.
		super(collection, R.layout.conversation_received_message_item,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.conversation_ad_item
					: R.layout.conversation_ad_item_kitkat,
            showAds, true, ServerEnvironment.DEFAULT, 0, conversationActivity);
		inTrash = trash;
		textColor = MessengerUtils.getThemeAccentColor();
		textSize = AppState.getConfigStore().fontSize;
		colorSource = source;
		loadedStart = collection.size();
		if (searchTerm != null && !searchTerm.trim().isEmpty()) {
			// The term is matched literally, as the search query does. It is lowercased to match
			// the lowercased message text used when highlighting.
			searchPattern = Pattern.compile(Pattern.quote(searchTerm.toLowerCase()));
		}
		this.conversationActivity = conversationActivity;
		// Prepare dates
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		todayStart = calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		yesterdayStart = calendar.getTime();
        String countryCode = Locale.getDefault().getCountry();
		// These four country codes put the month name before the day; all others put the day
		// first.
		if ("US".equals(countryCode)
				|| "PH".equals(countryCode)
				|| "FM".equals(countryCode)
				|| "MH".equals(countryCode)) {
            dateFormat = new SimpleDateFormat("EEEE, MMMM d yyyy");
        } else {
            dateFormat = new SimpleDateFormat("EEEE, d MMMM yyyy");
        }
		if (AppUtils.is24HourFormat()) {
			timeFormat = new SimpleDateFormat("HH:mm");
		} else {
			timeFormat = new SimpleDateFormat("hh:mm a");
		}
		// Trash conversations offer only restore and delete, other conversations copy, forward and
		// move to trash. BubbleClickListener may put resend ahead of these per bubble.
		menuItems = new ArrayList<>();
		if (trash) {
			menuItems.add(context.getString(R.string.restore));
			menuItems.add(context.getString(R.string.delete));
		} else {
			menuItems.add(context.getString(R.string.copy));
			menuItems.add(context.getString(R.string.forward));
			menuItems.add(context.getString(R.string.move_to_trash));
		}
        // Prepare failed icon
        new Handler();
        failedIcon = context.getResources().getDrawable(R.drawable.failed);
        pendingIcon = context.getResources().getDrawable(R.drawable.pending);
		// The spinner is tinted with the accent text color when one is set, otherwise with the
		// theme's date/time text color.
		int pendingIconColor = -1;
		if (textColor != null) {
			pendingIconColor = textColor;
		} else {
			if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
				pendingIconColor = context.getResources().getColor(R.color.conversation_date_time_text_color_light);
			} else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
				pendingIconColor = context.getResources().getColor(R.color.conversation_date_time_text_color_dark);
			}
		}
		failedIcon.setColorFilter(ContextCompat.getColor(context, R.color.failed_icon_color), PorterDuff.Mode.SRC_ATOP);
		pendingIcon.setColorFilter(pendingIconColor, PorterDuff.Mode.SRC_ATOP);
		contactCircle = ContextCompat.getDrawable(context, R.drawable.conversation_contact_circle_background);
		// The photo is decoded at the contact circle size and then cut to a circle for the avatar
		// slot.
		if (contactPicBytes != null) {
			float size = context.getResources().getDimensionPixelSize(R.dimen.conversation_message_contact_size);
			contactPicture = AppUtils.decodeSampledBitmap(contactPicBytes, size, size);
			contactPicture = AppUtils.toCircleBitmap(contactPicture);
		}
		// The first character of the number is the fallback avatar text; without a number, binding
		// shows '#'.
		if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
			contactInitial = phoneNumber.substring(0, 1);
		}
        uiTheme = AppState.getThemeMode();
        // Fill for unselected bubbles, also used for the selected-state child in
        // highlightSelected.
        bubbleColor = MessengerUtils.getColorForCurrentTheme(colorSource);
        if (ThemeMode.LIGHT.equals(uiTheme)) {
            highlightColor = ContextCompat.getColor(context, R.color.search_highlight_color_light);
        } else if (ThemeMode.DARK.equals(uiTheme)) {
            highlightColor = ContextCompat.getColor(context, R.color.search_highlight_color_dark);
        }
	}
	
	private void enableSelection() {
		conversationActivity.showSelectionBar();
		selectionMode = true;
	}

	/**
	 * Rebuilds the selection toolbar actions from the current selection. Info and forward need
	 * exactly one selected message, and resend needs that message to be a failed sent one. Copy,
	 * move to folder and delete are always offered outside trash.
	 */
	private void updateMenu() {
		Collection<MessageAction> actions = new ArrayList<MessageAction>();
		if (inTrash) {
			actions.add(MessageAction.DELETE);
			actions.add(MessageAction.RESTORE);
			conversationActivity.configureMenuActions(actions);
			return;
		}
		if (selectedViews.size() == 1) {
			actions.add(MessageAction.INFO);
			actions.add(MessageAction.FORWARD);
			Message2 m = selectedViews.keySet().iterator().next();
			if (DeliveryState.FAILED.getLabel().equals(m.status) && FolderType.SENT.value().equals(m.type)) {
				actions.add(MessageAction.RESEND);
			}
		}
		actions.add(MessageAction.COPY);
		actions.add(MessageAction.MOVE_TO_FOLDER);
        actions.add(MessageAction.DELETE);
		conversationActivity.configureMenuActions(actions);
	}

	/**
	 * Every highlighted view is reset before the map is emptied, because the map is the only
	 * record of which views carry a highlight.
	 */
	public void clearSelection() {
		for (Message2 message : selectedViews.keySet()) {
			View selectedView = selectedViews.get(message);
			applyItemBackground(message, selectedView);
		}
		selectedViews.clear();
		conversationActivity.hideSelectionBar();
		selectionMode = false;
	}

	/**
	 * After confirmation, worded in the singular or plural, each selected message is deleted from
	 * the database and its row removed.
	 */
	public void confirmDeletePermanently() {
		AppUtils.showDialog(selectedViews.size() == 1 ? R.string.delete_message_permanently_confirmation
				: R.string.delete_messages_permanently_confirmation, new IoRunnable() {
			
			@Override
			public void run() {
				// Captured before clearSelection empties the map, so the toast picks singular or
				// plural correctly.
				int count = selectedViews.size();
				for (Message2 message : selectedViews.keySet()) {
					MessageDao2.getInstance().delete(message);
				}
                removeItems(selectedViews.keySet());
				clearSelection();
				AppUtils.showSuccessToast(count == 1 ? R.string.message_deleted : R.string.messages_deleted);
			}
		}, context);
	}
	
	/**
	 * Null entries are ad rows. SENT messages use the sent layout and every other message uses the
	 * received one.
	 */
	@Override
	public int getItemViewType(int position) {
		if (items.get(position) == null) {
			return VIEW_TYPE_AD;
		}
        if (items.get(position).type.equals(FolderType.SENT.value())) {
            return VIEW_TYPE_SENT;
        } else if (items.get(position).type.equals(FolderType.INBOX.value())) {

		}
		return VIEW_TYPE_RECEIVED;
	}

	/**
	 * Acts on the first key of the selection map; updateMenu lists FORWARD only when exactly one
	 * message is selected.
	 */
	public void forwardFirst() {
		Message2 m = selectedViews.keySet().iterator().next();
		forwardMessage(m);
		clearSelection();
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	/**
	 * The current folder comes from the first selected message and is marked in the folder picker.
	 */
	public void moveSelectedToFolder() {
		final Long currentFolderId = selectedViews.keySet().iterator().next().getFolderId();
		ValueCallback<Folder> callback = new ValueCallback<Folder>() {
			@Override
			public void onValue(Folder value) {
				// Picking the folder the messages already sit in, including no folder on both
				// sides, throws AppException instead of moving them.
				if ((value == null && currentFolderId == null)
						|| (value != null && value.folderId.equals(currentFolderId))) {
					throw new AppException(R.string.select_folder_first);
				}
				// A null choice moves the messages out of any folder.
				Long folderId = (value != null) ? value.folderId : null;
				MessageDao2.getInstance().moveToFolder(selectedViews.keySet(), folderId);
				removeItems(selectedViews.keySet());
				AppUtils.showSuccessToast(R.string.messages_moved_to_folder);
				clearSelection();
			}
		};
		new FolderDialog(currentFolderId, callback, context).show();
	}
	
	/**
	 * Same steps as confirmDeletePermanently (confirm, act per message, remove rows, clear
	 * selection, toast), with trash as the action.
	 */
	public void moveSelectedToTrash() {
        AppUtils.showDialog(selectedViews.size() == 1 ? R.string.delete_message_confirmation
                : R.string.delete_messages_confirmation, new IoRunnable() {
            @Override
            public void run() {
                int count = selectedViews.size();
                for (Message2 m : selectedViews.keySet()) {
                    // Move to trash in database
                    MessageDao2.getInstance().moveToTrash(m);
                }
                removeItems(selectedViews.keySet());
                clearSelection();
                AppUtils.showSuccessToast(count == 1 ? R.string.message_moved_to_trash : R.string.messages_moved_to_trash);
            }
        }, context);
	}
	
	/**
	 * Acts on the first key of the selection map; updateMenu lists RESEND only when one failed
	 * sent message is selected.
	 */
	public void resendFirst() {
		Message2 m = selectedViews.keySet().iterator().next();
		resendMessage(m);
		clearSelection();
	}
	
	/**
	 * Restores without a confirmation; updateMenu lists RESTORE only in the trash view.
	 */
	public void restoreSelected() {
		int count = selectedViews.size();
		for (Message2 m : selectedViews.keySet()) {
			MessageDao2.getInstance().restoreFromTrash(m);
		}
        removeItems(selectedViews.keySet());
		clearSelection();
		AppUtils.showSuccessToast(count == 1 ? R.string.message_restored : R.string.messages_restored);
	}
	
	/**
	 * The selection is cleared when the info dialog closes rather than when it opens, so the
	 * message stays highlighted while its details are shown.
	 */
	public void showDetails() {
		Message2 m = selectedViews.keySet().iterator().next();
		Dialog d = new MessageInfoDialog(m, context);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				clearSelection();
			}
		});
		d.show();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The base class binds first, and ad rows need nothing more.
		super.onBindViewHolder(holder, position);
		if (getItemViewType(position) != VIEW_TYPE_SENT
				&& getItemViewType(position) != VIEW_TYPE_RECEIVED) {
			return;
		}
		// Read lazily from the first message row, because the state colors come from the inflated
		// bubble background.
		if (selectedColor == null) {
			selectedColor = BaseListAdapter.getStateColorAt(((MessageViewHolder) holder).container, 1);
		}
		// Near the lowest indexed position, the next batch below loadedStart is indexed off the UI
		// thread. It starts after the row being shown is indexed, so it never swaps that row's item.
		// Every pass, and every change to the list, holds the adapter's lock, so a batch still
		// running from an earlier bind cannot swap an item indexed here meanwhile.
		final boolean nearLoadedStart = position < loadedStart + 3;
		// The row being shown is indexed at once when its enabled flag is false. At position 20,
		// loadedStart becomes 20 - 9 + 1 = 12.
		synchronized (this) {
			if (!items.get(position).enabled) {
				MessengerUtils.preloadMessagesBackward(position, items, INDEX_BATCH_SIZE);
				loadedStart = position - INDEX_BATCH_SIZE + 1;
			}
		}
		if (nearLoadedStart) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					synchronized (ConversationAdapter.this) {
						// Continues just below the lowest indexed position: loadedStart 12 gives a
						// pass from 11 and a new loadedStart of 3.
						int previousIndex = loadedStart - 1;
						MessengerUtils.preloadMessagesBackward(previousIndex, items, INDEX_BATCH_SIZE);
						loadedStart = previousIndex - INDEX_BATCH_SIZE + 1;
					}
				}
			};
			MessengerUtils.getExecutor().execute(r);
		}
		Message2 message = items.get(position);
		final MessageViewHolder holderEx = (MessageViewHolder) holder;
		ImageView image = holderEx.avatar;
		TextView avatarText = holderEx.initialText;
		TextView messageText = holderEx.messageText;
		RelativeLayout dateContainer = holderEx.dateArea;
		TextView dateTextView = holderEx.dateText;
		final ViewGroup container = holderEx.container;
        LinearLayout dataContainer = holderEx.dataLayout;
		ImageView failedImageView = holderEx.statusIcon;
		TextView timeTextView = holderEx.timeText;
		// Hide contact mnemonic and display contact image (if any)
		if (getItemViewType(position) == VIEW_TYPE_RECEIVED) {
			if (contactPicture != null) {
				image.setImageBitmap(contactPicture);
				avatarText.setVisibility(View.INVISIBLE);
			} else {
				image.setImageDrawable(contactCircle);
				avatarText.setVisibility(View.VISIBLE);
				if (contactInitial != null) {
					avatarText.setText(contactInitial);
				} else {
					avatarText.setText("#");
				}
			}
		}
		// Stops a pending spinner left over from a message this recycled view showed before.
		failedImageView.clearAnimation();
		// Prepare previous message if it exists
		synchronized (this) {
			// The previous message is indexed too, since the date header check below reads its
			// date.
			if (position > 0 && items.get(position - 1) != null) {
				Message2 prevMessage = items.get(position - 1);
				if (!prevMessage.enabled) {
					MessengerUtils.preloadMessagesBackward(position - 1, items, INDEX_BATCH_SIZE);
					loadedStart = position - 1 - INDEX_BATCH_SIZE + 1;
				}
			}
		}
		// Prepare date label if needed
		if (position != 0 && items.get(position - 1) != null
				&& AppUtils.isSameDay(message.date, items.get(position - 1).date)) {
			dateContainer.setVisibility(View.GONE);
		} else {
			dateTextView.setText(dateFormat.format(message.date));
			dateContainer.setVisibility(View.VISIBLE);
		}
		// Highlight search term if any
        if (searchPattern != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(message.text);
            // Matching runs on the lowercased text while spans go on the original text, so
            // highlighted words keep their own casing.
            Matcher matcher = searchPattern.matcher(message.text.toLowerCase());
            while (matcher.find()) {
                // Each match needs its own span object; setting one span object again only moves
                // its range.
                BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(highlightColor);
                builder.setSpan(bgColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            messageText.setText(builder);
        } else {
            messageText.setText(message.text);
        }
		// An incoming MMS that is pending or failed to download shows an italic status line instead
		// of its text. Any other status keeps the text.
		if (MessageType.MMS.value().equals(message.serviceType)
				&& FolderType.INBOX.value().equals(message.type)
				&& !DeliveryState.SUCCESS.getLabel().equals(message.status)) {
			String notDownloadedText = null;
			if (DeliveryState.PENDING.getLabel().equals(message.status)) {
				notDownloadedText = context.getString(R.string.waiting_to_be_downloaded);
			} else if (DeliveryState.FAILED.getLabel().equals(message.status)) {
				notDownloadedText = context.getString(R.string.could_not_be_downloaded);
			}
			if (notDownloadedText != null) {
				SpannableStringBuilder str = new SpannableStringBuilder(notDownloadedText);
				str.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, notDownloadedText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				messageText.setText(str);
			}
		}
		// Removes the attachment views left from the message this recycled row showed before.
		if (dataContainer.getChildCount() > 0) {
			dataContainer.removeAllViews();
		}
		int childIndex = 0;
		// childIndex counts the attachment views actually added, and each one after the first gets
		// a top margin.
		for (final Attachment nextAttachment : message.attachments) {
			// The MIME type comes only from the extension after the last dot. A name without a
			// dot, or an unknown extension, gets the generic file tile.
			int index = nextAttachment.fileName.lastIndexOf(".");
			String mime = null;
			if (index != -1) {
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				mime = mimeTypeMap.getMimeTypeFromExtension(nextAttachment.fileName.substring(index + 1));
			}
			if (mime != null && mime.startsWith("image/")) {
                ImageView imageView;
                // Still images are decoded for the screen width less 50dp; GIFs are handed to
                // GifImageView as raw bytes.
                if (!mime.contains("gif")) {
                    imageView = new ImageView(context);
                    int screenWidth = AppUtils.getScreenMetrics().widthPixels;
                    int imageWidth = (int) (screenWidth - AppUtils.dpToPx(50, context));
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(nextAttachment.fileBytes, imageWidth, 2);
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView = new GifImageView(nextAttachment.fileBytes, context);
                }
                imageView.setAdjustViewBounds(true);
                dataContainer.addView(imageView);
                // Layout params exist only after addView, so the margin is set afterwards.
                if (childIndex > 0) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.conversation_item_top_bottom_margin);
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAttachment(nextAttachment);
                    }
                });
                childIndex++;
			} else if (mime != null && mime.startsWith("video/")) {
				ImageView imageView = new ImageView(context);
				// The thumbnail call needs a file path, so the bytes go to a temp file that is
				// deleted once the thumbnail is made.
				try {
					Random random = new Random();
					long prefix = random.nextLong();
					File video = File.createTempFile("" + prefix, new File(nextAttachment.fileName).getName());
					AppUtils.writeBytesToFile(nextAttachment.fileBytes, video);
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
					imageView.setImageBitmap(bitmap);
					// Delete cached video
					video.delete();
					imageView.setAdjustViewBounds(true);
					dataContainer.addView(imageView);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
					if (childIndex > 0) {
						lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.conversation_item_top_bottom_margin);
					}
					int screenWidth = AppUtils.getScreenMetrics().widthPixels;
					int imageWidth = (int) (screenWidth - AppUtils.dpToPx(50, context));
					lp.width = imageWidth;
					imageView.setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
							openAttachment(nextAttachment);
				        }
				    });
					childIndex++;
				} catch (Exception e) {
					log.error("", e);
				}
			} else {
				// Any other type shows a 160dp square tile with the file name, and its border
				// follows the color preset.
				View fileContainer = inflater.inflate(R.layout.attachment_file_item, null);
				TextView fileNameText = (TextView) fileContainer.findViewById(R.id.attachment_file_name);
				fileNameText.setText(nextAttachment.fileName);
				dataContainer.addView(fileContainer);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fileContainer.getLayoutParams();
				if (childIndex > 0) {
					lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.conversation_item_top_bottom_margin);
				}
				lp.width = lp.height = (int) AppUtils.dpToPx(160, context);
				fileContainer.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
						openAttachment(nextAttachment);
			        }
			    });
				childIndex++;
                Drawable d = fileContainer.getBackground();
                MessengerUtils.applyBorderColor(d, colorSource);
			}
		}
		// Recent messages from today get relative text; older ones get the clock time.
		setTimeLabel(message.date, todayStart, yesterdayStart, timeTextView, timeFormat);
		// Pending spins the icon a full turn around its center every 900 ms until clearAnimation
		// on a later bind. Failed shows the still failed icon, and any other status hides it.
		if (DeliveryState.PENDING.getLabel().equals(message.status)) {
			failedImageView.setImageDrawable(pendingIcon);
			RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(900);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			failedImageView.startAnimation(animation);
			failedImageView.setVisibility(View.VISIBLE);
		} else if (DeliveryState.FAILED.getLabel().equals(message.status)) {
			failedImageView.setImageDrawable(failedIcon);
			failedImageView.setVisibility(View.VISIBLE);
		} else {
			failedImageView.setVisibility(View.GONE);
		}
        // Listeners are set on every bind so they capture this row's message, not one the recycled
        // view showed earlier.
        container.setOnClickListener(new BubbleClickListener(this, container, message));
		container.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				toggleSelection(container, message);
				return true;
			}
		});
		tintBubbleFor(message, holderEx);
		// Time text uses the accent color with saturation scaled by 0.618, so a saturation of 0.8
		// becomes about 0.49.
		if (textColor != null) {
			if (getItemViewType(position) == VIEW_TYPE_RECEIVED) {
				avatarText.setTextColor(textColor);
			}
			messageText.setTextColor(textColor);
			float[] hsv = AppUtils.colorToHsv(textColor);
			hsv[1] *= 0.618f;
			timeTextView.setTextColor(Color.HSVToColor(hsv));
		}
        messageText.setTextSize(textSize);
		// A selected message bound into a recycled view gets its map entry pointed at the new view
		// and its highlight reapplied. All others get the normal background, which also undoes a
		// highlight the view carried before.
		if (selectedViews.containsKey(message)) {
			selectedViews.put(message, holderEx.container);
			highlightSelected(message, holderEx.container);
		} else {
			applyItemBackground(message, holderEx.container);
		}
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad rows come from the base class and are tinted like received bubbles, with the accent
        // color on their texts.
        if (viewType == VIEW_TYPE_AD) {
            AdViewHolder holder = (AdViewHolder) super.onCreateViewHolder(parent, viewType);
            tintStatusBubble(FolderType.INBOX, holder.iconView, holder.rootView.findViewById(R.id.ad_content_layout));
			if (textColor != null) {
				TextView titleView = holder.titleView;
				TextView descView = holder.descriptionView;
				TextView sponsoredView = holder.sponsoredView;
				titleView.setTextColor(textColor);
				descView.setTextColor(textColor);
				float[] hsv = AppUtils.colorToHsv(textColor);
				hsv[1] *= 0.618f;
				sponsoredView.setTextColor(Color.HSVToColor(hsv));
			}
            return holder;
        } else if (viewType == VIEW_TYPE_SENT) {
            View view = inflater.inflate(R.layout.conversation_sent_message_item, parent, false);
            return new MessageViewHolder(view);
        } else if (viewType == VIEW_TYPE_RECEIVED) {
            View view = inflater.inflate(R.layout.conversation_received_message_item, parent, false);
            return new MessageViewHolder(view);
        }
        // Any other view type falls back to the default layout in an emptied AdViewHolder.
        View view = inflater.inflate(layoutResId, parent, false);
		AdViewHolder holder = new AdViewHolder(view);
		MessengerUtils.clearViewHolder(holder);
        return holder;
    }
	
	/**
	 * After confirmation, resends the message, marks it pending, stores that status and rebinds
	 * its row so the spinner shows.
	 */
	final void resendMessage(final Message2 message) {
		AppUtils.showDialog(R.string.resend_message_confirmation, new IoRunnable() {
			@Override
			public void run() {
				MessengerUtils.resendMessage(message);
				message.status = DeliveryState.PENDING.getLabel();
				MessageDao2.getInstance().updateStatus(message);
                notifyItemChanged(items.indexOf(message));
			}
		}, context);
	}
	
	/**
	 * Joins the selected texts with newlines in the selection map's iteration order, which is a
	 * HashMap's order, not the list order.
	 */
	public void copySelected() {
		StringBuilder b = new StringBuilder();
		int i = 0;
		for (Message2 m : selectedViews.keySet()) {
			if (i > 0) {
				b.append("\n");
			}
			b.append(m.text);
			i++;
		}
		copyText(b.toString());
		clearSelection();
	}
	
	/**
	 * Resets a bubble: state child 0 gets the bubble color and child 1 gets selectedColor again.
	 * mutate() gives this view its own drawable state, so other bubbles sharing the resource keep
	 * their colors.
	 */
	private void applyItemBackground(Message2 message, View view) {
		StateListDrawable bg = (StateListDrawable) view.getBackground();
		GradientDrawable base = (GradientDrawable) MessengerUtils.getStateChild(bg, 0);
		base.mutate();
		GradientDrawable selected = (GradientDrawable) MessengerUtils.getStateChild(bg, 1);
		selected.mutate();
        base.setColor(bubbleColor);
        selected.setColor(selectedColor);
	}

	/**
	 * Single-message path from the bubble menu: first the database, then the row, then the toast.
	 */
	final void moveToTrash(Message2 message) {
		MessageDao2.getInstance().moveToTrash(message);
		removeItem(message);
		AppUtils.showSuccessToast(R.string.message_moved_to_trash);
	}
	
	/**
	 * For messages after midnight today it shows the now string under 5 minutes, whole minutes
	 * under an hour, whole hours under 7 hours, and the clock time after that. Earlier messages
	 * always show the clock time.
	 */
	public static void setTimeLabel(Date messageDate, Date todayStart, Date yesterdayStart, TextView timeTextView,
			DateFormat timeFormat) {
		Context context = AppState.getAppContext();
		Date now = new Date();
		long timeDiff = now.getTime() - messageDate.getTime();
		if (messageDate.after(todayStart)) {
			if (timeDiff < 5 * 60 * 1000) {
				timeTextView.setText(R.string.now);
			} else if (timeDiff < 60 * 60 * 1000) {
				// Truncating division: 59 minutes 59 seconds gives 59.
				int minutesAgo = (int) (timeDiff / (60 * 1000));
				String minutesText = context.getString(R.string.minutes_ago_with_placeholder, minutesAgo);
				if (minutesAgo == 1) {
					minutesText = context.getString(R.string.minute_ago_with_placeholder, minutesAgo);
				}
				timeTextView.setText(minutesText);
			} else if (timeDiff < 60 * 60 * 1000 * 7) {
				// A 90-minute difference gives hoursAgo 1, which selects the singular string.
				int hoursAgo = (int) (timeDiff / (60 * 60 * 1000));
				String hoursText = context.getString(R.string.hours_ago_with_placeholder, hoursAgo);
				if (hoursAgo == 1) {
					hoursText = context.getString(R.string.hour_ago_with_placeholder, hoursAgo);
				}
				timeTextView.setText(hoursText);
			} else {
                timeTextView.setText(timeFormat.format(messageDate));
			}
		} else {
			timeTextView.setText(timeFormat.format(messageDate));
		}
	}
	
	/**
	 * Writes the attachment into the external cache under a timestamped name, so reopening the
	 * same attachment creates a new file. It then opens the file in a viewer through a
	 * FileProvider URI with read permission granted.
	 */
	public void openAttachment(Attachment attachment) {
		try {
			File dir = context.getExternalCacheDir();
			// getName drops any directory part, so the file lands directly in the cache directory.
			String name = new File(attachment.fileName).getName();
			File file = new File(dir, "tmp_" + System.currentTimeMillis() + "_" + name);
			AppUtils.writeBytesToFile(attachment.fileBytes, file);
			file.deleteOnExit();
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			String authority = context.getPackageName() + ".fileprovider";
			Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), authority, file);
			// The MIME type is looked up from the extension of the URI string.
			String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			intent.setDataAndType(uri, mimeType);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new AppException(R.string.unsupported_file_type);
		}
	}
	
	/**
	 * Puts the text on the clipboard and confirms with a toast; both the bubble menu and
	 * copySelected use it.
	 */
	void copyText(String text) {
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(text);
		AppUtils.showSuccessToast(R.string.message_copied);
	}

	/**
	 * Same database, row, toast order as moveToTrash, here deleting the message permanently.
	 */
	void deleteMessage(Message2 m) {
		MessageDao2.getInstance().delete(m);
		removeItem(m);
		AppUtils.showSuccessToast(R.string.message_deleted);
	}

	/**
	 * Same order as moveToTrash, here taking the message out of trash, which also removes it from
	 * this trash list.
	 */
	final void restoreMessage(Message2 m) {
		MessageDao2.getInstance().restoreFromTrash(m);
		removeItem(m);
		AppUtils.showSuccessToast(R.string.message_restored);
	}

	/**
	 * Opens the contact picker with the text as EXTRA_TEXT and, when there are attachments, the
	 * paths of their cache copies in the "fpl" list extra.
	 */
	void forwardMessage(Message2 m) {
		Intent intent = new Intent(context, ContactsOfConversationsActivity.class);
		intent.putExtra(Intent.EXTRA_TEXT, m.text);
		Collection<Attachment> attachments = m.attachments;
		if (attachments != null && !attachments.isEmpty()) {
			List<String> list = new ArrayList<>();
			for (Attachment a : m.attachments) {
				// Keep only the last path segment so the copy stays inside the cache directory
				String name = new File(a.fileName).getName();
				File att = new File(context.getCacheDir(), name);
				AppUtils.writeBytesToFile(a.fileBytes, att);
				list.add(att.getAbsolutePath());
				att.deleteOnExit();
			}
			intent.putExtra("fpl", (ArrayList<String>) list);
		}
		context.startActivity(intent);
	}

	/**
	 * The first toggle enters selection mode. Removing the last selected message calls
	 * clearSelection, which leaves selection mode, and the count then reported is 0.
	 */
	void toggleSelection(View view, Message2 message) {
		if (!selectionMode) {
			enableSelection();
		}
		if (selectedViews.containsKey(message)) {
			selectedViews.remove(message);
			applyItemBackground(message, view);
			updateMenu();
			if (selectedViews.isEmpty()) {
				clearSelection();
			}
		} else {
			selectedViews.put(message, view);
			highlightSelected(message, view);
			updateMenu();
		}
		conversationActivity.setSelectedCount(selectedViews.size());
	}

	/**
	 * Only state child 1 changes here, to the bubble color; applyItemBackground puts selectedColor
	 * back.
	 */
	private void highlightSelected(Message2 message, View view) {
		GradientDrawable g = (GradientDrawable) MessengerUtils.getStateChild((StateListDrawable) view.getBackground(), 1);
		g.mutate();
		g.setColor(bubbleColor);
	}
	
	/**
	 * Converts the message's type string to a FolderType before tinting.
	 */
	private void tintBubbleFor(Message2 message, MessageViewHolder holder) {
		FolderType type = AppUtils.findByValue(FolderType.values(), message.type);
        tintStatusBubble(type, holder.avatar, holder.contentLayout);
	}

	/**
	 * Derives the tint from the preset color in HSV. Received bubbles scale saturation by 0.36
	 * (light) or 0.95 (dark) and value by 2.5 or 0.5; sent bubbles use 0.09 and 3.6, or 1.8 and
	 * 0.18. For example, saturation 0.5 and value 0.6 give a light received tint of saturation
	 * 0.18 and value 1.5, which HSVToColor pins to 1.
	 */
	private void tintStatusBubble(FolderType type, ImageView avatar, View bubble) {
        int newColor = -1;
		if (type.equals(FolderType.INBOX)) {
			if (ThemeMode.LIGHT.equals(uiTheme)) {
				int color = colorSource.getColorValue();
                float[] hsv = AppUtils.colorToHsv(color);
                hsv[1] *= 0.36f;
                hsv[2] *= 2.5f;
                color = Color.HSVToColor(hsv);
				newColor = color;
			} else if (ThemeMode.DARK.equals(uiTheme)) {
                int color = colorSource.getColorValue();
                float[] hsv = AppUtils.colorToHsv(color);
                hsv[1] *= 0.95f;
                hsv[2] *= 0.5f;
                color = Color.HSVToColor(hsv);
                newColor = color;
            }
		} else if (type.equals(FolderType.SENT)) {
			if (ThemeMode.LIGHT.equals(uiTheme)) {
				int color = colorSource.getColorValue();
                float[] hsv = AppUtils.colorToHsv(color);
                hsv[1] *= 0.09f;
                hsv[2] *= 3.6f;
                color = Color.HSVToColor(hsv);
                newColor = color;
			} else if (ThemeMode.DARK.equals(uiTheme)) {
                int color = colorSource.getColorValue();
                float[] hsv = AppUtils.colorToHsv(color);
                hsv[1] *= 1.8f;
                hsv[2] *= 0.18f;
                color = Color.HSVToColor(hsv);
                newColor = color;
            }
		}
		// Only received rows tint the avatar, and a contact photo held as a BitmapDrawable keeps
		// its own colors.
		if (type.equals(FolderType.INBOX)) {
            Drawable imageDrawable = avatar.getDrawable();
            if (!(imageDrawable instanceof BitmapDrawable)) {
                imageDrawable.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        bubble.getBackground().setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
    }

	/**
	 * Holds the looked-up child views of one row; both the sent and the received layouts are
	 * wrapped in it.
	 */
	static class MessageViewHolder extends RecyclerView.ViewHolder {
		ImageView avatar;
		TextView initialText;
		public ViewGroup contentLayout;
		public TextView messageText;
		public RelativeLayout dateArea;
		public TextView dateText;
		public TextView timeText;
		public ViewGroup container;
		public LinearLayout dataLayout;
		public ImageView statusIcon;

		public MessageViewHolder(View view) {
			super(view);
			avatar = (ImageView) view.findViewById(R.id.contact_picture_imageview);
			initialText = (TextView) view.findViewById(R.id.contact_mnemonic_textview);
			contentLayout = (ViewGroup) view.findViewById(R.id.message_content_layout);
			messageText = (TextView) view.findViewById(R.id.message_textview);
			dateArea = (RelativeLayout) view.findViewById(R.id.date_area_relativelayout);
			dateText = (TextView) view.findViewById(R.id.date_textview);
			timeText = (TextView) view.findViewById(R.id.date_time_textview);
			container = (ViewGroup) view.findViewById(R.id.message_container_linearlayout);
			dataLayout = (LinearLayout) view.findViewById(R.id.message_data_linearlayout);
			statusIcon = (ImageView) view.findViewById(R.id.status_imageview);
		}
	}
	
}
