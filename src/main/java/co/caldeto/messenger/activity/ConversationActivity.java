/*
 * Shows one SMS/MMS conversation and lets the user read, search, select and send messages in it.
 * onCreate reads the intent extras, loads the Conversation, wires every view and builds
 * messageQuery, which loadMessages reuses whenever the list must refresh. The first attachment
 * added to the attachments map switches the screen into mmsMode, and removing the last one
 * switches it back, so the send button picks sendMms or sendSms. The popup menu changes
 * per-conversation settings (color, background, pin, mute, ringtone, block, folder, shortcut,
 * search) and saves them through the DAOs. ConversationAdapter calls back into setSelectedCount,
 * showSelectionBar, hideSelectionBar and configureMenuActions to drive the selection toolbar.
 * Leaving saves a draft, fills a result intent and may show an interstitial, whose dismissal then
 * finishes the screen.
 */
package co.caldeto.messenger.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.caldeto.messenger.SentMessageReceiver;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import app.adapter.ConversationAdapter;
import app.cache.BlockedNumberDao;
import app.cache.MessageDao;
import app.cache.MessageDao2;
import app.callback.Callback;
import app.callback.IoRunnable;
import app.callback.ValueCallback;
import app.contact.Attachment;
import app.contact.BlacklistEntry;
import app.contact.Conversation;
import app.contact.Folder;
import app.contact.Message2;
import app.dialog.FolderDialog;
import app.dialog.ListDialog;
import app.dialog.RadioItemsDialog;
import app.dialog.ThemeDialog;
import app.exception.AppException;
import app.mms.push.WapPushReceiver;
import app.model.AdNetwork;
import app.model.AdType;
import app.model.AttachmentType;
import app.model.ColorPreset;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageAction;
import app.model.MessageType;
import app.model.ServerEnvironment;
import app.model.ThemeMode;
import app.contact.model.ContactInfo;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.settings.AppState;
import app.settings.Contact;
import app.util.AppUtils;
import app.util.MessengerUtils;
import app.menu.MenuItem;
import app.menu.MenuPopup;
import th.com.sentsms.messenger.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class ConversationActivity extends BaseActivity {

	/**
	 * Read from the "coni" extra (-1 when absent) and used as the key for every DAO call, the
	 * shortcut id and AppState.setLastRecordId.
	 */
	long conversationId;
	SharedPreferences prefs;
	Conversation conversation;
	ConversationAdapter messageAdapter;
	/**
	 * Either the preset matching conversation.color or the app-wide theme color when the
	 * conversation has none; every style* method and the adapter read it.
	 */
	ColorPreset colorTheme;
	/**
	 * Held in a field so the item callback can ask the same dialog whether the user confirmed or
	 * only tapped an entry to preview it.
	 */
	RadioItemsDialog<String> ringtoneDialog;

	View backButton;
	View callButton;
	View menuButton;

	View deleteConversationButton;
	View restoreConversationButton;

	View deleteButton;
	TextView selectedCountText;
	View restoreButton;
	View infoButton;
	View moveToFolderButton;
	View copyButton;
	View forwardButton;
	View resendButton;
	View dummyView;

	EditText messageInput;
	View sendButton;
	View attachButton;
	ImageView simImage;

	RelativeLayout rootLayout;

	RelativeLayout contactContainer;
	ImageView contactPicture;
	TextView contactInitials;
	TextView titleText;

	/**
	 * True exactly while the attachments map is non-empty: addAttachmentView sets it on the first
	 * item, and removeAttachmentView and clearAttachments reset it.
	 */
	boolean mmsMode;
	RelativeLayout attachmentsLayout;
	ScrollView attachmentsScroll;
	TableLayout attachmentsTable;

	RelativeLayout messageArea;
	RecyclerView messageList;
	/**
	 * attachmentColumns, attachmentItemSize, previewSize, attachmentAreaHeight, attachmentMargin
	 * and screenWidth are all derived together in computeLayoutSizes and must be recomputed after
	 * a rotation before the attachment grid is rebuilt.
	 */
	int attachmentColumns;
	int attachmentItemSize;
	int previewSize;
	int attachmentAreaHeight;
	int attachmentMargin;
	int screenWidth;

	/**
	 * Scaled preview bitmaps created by setAttachmentPreview; deleteTempFiles recycles them when
	 * the screen closes.
	 */
	Collection<Bitmap> previewBitmaps = new ArrayList<Bitmap>();
	Collection<File> tempFiles = new ArrayList<File>();
	/**
	 * Keyed by the preview view so a click or removal can find its payload; the linked map keeps
	 * insertion order, so grid rebuilds and the MMS attachment list follow the order the user
	 * added them.
	 */
	Map<View, Contact> attachments = new LinkedHashMap<View, Contact>();
	Collection<File> pendingDeletes = new ArrayList<File>();
	/**
	 * -700000L is stored when the intent carries no usable folder id; moveToFolder may also set it
	 * to null, and messageQuery.folderId maps that null back to -700000L.
	 */
	Long folderId;

	RelativeLayout searchArea;
	EditText searchInput;
	/**
	 * One query object shared by every loadMessages call; search writes its text into query, and
	 * moveToFolder updates folderId.
	 */
	ContactSearch messageQuery;
	BroadcastReceiver sentReceiver;
	TelephonyManager telephony;
	NotificationManager notificationManager;
	LayoutInflater inflater;
	ConnectivityManager connectivity;
	ConnectivityManager.NetworkCallback networkCallback;
	private boolean searchOpen;
	boolean hasPhoneNumber = false;
	Intent resultIntent;
	boolean openedFromShortcut = false;

	/**
	 * Upper bound for the input area height, recomputed on every global layout and rotation from
	 * the screen height minus the status bar, top bar, keyboard and attachment or fixed strip.
	 */
	int messageAreaMaxHeight;
	int minMessageHeight;

	/**
	 * Set from the "dltd" extra; when true the screen shows trashed messages with delete-forever
	 * and restore buttons, and hides input, call and menu.
	 */
	boolean viewingDeleted = false;
	View closeSearchButton;
	/**
	 * Measured once in the global layout listener; it stays 0 until a portrait layout shows a gap
	 * of at least 120dp.
	 */
	int keyboardHeight = 0;
	SubscriptionManager subscriptionManager;
	/**
	 * Maps SIM slot index to its icon and ICC id; filled only on API 22+ with READ_PHONE_STATE
	 * granted, otherwise left empty.
	 */
	Map<Integer, SimSlot> simSlots;

	/**
	 * Slot whose SIM sends the next message; set to the slot of the default SMS subscription, then
	 * possibly moved to a present SIM or cycled by the change-SIM button.
	 */
	Integer defaultSimSlot = 0;

	private MoPubInterstitial interstitialAd;

	/**
	 * Computed lazily on first use because it needs selectedCountText to have been laid out with a
	 * width.
	 */
	Integer maxMenuItems;
	View changeSimButton;

	public ConversationActivity() {
		new Handler();
		new Random();
	}

	/**
	 * On confirmation, permanently deletes this conversation's trashed messages and finishes with
	 * RESULT_OK so the caller can refresh its list.
	 */
	private void confirmDeletePermanently() {
		AppUtils.showDialog(R.string.delete_conversation_messages_permanently_confirmation, new IoRunnable() {
			public void run() {
				MessageDao2.getInstance().deleteTrashedMessages(conversationId);
				showMessage(R.string.conversation_deleted);
				setResult(RESULT_OK);
				finish();
			}
		}, this);
	}

	/**
	 * Returns true when an interstitial was shown; callers then do not finish themselves, because
	 * the ad's dismissal calls finishWithCleanup instead.
	 */
	private boolean saveDraftAndClose() {
		deleteTempFiles();
		if (!viewingDeleted) {
			// Old drafts are deleted first, so a conversation keeps at most one draft, and text
			// that is blank after trimming leaves none at all.
			MessageDao2.getInstance().deleteDrafts(conversation.conversationId);
			// save the draft
			String message = messageInput.getText().toString();
			if (!message.trim().isEmpty()) {
				Message2 draftMessage = new Message2();
				draftMessage.conversationId = conversation.conversationId;
				draftMessage.phoneNumber = conversation.phoneNumberWithoutFormattingCharacters;
				draftMessage.contactName = conversation.contactName;
				draftMessage.text = message;
				draftMessage.type = FolderType.DRAFT.value();
				draftMessage.status = DeliveryState.SUCCESS.getLabel();
				draftMessage.serviceType = MessageType.SMS.value();
				draftMessage.date = new Date();
				draftMessage.simSerialNumber = getActiveSimSerial();
				MessageDao2.getInstance().saveAsync(draftMessage);
			}
		}
		// Hides the soft keyboard before leaving so it does not stay up over the previous screen.
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// Puts the id of the newest loaded message under "mi"; the null check on the last item
		// keeps a missing tail entry from causing a NullPointerException.
		if (!messageAdapter.getItems().isEmpty() && messageAdapter.getItems().get(messageAdapter.getItems().size() - 1) != null) {
			resultIntent.putExtra("mi", messageAdapter.getItems().get(messageAdapter.getItems().size() - 1).messageId);
		}
		// "rtc" is added only when the conversation has its own color.
		if (conversation.color != null) {
			resultIntent.putExtra("rtc", true);
		}
		setResult(RESULT_OK, resultIntent);
		return showInterstitialAd();
	}

	private void hideActionViews() {
		contactContainer.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		callButton.setVisibility(View.GONE);
		menuButton.setVisibility(View.GONE);

		deleteConversationButton.setVisibility(View.GONE);
		restoreConversationButton.setVisibility(View.GONE);
	}

	/**
	 * Leaves search mode: exits selection, empties and hides the search field, refocuses the
	 * message input and reloads the full list into the existing adapter (reload false) before
	 * scrolling to the newest message.
	 */
	private void clearSearch() {
		if (messageAdapter.isSelectionMode()) {
			hideSelectionBar();
		}
		searchInput.setText("");
		updateSearchTextColor();
		searchArea.setVisibility(View.GONE);
		messageInput.requestFocus();
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// The 160ms delay lets focus and the keyboard settle before the cursor is moved to the end
		// of any typed text.
		messageInput.postDelayed(new Runnable() {
			public void run() {
				messageInput.setSelection(messageInput.getText().length());
			}
		}, 160);
		// Clearing query must happen before loadMessages, or the reload would still apply the old
		// filter.
		messageQuery.query = null;
		loadMessages(false);
		if (messageAdapter.getItemCount() > 0) {
			messageList.getLayoutManager().scrollToPosition(messageAdapter.getItemCount() - 1);
		}
	}

	/**
	 * Creates the first row on demand when the table is empty; otherwise returns the last row,
	 * which addAttachmentView fills until it holds attachmentColumns views.
	 */
	private TableRow getLastAttachmentRow() {
		if (attachmentsTable.getChildCount() == 0) {
			TableRow attachmentsRow = new TableRow(this);
			attachmentsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			attachmentsRow.setOrientation(LinearLayout.VERTICAL);
			attachmentsTable.addView(attachmentsRow);
			return attachmentsRow;
		} else {
			return (TableRow) attachmentsTable.getChildAt(attachmentsTable.getChildCount() - 1);
		}
	}

	/**
	 * Shows the interstitial only when it has loaded and MessengerUtils says one is due, and
	 * stores the show time under "ltiaws" with a synchronous commit.
	 */
	private boolean showInterstitialAd() {
		if (interstitialAd != null && interstitialAd.isReady() && MessengerUtils.isReviewPromptDue()) {
			interstitialAd.show();
			prefs.edit().putLong("ltiaws", System.currentTimeMillis()).commit();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On confirmation, moves the whole conversation to trash and finishes with RESULT_OK.
	 */
	private void confirmMoveToTrash() {
		AppUtils.showDialog(R.string.delete_conversation_messages_confirmation, new IoRunnable() {
			public void run() {
				MessageDao2.getInstance().moveConversationToTrash(conversationId);
				showMessage(R.string.conversation_moved_to_trash);
				setResult(RESULT_OK);
				finish();
			}
		}, this);
	}

	/**
	 * Opens the folder chooser with the current folder preselected and moves the conversation only
	 * when the choice actually changes its location.
	 */
	private void moveToFolder() {
		new FolderDialog(folderId, new ValueCallback<Folder>() {
			public void onValue(Folder folder) {
				// A move happens either when "no folder" is chosen while the conversation sits in
				// a real folder (not null and not -700000L), or when a folder different from
				// folderId is chosen. Example: folderId 5 and folder 7 moves 5→7; folderId
				// -700000L and "no folder" falls through to the error.
				if ((folder == null && folderId != null && !folderId.equals(-700000L)) || (folder != null && !folder.folderId.equals(folderId))) {
					if (folder != null) {
						MessageDao2.getInstance().moveConversationToFolder(conversationId, folderId, folder.folderId);
						folderId = folder.folderId;
					} else {
						MessageDao2.getInstance().moveConversationToFolder(conversationId, folderId, null);
						folderId = null;
					}
					// Keeps later loads filtering on the new location, using the same -700000L
					// value onCreate uses for "no folder".
					messageQuery.folderId = folderId != null ? folderId : -700000L;
					AppUtils.showSuccessToast(R.string.conversation_moved_to_folder);
				} else {
					throw new AppException(R.string.select_folder_first);
				}
			}
		}, this).show();
	}

	/**
	 * Setting popupMenu to null forces toggleMenu to rebuild the menu, so the mute entry becomes
	 * "show notifications" next time.
	 */
	private void muteNotifications() {
		conversation.doNotShowNotifications = true;
		MessageDao.getInstance().updateDoNotShowNotifications(conversation);
		popupMenu = null;
		AppUtils.showSuccessToast(R.string.notifications_muted);
	}

	/**
	 * Pinning places the conversation above every other one; for example, a current maximum
	 * priority of 4 gives this conversation 5.
	 */
	private void pinConversation() {
		conversation.priority = MessageDao.getInstance().getMaxPriority() + 1;
		MessageDao.getInstance().updateAllColumns(conversation);
		popupMenu = null;
		AppUtils.showSuccessToast(R.string.conversation_pinned);
	}

	/**
	 * Chooser that offers the gallery plus the camera; the result comes back under request code
	 * 60006400 and becomes the conversation background.
	 */
	private void openImagePicker() {
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT, null);
		gallery.setType("image/*");
		gallery.addCategory(Intent.CATEGORY_OPENABLE);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INTENT, gallery);
		chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.attach_image_title));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		startActivityForResult(chooser, 60006400);
	}

	/**
	 * Themes in the palette get light text, the others dark, matching the hint color chosen in
	 * onCreate.
	 */
	private void updateSearchTextColor() {
		if (AppState.getThemePalette().contains(colorTheme)) {
			searchInput.setTextColor(getResources().getColor(R.color.text_color_light));
		} else {
			searchInput.setTextColor(getResources().getColor(R.color.text_color_dark));
		}
	}

	/**
	 * Restores the trashed conversation into folderId and finishes immediately with RESULT_OK.
	 */
	private void restoreConversation() {
		MessageDao2.getInstance().restoreConversationFromTrash(conversationId, folderId);
		showMessage(R.string.conversation_restored);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Checks the total attachment size first, so an oversize MMS throws before anything is saved,
	 * shown or cleared.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void sendMms() {
		checkAttachmentSize(attachments.values());
		String message = messageInput.getText().toString();
		Message2 mmsMessage = new Message2();
		mmsMessage.conversationId = conversationId;
		mmsMessage.contactName = conversation.contactName;
		mmsMessage.phoneNumber = conversation.phoneNumberWithoutFormattingCharacters;
		mmsMessage.text = message;
		mmsMessage.type = FolderType.SENT.value();
		mmsMessage.status = DeliveryState.PENDING.getLabel();
		mmsMessage.locked = false;
		mmsMessage.serviceType = MessageType.MMS.value();
		mmsMessage.read = true;
		mmsMessage.date = new Date();
		mmsMessage.simSerialNumber = getActiveSimSerial();
		// Copies each pending attachment's name and bytes into the message's attachment list
		// before clearAttachments empties the map.
		List<Attachment> list = new ArrayList<Attachment>();
		for (Contact attachment : attachments.values()) {
			Attachment mediaAttachment = new Attachment();
			mediaAttachment.fileName = attachment.fileName;
			mediaAttachment.fileBytes = attachment.data;
			list.add(mediaAttachment);
		}
		mmsMessage.attachments = list;
		// The message is stored as SENT with PENDING status and shown in the list before
		// transmission starts.
		MessageDao2.getInstance().saveAsync(mmsMessage);
		messageAdapter.addItem(mmsMessage);
		messageList.getLayoutManager().scrollToPosition(messageAdapter.getItemCount() - 1);

		// Must come after the text and attachment bytes are read, because it empties messageInput,
		// the attachments map and mmsMode.
		clearAttachments();
		byte[] pdu = MessengerUtils.buildMmsPdu(mmsMessage);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// API 21+ hands the built PDU to the platform through
				// MessengerUtils.sendMmsViaProvider.
				MessengerUtils.sendMmsViaProvider(pdu, mmsMessage);
			} else {
				// Before API 21 the send waits for an MMS network and quietly returns when none
				// becomes available.
				if (!WapPushReceiver.waitForMmsNetwork()) {
					return;
				}
				boolean message2 = MessengerUtils.sendMmsDirect(pdu, mmsMessage);
				// An error toast is shown only when the direct send failed and
				// AppState.getTrialActive is true; it is posted through the view so it runs on the
				// UI thread.
				if (message2 || !AppState.getTrialActive()) {
					return;
				}
				sendButton.post(new Runnable() {
					public void run() {
						AppUtils.showErrorToast(R.string.error_occurred);
					}
				});
			}
		} catch (IOException e) {
			log.error("", e);
		}
	}

	/**
	 * Builds a PENDING SENT message, saves it, shows it, then hands the text to the SmsManager of
	 * the chosen SIM. Empty text throws message_required; whitespace-only text is still sent.
	 */
	private void sendSms() {
		String message = messageInput.getText().toString();
		if (message.isEmpty()) {
			throw new AppException(R.string.message_required);
		}
		Message2 smsMessage = new Message2();
		smsMessage.simSerialNumber = getActiveSimSerial();
		smsMessage.conversationId = conversationId;
		smsMessage.contactName = conversation.contactName;
		smsMessage.phoneNumber = conversation.phoneNumberWithoutFormattingCharacters;
		smsMessage.text = message;
		smsMessage.type = FolderType.SENT.value();
		smsMessage.status = DeliveryState.PENDING.getLabel();
		smsMessage.serviceType = MessageType.SMS.value();
		smsMessage.read = true;
		smsMessage.date = new Date();
		MessageDao2.getInstance().saveAsync(smsMessage);

		Long messageId = smsMessage.messageId;
		messageAdapter.addItem(smsMessage);
		messageList.getLayoutManager().scrollToPosition(messageAdapter.getItemCount() - 1);

		// The broadcast intent carries the message id under "mi" so the sent receiver can match
		// the result to this message.
		Intent intent = new Intent(SentMessageReceiver.class.getName());
		intent.putExtra("mi", messageId);
		// A random request code up to 1,600,000,000 keeps each PendingIntent distinct, because
		// intents with the same action and request code would otherwise resolve to one shared
		// PendingIntent.
		PendingIntent sentPi = PendingIntent.getBroadcast(this, new Random().nextInt(1600000000), intent, 0);

		SmsManager smsManager = MessengerUtils.getSmsManagerForSim(smsMessage.simSerialNumber);
		// No manager for the SIM (it left the phone) means "do not send"; the message stays pending.
		if (smsManager == null) {
			return;
		}
		// divideMessage splits text longer than one SMS; more than one part goes through the
		// multipart API and a single part through sendTextMessage.
		ArrayList<String> parts = smsManager.divideMessage(message);
		if (parts.size() > 1) {
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			sentIntents.add(PendingIntent.getBroadcast(this, new Random().nextInt(1600000000), intent, 0));
			smsManager.sendMultipartTextMessage(conversation.phoneNumberWithoutFormattingCharacters, null, parts, sentIntents, null);
		} else {
			smsManager.sendTextMessage(conversation.phoneNumberWithoutFormattingCharacters, null, message, sentPi, null);
		}
		// The input is cleared only after the message was handed to the SmsManager, so the early
		// return above leaves the typed text in place.
		messageInput.setText("");
	}

	/**
	 * Fills the top bar with the contact's circular photo, if any, and the contact name or,
	 * failing that, the phone number.
	 */
	private void updateHeader() {
		if (conversation.contactPhoto != null) {
			// create bitmap only if it doesn't exist yet.
			if (conversation.avatar == null) {
				Bitmap bitmap = AppUtils.toCircleBitmap(AppUtils.decodeBitmapForView(conversation.contactPhoto, contactPicture));
				conversation.avatar = bitmap;
			}
			contactPicture.setImageBitmap(conversation.avatar);
			contactInitials.setVisibility(View.INVISIBLE);
		}
		// The initials are always set but stay hidden (INVISIBLE) whenever a photo was drawn.
		contactInitials.setText(MessengerUtils.getAvatarLetter(conversation));
		if (conversation.contactName != null) {
			titleText.setText(conversation.contactName);
		} else {
			titleText.setText(conversation.phoneNumber);
		}
	}

	/**
	 * Per-slot data: iccId becomes the simSerialNumber stamped on outgoing messages and drafts,
	 * and icon is shown in simImage.
	 */
	class SimSlot {
		public String iccId;
		public Drawable icon;
	}

	/**
	 * After the theme dialog closes, persists the color, recomputes colorTheme, dismisses the
	 * popup and restyles every themed view. It then builds a new adapter with reload true, because
	 * the adapter receives colorTheme only in its constructor.
	 */
	private void chooseTheme() {
		new ThemeDialog(this, conversation, new Runnable() {
			public void run() {
				runWithProgress(new IoRunnable() {
					public void run() {
						MessageDao.getInstance().updateAllColumns(conversation);
						if (conversation.color == null) {
							colorTheme = AppState.getThemeColor();
						} else {
							colorTheme = AppUtils.findByValue(ColorPreset.values(), conversation.color);
						}
						if (popupMenu != null) {
							popupMenu.dismiss();
						}
						applyConversationTheme();
						loadMessages(true);
					}
				});
			}
		}).show();
	}

	/**
	 * Shows the normal top bar; viewingDeleted chooses between call/menu and
	 * delete-forever/restore.
	 */
	private void showActionViews() {
		contactContainer.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);
		if (!viewingDeleted) {
			callButton.setVisibility(View.VISIBLE);
			menuButton.setVisibility(View.VISIBLE);
		} else {
			deleteConversationButton.setVisibility(View.VISIBLE);
			restoreConversationButton.setVisibility(View.VISIBLE);
		}
	}

	private void unmuteNotifications() {
		conversation.doNotShowNotifications = false;
		MessageDao.getInstance().updateDoNotShowNotifications(conversation);
		popupMenu = null;
		AppUtils.showSuccessToast(R.string.notifications_shown);
	}

	/**
	 * Opens or closes the search bar; when opening, it sends a synthetic touch down and up 160ms
	 * later to bring up the keyboard on the search field.
	 */
	private void toggleSearch() {
		if (searchArea.getVisibility() == View.VISIBLE) {
			clearSearch();
		} else {
			showSearchArea();
			searchInput.requestFocus();
			searchInput.postDelayed(new Runnable() {
				public void run() {
					searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 160);
		}
	}

	private void showSearchArea() {
		searchArea.setVisibility(View.VISIBLE);
	}

	/**
	 * On API 22+ with READ_PHONE_STATE it returns the ICC id of defaultSimSlot, or null when that
	 * slot has no entry; before that it uses TelephonyManager's serial. Without the permission it
	 * returns null.
	 */
	private String getActiveSimSerial() {
		String simSerialNumber = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			if (simSlots.get(defaultSimSlot) == null) {
				return null;
			}
			simSerialNumber = simSlots.get(defaultSimSlot).iccId;
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			simSerialNumber = telephony.getSimSerialNumber();
		}
		return simSerialNumber;
	}

	/**
	 * Looks up blacklist entries by the unformatted number and removes only the first match, both
	 * from the DAO and from the list MessengerUtils keeps. No match means nothing changes and no
	 * toast is shown.
	 */
	private void removeFromBlacklist() {
		ContactInfo ci = new ContactInfo();
		ci.number = conversation.phoneNumberWithoutFormattingCharacters;

		Collection<BlacklistEntry> matches = BlockedNumberDao.getInstance().queryEntities(ci);
		if (matches.isEmpty()) {
			return;
		}
		BlacklistEntry be = matches.iterator().next();
		BlockedNumberDao.getInstance().delete(be);
		MessengerUtils.removeBlacklistEntry(be);
		popupMenu = null;
		AppUtils.showSuccessToast(R.string.number_removed_from_blacklist);
	}

	/**
	 * A null priority removes the pin; toggleMenu shows "unpin" only for a priority greater than
	 * 0.
	 */
	private void unpinConversation() {
		conversation.priority = null;
		MessageDao.getInstance().updateAllColumns(conversation);
		popupMenu = null;
		AppUtils.showSuccessToast(R.string.conversation_unpinned);
	}

	/**
	 * The shortcut relaunches this activity with "coni" for the conversation and "sa" true, which
	 * onCreate reads into openedFromShortcut.
	 */
	private void createShortcut() {
		Intent intent2 = new Intent(getApplicationContext(), ConversationActivity.class);
		intent2.setAction(Intent.ACTION_RUN);
		intent2.putExtra("coni", conversation.conversationId);
		intent2.putExtra("sa", true);

		Bitmap bitmap = conversation.avatar;
		// Without a cached avatar, the generic contact drawable tinted with the theme color serves
		// as the icon.
		if (bitmap == null) {
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.contact);
			drawable.setColorFilter(colorTheme.getColorValue(), PorterDuff.Mode.SRC_ATOP);
			bitmap = AppUtils.drawableToBitmap(drawable);
		}
		// API 26+ asks ShortcutManager to pin the shortcut, with the conversation id as the
		// shortcut id; older launchers get the install broadcast with "duplicate" false and an
		// immediate success toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, conversation.conversationId + "").setShortLabel(conversation.contactName != null ? conversation.contactName : conversation.phoneNumber)
					.setIcon(Icon.createWithBitmap(bitmap)).setIntent(intent2).build();
			Intent result = shortcutManager.createShortcutResultIntent(shortcutInfo);
			PendingIntent pending = PendingIntent.getBroadcast(this, 0, result, 0);
			shortcutManager.requestPinShortcut(shortcutInfo, pending.getIntentSender());
		} else {
			Intent shortcutIntent = new Intent();
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, conversation.contactName != null ? conversation.contactName : conversation.phoneNumber);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
			shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutIntent.putExtra("duplicate", false);
			getApplicationContext().sendBroadcast(shortcutIntent);
			AppUtils.showSuccessToast(R.string.shortcut_created_on_home_screen);
		}
	}

	/**
	 * Handles both pickers inside runWithProgress: 16000000 adds an attachment from
	 * openFilePicker, and 60006400 sets the background from openImagePicker. Each branch requires
	 * RESULT_OK.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		runWithProgress(new IoRunnable() {
			public void run() throws IOException {
				InputStream is = null;
				if (requestCode == 16000000 && resultCode == Activity.RESULT_OK) {
					View newAttachmentView = null;
					Contact attachment = null;
					// A content URI is read in full; without one, the camera result arrives only
					// as a "data" bitmap extra, which is re-encoded as JPEG with a timestamped
					// name.
					Uri uri = data.getData();
					if (uri != null) {
						attachment = buildAttachment(uri);
						if (attachment.type.equals(AttachmentType.IMAGE)) {
							try {
								newAttachmentView = inflater.inflate(R.layout.attachment_image_item, null);
								ImageView attachmentImage = (ImageView) newAttachmentView.findViewById(R.id.attachment_image);
								is = getContentResolver().openInputStream(uri);
								BitmapFactory.Options o = new BitmapFactory.Options();
								// Sampling by 2 halves each dimension (a quarter of the pixels)
								// for the preview only; attachment.data still holds the full file
								// bytes.
								o.inSampleSize = 2;
								Bitmap attachmentBitmap = BitmapFactory.decodeStream(is, null, o);
								// Content that does not decode as an image ends the handler
								// without adding anything.
								if (attachmentBitmap == null) {
									return;
								}
								setAttachmentPreview(attachmentImage, attachmentBitmap);
							} finally {
								AppUtils.closeQuietly(is);
							}
						} else if (attachment.type.equals(AttachmentType.VIDEO)) {
							newAttachmentView = inflater.inflate(R.layout.attachment_image_item, null);
							ImageView attachmentImage = (ImageView) newAttachmentView.findViewById(R.id.attachment_image);
							// ThumbnailUtils needs a file path, so the video bytes are written to
							// a temp file just long enough to extract the thumbnail.
							File videoFile = File.createTempFile(new Random().nextLong() + "_", attachment.fileName);
							AppUtils.writeBytesToFile(attachment.data, videoFile);
							Bitmap attachmentBitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Images.Thumbnails.MICRO_KIND);
							setAttachmentPreview(attachmentImage, attachmentBitmap);
							videoFile.delete();
						} else {
							newAttachmentView = inflater.inflate(R.layout.attachment_file_item, null);
							TextView nameLabel = (TextView) newAttachmentView.findViewById(R.id.attachment_file_name);
							nameLabel.setText(attachment.fileName);
						}
					} else {
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						if (bitmap == null) {
							return;
						}
						newAttachmentView = inflater.inflate(R.layout.attachment_image_item, null);
						ImageView attachmentImage = (ImageView) newAttachmentView.findViewById(R.id.attachment_image);
						attachment = new Contact();
						attachment.data = AppUtils.bitmapToJpegBytes(bitmap);
						attachment.fileName = "image_" + System.currentTimeMillis() + ".jpg";
						attachment.type = AttachmentType.IMAGE;
						attachment.mimeType = "image/jpeg";
						setAttachmentPreview(attachmentImage, bitmap);
					}
					// Images over the MMS size limit are recompressed to fit it, except GIFs,
					// which keep their original bytes.
					if (attachment.data.length > AppState.getConfigStore().maxMmsSize && attachment.type.equals(AttachmentType.IMAGE) && !attachment.mimeType.contains("gif")) {
						attachment.data = AppUtils.compressImage(attachment.data, AppState.getConfigStore().maxMmsSize);
					}
					// The size check runs on a copy that includes the new item, so an attachment
					// that would push the total over the limit throws before its view is added.
					Collection<Contact> pendingAttachments = new ArrayList<Contact>(attachments.values());
					pendingAttachments.add(attachment);
					checkAttachmentSize(pendingAttachments);
					addAttachmentView(newAttachmentView, attachment);
					MessengerUtils.applyBorderColor(newAttachmentView.getBackground(), colorTheme);
				}
				// The picked image is decoded only to prove it is an image; the stored bytes come
				// from re-reading the URI, and the test bitmap is recycled.
				if (requestCode == 60006400 && resultCode == Activity.RESULT_OK) {
					byte[] bytes;
					if (data.getData() != null) {
						InputStream is2 = null;
						try {
							Uri uri = data.getData();
							is2 = getContentResolver().openInputStream(uri);
							BitmapFactory.Options options = new BitmapFactory.Options();

							Bitmap attachmentBitmap = BitmapFactory.decodeStream(is2, null, options);
							if (attachmentBitmap == null) {
								return;
							}
							bytes = AppUtils.readUriBytes(uri);
							attachmentBitmap.recycle();
						} finally {
							AppUtils.closeQuietly(is2);
						}
					} else {
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						if (bitmap == null) {
							return;
						}
						bytes = AppUtils.bitmapToJpegBytes(bitmap);
						bitmap.recycle();
					}

					// The bytes are persisted on the conversation before they are drawn, and
					// setBackgroundImage decodes from conversation.backgroundImageBytes.
					conversation.backgroundImageBytes = bytes;
					MessageDao.getInstance().updateAllColumns(conversation);
					setBackgroundImage(rootLayout, bytes);
				}
			}
		});
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back first closes an open popup, then leaves selection mode, and only then saves the draft;
	 * super finishes only when no interstitial took over.
	 */
	public void onBackPressed() {
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
		} else if (messageAdapter != null && messageAdapter.isSelectionMode()) {
			messageAdapter.clearSelection();
		} else if (!saveDraftAndClose()) {
			super.onBackPressed();
		}
	}

	/**
	 * Recomputes the height limit for the new orientation and shrinks the input when it now
	 * exceeds it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateMessageAreaHeight();
		if (messageArea.getHeight() > messageAreaMaxHeight) {
			messageInput.setHeight(messageAreaMaxHeight);
			messageArea.getLayoutParams().height = messageAreaMaxHeight;
		}
		// Rebuilds the attachment grid for the new column count. Example: 5 attachments in
		// portrait (2 columns) lie in rows of 2, 2 and 1; in landscape (4 columns) they become
		// rows of 4 and 1.
		if (attachmentsLayout.getVisibility() == View.VISIBLE) {
			int count = 0;
			// Each row is emptied first so the attachment views lose their parent and can be added
			// to new rows without an IllegalStateException.
			for (int i = 0; i < attachmentsTable.getChildCount(); i++) {
				((TableRow) attachmentsTable.getChildAt(i)).removeAllViews();
			}
			attachmentsTable.removeAllViews();
			computeLayoutSizes();
			TableRow attachmentsRow = null;
			for (View attachmentView : attachments.keySet()) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) attachmentView.getLayoutParams();
				params.rightMargin = attachmentMargin;
				params.leftMargin = attachmentMargin;
				params.topMargin = attachmentMargin;
				params.bottomMargin = attachmentMargin;
				attachmentView.getLayoutParams().width = attachmentItemSize;
				attachmentView.getLayoutParams().height = attachmentItemSize;
				ImageView attachmentImage = (ImageView) attachmentView.findViewById(R.id.attachment_image);
				if (attachmentImage != null) {
					attachmentImage.getLayoutParams().width = previewSize;
					attachmentImage.getLayoutParams().height = previewSize;
				}
				if (count % attachmentColumns == 0) {
					attachmentsRow = new TableRow(this);
					attachmentsTable.addView(attachmentsRow);
				}
				attachmentsRow.addView(attachmentView);
				count++;
			}
		}
	}

	/**
	 * Order matters: intent extras and the Conversation are loaded before initViews and theming,
	 * SIM data before the change-SIM button, and messageQuery before the first loadMessages.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openedFromShortcut = getIntent().getBooleanExtra("sa", false);
		viewingDeleted = getIntent().getBooleanExtra("dltd", false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conversation);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		conversationId = getIntent().getLongExtra("coni", -1L);
		// An extra of -1 (absent) or 0 both count as "no folder" and become -700000L.
		long fldiValue = getIntent().getLongExtra("fldi", -1L);
		if (fldiValue != -1L && fldiValue != 0L) {
			folderId = fldiValue;
		} else {
			folderId = -700000L;
		}
		// Opening from a notification cancels that notification and marks the whole conversation
		// as read.
		int notId = getIntent().getIntExtra("notid", -1);
		if (notId != -1) {
			notificationManager.cancel(notId);
			Message2 markRead = new Message2();
			markRead.conversationId = conversationId;
			MessageDao2.getInstance().markConversationRead(markRead);
		}
		ContactQuery cq = new ContactQuery();
		cq.conversationId = conversationId;
		// The conversation for conversationId must exist, because only the first query result is
		// taken.
		conversation = MessageDao.getInstance().queryEntities(cq).iterator().next();
		if (conversation.color == null) {
			colorTheme = AppState.getThemeColor();
		} else {
			colorTheme = AppUtils.findByValue(ColorPreset.values(), conversation.color);
		}
		// "ssk" opens the keyboard immediately and resizes the window around it.
		boolean showKeyboard = getIntent().getBooleanExtra("ssk", false);
		if (showKeyboard) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		simSlots = new HashMap<Integer, SimSlot>();
		Pattern.compile("[^0-9\\+\\s\\(\\)\\-\\.]");
		minMessageHeight = (int) AppUtils.dpToPx(45, this);
		initViews();
		if (conversation.backgroundImageBytes != null) {
			setBackgroundImage(rootLayout, conversation.backgroundImageBytes);
		}
		if (AppUtils.isRtlLanguage()) {
			titleText.setGravity(Gravity.RIGHT);
		} else {
			titleText.setGravity(Gravity.LEFT);
		}

		// The search icon is scaled to 40% of the top bar height; for example, a 147px bar gives
		// 58.8, truncated to a 58x58 icon.
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.search2)).getBitmap();
		double d = getResources().getDimensionPixelSize(R.dimen.top_navigation_height) * 0.4;
		int width = (int) d;
		int height = (int) d;

		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, true);
		Drawable iconDrawable = new BitmapDrawable(getResources(), bitmapResized);
		Integer hintColor;
		// The hint and icon color follow the same palette rule as updateSearchTextColor.
		if (AppState.getThemePalette().contains(colorTheme)) {
			hintColor = ContextCompat.getColor(this, R.color.hint_text_color_light);
		} else {
			hintColor = ContextCompat.getColor(this, R.color.hint_text_color_dark);
		}
		iconDrawable.setColorFilter(hintColor, PorterDuff.Mode.SRC_ATOP);
		searchInput.setHintTextColor(hintColor);
		if (AppUtils.isRtlLanguage()) {
			searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
		} else {
			searchInput.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
		}
		applyConversationTheme();

		if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
			ImageView attachButtonIcon = (ImageView) ((ViewGroup) attachButton).getChildAt(0);
			int color = Color.parseColor("#FFFFFF");
			Drawable drawable = attachButtonIcon.getDrawable();
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		Integer themeAccentColor = MessengerUtils.getThemeAccentColor();
		if (themeAccentColor != null) {
			messageInput.setTextColor(themeAccentColor);
		}
		// Conversations whose address is not a phone number cannot be replied to or called, so
		// input and call are hidden.
		hasPhoneNumber = AppUtils.isPhoneNumber(conversation.phoneNumber);
		if (!hasPhoneNumber) {
			messageArea.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
		}
		if (viewingDeleted) {
			messageArea.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
			deleteConversationButton.setVisibility(View.VISIBLE);
			restoreConversationButton.setVisibility(View.VISIBLE);
		} else {

			// Restores the saved draft after 18ms so the text is set once the view is ready, with
			// the cursor at its end.
			ContactSearch cs = new ContactSearch();
			cs.conversationId = conversation.conversationId;
			cs.type = FolderType.DRAFT;
			final Collection<Message2> drafts = MessageDao2.getInstance().queryMessages(cs);
			if (!drafts.isEmpty()) {
				final Message2 draft = drafts.iterator().next();
				messageInput.postDelayed(new Runnable() {
					public void run() {
						messageInput.setText(draft.text);
						messageInput.setSelection(draft.text.length());
					}
				}, 18L);
			}
		}
		resultIntent = new Intent();
		// Builds simSlots from the active subscriptions: slots 0–2 get their own icon (others fall
		// back to sim1), dark mode tints icons white, and the slot of the default SMS subscription
		// becomes defaultSimSlot.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			int defaultSmsSubscriptionId = SmsManager.getDefaultSmsSubscriptionId();
			List<SubscriptionInfo> list = subscriptionManager.getActiveSubscriptionInfoList();
			if (list != null) {
				for (SubscriptionInfo subscriptionInfo : list) {
					int simSlotIndex = subscriptionInfo.getSimSlotIndex();
					int subscriptionId = subscriptionInfo.getSubscriptionId();
					SimSlot simSlot = new SimSlot();
					Drawable simDrawable = getResources().getDrawable(R.drawable.sim1);
					if (simSlotIndex == 0) {
						simDrawable = getResources().getDrawable(R.drawable.sim1);
					} else if (simSlotIndex == 1) {
						simDrawable = getResources().getDrawable(R.drawable.sim2);
					} else if (simSlotIndex == 2) {
						simDrawable = getResources().getDrawable(R.drawable.sim3);
					}
					if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
						int color = Color.parseColor("#FFFFFF");
						simDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					}
					simSlot.icon = simDrawable;
					simSlot.iccId = subscriptionInfo.getIccId();
					simSlots.put(simSlotIndex, simSlot);
					if (subscriptionId == defaultSmsSubscriptionId) {
						defaultSimSlot = simSlotIndex;
					}
				}
			}
			// The change-SIM button appears only with more than one active subscription. If the
			// default slot's SIM is absent, the first other present slot is chosen; before API 26
			// only the overall SIM state can be read, so any other slot is taken.
			if (list != null && list.size() > 1) {
				changeSimButton.setVisibility(View.VISIBLE);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (telephony.getSimState(defaultSimSlot) == TelephonyManager.SIM_STATE_ABSENT) {
							for (int i = 0; i < list.size(); i++) {
								if (i != defaultSimSlot && telephony.getSimState(i) != TelephonyManager.SIM_STATE_ABSENT) {
									defaultSimSlot = i;
									break;
								}
							}
						}
					} else {
						if (telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
							for (int i = 0; i < list.size(); i++) {
								if (i != defaultSimSlot) {
									defaultSimSlot = i;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					log.error("", e);
				}
				simImage.setImageDrawable(simSlots.get(defaultSimSlot).icon);
			} else {
				changeSimButton.setVisibility(View.GONE);
			}
		} else {
			changeSimButton.setVisibility(View.GONE);
		}

		// Every layout pass refreshes messageAreaMaxHeight. In portrait the keyboard height is
		// taken once as the root view height minus this layout's height, and a gap under 120dp
		// counts as no keyboard.
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				updateMessageAreaHeight();
				if (keyboardHeight == 0 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					keyboardHeight = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
					if (keyboardHeight < AppUtils.dpToPx(120, ConversationActivity.this)) {
						keyboardHeight = 0;
					}
				}
			}
		};
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

		inflater = LayoutInflater.from(this);
		connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		computeLayoutSizes();
		// Text shared into the activity is placed in the input after 18ms, with the cursor at its
		// end.
		final String sharedText = getIntent().getStringExtra("android.intent.extra.TEXT");
		final List<String> filePaths = getIntent().getStringArrayListExtra("fpl");
		if (sharedText != null) {
			messageInput.postDelayed(new Runnable() {
				public void run() {
					messageInput.setText(sharedText);
					messageInput.setSelection(messageInput.getText().toString().length());
				}
			}, 18L);
		}
		// Files passed in "fpl" are read into attachments and then deleted; paths that no longer
		// exist are skipped.
		if (filePaths != null) {
			messageInput.postDelayed(new Runnable() {
				public void run() {
					for (String path : filePaths) {
						File file = new File(path);
						if (!file.exists()) {
							continue;
						}
						Contact attachment = buildAttachment(file);
						file.delete();
						View newAttachmentView;
						if (attachment.type.equals(AttachmentType.IMAGE)) {
							newAttachmentView = inflater.inflate(R.layout.attachment_image_item, null);
							ImageView attachmentImage = (ImageView) newAttachmentView.findViewById(R.id.attachment_image);
							Bitmap attachmentBitmap = AppUtils.decodeSampledBitmap(attachment.data, attachmentItemSize, previewSize);
							setAttachmentPreview(attachmentImage, attachmentBitmap);
						} else {
							newAttachmentView = inflater.inflate(R.layout.attachment_file_item, null);
							TextView nameLabel = (TextView) newAttachmentView.findViewById(R.id.attachment_file_name);
							nameLabel.setText(attachment.fileName);
						}
						addAttachmentView(newAttachmentView, attachment);
					}
				}
			}, 18L);
		}
		searchArea.setVisibility(View.GONE);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		// Stacking from the end keeps the newest messages at the bottom and in view when the list
		// is short.
		llm.setStackFromEnd(true);
		messageList.setLayoutManager(llm);
		// The adapter is told the scroll state so it can react to scrolling; the null check covers
		// scrolls before an adapter is set.
		messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
				if (messageAdapter != null) {
					messageAdapter.setScrollState(scrollState);
				}
			}
		});
		// Mirrors onBackPressed, except that it calls finish directly when no interstitial was
		// shown.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (messageAdapter.isSelectionMode()) {
					messageAdapter.clearSelection();
				} else if (!saveDraftAndClose()) {
					finish();
				}
			}
		});
		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialPhone();
			}
		});
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				popupMenu = toggleMenu(popupMenu, ConversationActivity.this);
			}
		});
		deleteConversationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				confirmDeletePermanently();
			}
		});
		restoreConversationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				restoreConversation();
			}
		});
		// Deletes the selected messages for good when viewing trash, otherwise moves them to
		// trash.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (viewingDeleted) {
					messageAdapter.confirmDeletePermanently();
				} else {
					messageAdapter.moveSelectedToTrash();
				}
			}
		});
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				messageAdapter.restoreSelected();
			}
		});
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				messageAdapter.showDetails();
			}
		});
		moveToFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				messageAdapter.moveSelectedToFolder();
			}
		});
		copyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				messageAdapter.copySelected();
			}
		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				messageAdapter.forwardFirst();
			}
		});
		resendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				messageAdapter.resendFirst();
			}
		});
		messageInput.addTextChangedListener(new TextWatcher() {

			// Line count at the last edit; the input is resized only when the line count changes.
			int previousLineCount = 1;

			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			// Height is lines × line height, capped so height plus 9dp padding fits
			// messageAreaMaxHeight, and raised to at least minMessageHeight (45dp). Example at
			// density 3: 3 lines of 50px give 150 + 27 = 177px; 30 lines would be capped.
			public void afterTextChanged(Editable editable) {
				int lineCount = messageInput.getLineCount();
				if (lineCount != previousLineCount) {
					int lineHeight = messageInput.getLineHeight();
					int totalHeight = lineCount * lineHeight;
					float padding = AppUtils.dpToPx(9, ConversationActivity.this);
					int height;
					if (totalHeight + padding > messageAreaMaxHeight) {
						height = (int) (messageAreaMaxHeight - padding);
					} else {
						height = totalHeight;
					}
					if (height + padding < minMessageHeight) {
						height = (int) (minMessageHeight - padding);
					}
					messageInput.setHeight((int) (height + padding));
					messageArea.getLayoutParams().height = (int) (height + padding);
				}
				previousLineCount = lineCount;
			}
		});
		// Sending runs inside runWithProgress, and mmsMode decides the path, so attachments always
		// go out as MMS.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				runWithProgress(new IoRunnable() {
					public void run() {
						if (mmsMode) {
							sendMms();
						} else {
							sendSms();
						}
					}
				});
			}
		});
		// Only created here; onResume registers it for the sent-message action and onPause
		// unregisters it.
		sentReceiver = new DeliveryReceiver(this);
		attachButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openFilePicker();
			}
		});
		// Cycles to the next slot and wraps to 0 at simSlots.size(); with slots 0 and 1, taps go
		// 0→1→0. This relies on slot indexes running from 0 without gaps.
		changeSimButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				defaultSimSlot = defaultSimSlot + 1;
				if (defaultSimSlot == simSlots.size()) {
					defaultSimSlot = 0;
				}
				simImage.setImageDrawable(simSlots.get(defaultSimSlot).icon);
			}
		});
		// The list shows only INBOX and SENT messages of this conversation and folder, oldest
		// first, with deleted set to match the trash view; names lists the columns requested.
		messageQuery = new ContactSearch();
		messageQuery.names = new ArrayList<>();
		messageQuery.names.add(app.contact.MessageDao.MessageProperties.messageId.columnName);
		messageQuery.names.add(app.contact.MessageDao.MessageProperties.type.columnName);
		messageQuery.conversationId = conversationId;
		messageQuery.folderId = folderId;
		messageQuery.deleted = viewingDeleted;
		Collection<FolderType> ft = new ArrayList<FolderType>();
		ft.add(FolderType.INBOX);
		ft.add(FolderType.SENT);
		messageQuery.types = ft;
		messageQuery.oldestFirst = true;
		// Starts with an empty adapter so the list has one; loadMessages(true) replaces it right
		// away with the loaded messages.
		messageAdapter = new ConversationAdapter(new ArrayList<Message2>(), viewingDeleted, conversation.contactPhoto, conversation.contactName, colorTheme, messageQuery.query, openedFromShortcut, this);
		messageList.setAdapter(messageAdapter);
		loadMessages(true);
		searchInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			public void afterTextChanged(Editable editable) {
				if (messageAdapter.isSelectionMode()) {
					messageAdapter.clearSelection();
				}
				filterMessages();
			}

			// Filters by lowercase trimmed text. An empty filter reloads everything, no match
			// turns the search text a fixed highlight color, and any match restores the normal
			// color and scrolls to the newest hit.
			private void filterMessages() {
				String filter = searchInput.getText().toString().trim().toLowerCase();
				messageQuery.query = filter;
				if (filter.isEmpty()) {
					if (!loadMessages(true).isEmpty()) {
						messageList.getLayoutManager().scrollToPosition(messageAdapter.getItemCount() - 1);
					}
					updateSearchTextColor();
				} else if (loadMessages(true).isEmpty()) {
					searchInput.setTextColor(Color.parseColor("#FF9C55"));
				} else {
					updateSearchTextColor();
					messageList.getLayoutManager().scrollToPosition(messageAdapter.getItemCount() - 1);
				}
			}
		});
		closeSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				searchOpen = false;
				clearSearch();
			}
		});
	}

	/**
	 * Undoes onResume: stops listening for sent results and clears the open-conversation id by
	 * setting it to -1.
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(sentReceiver);
		if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			connectivity.unregisterNetworkCallback(networkCallback);
		}
		AppState.setLastRecordId(-1L);
	}

	/**
	 * For request 160000000, the file picker opens once WRITE_EXTERNAL_STORAGE is granted.
	 */
	public void onRequestPermissionsResult(final int requestCode, String[] arg1, int[] arg2) {
		super.onRequestPermissionsResult(requestCode, arg1, arg2);
		runWithProgress(new IoRunnable() {
			public void run() {
				if (requestCode == 160000000) {
					List<String> permissions = new ArrayList<String>();
					if (ContextCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					if (permissions.isEmpty()) {
						openFilePicker();
					}
				}
			}
		});
	}

	/**
	 * Marks this conversation as the one on screen in AppState until onPause clears it, and
	 * refreshes the header each time the screen returns.
	 */
	protected void onResume() {
		super.onResume();
		updateHeader();
		IntentFilter intentFilter = new IntentFilter(SentMessageReceiver.class.getName());
		registerReceiver(sentReceiver, intentFilter);
		AppState.setLastRecordId(conversationId);
	}

	/**
	 * Recolors every attachment preview border after a theme change.
	 */
	private void applyAttachmentBorders() {
		for (View attachmentView : attachments.keySet()) {
			MessengerUtils.applyBorderColor(attachmentView.getBackground(), colorTheme);
		}
	}

	/**
	 * Outlines the contact circle and colors the initials with a dark gray on palette themes and
	 * white on others.
	 */
	private void styleContactPicture() {
		GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.contact_transparent_background);
		int color;
		if (AppState.getThemePalette().contains(colorTheme)) {
			color = Color.parseColor("#5D5D5D");
		} else {
			color = Color.parseColor("#FFFFFF");
		}
		drawable.setStroke((int) AppUtils.dpToPx(1, this), color);
		contactInitials.setTextColor(color);
		contactPicture.setImageDrawable(drawable);
	}

	/**
	 * The theme is stored in AppState first so applyTheme and the style methods that follow all
	 * use the new color.
	 */
	private void applyConversationTheme() {
		AppState.setSavedTheme(colorTheme);
		applyTheme();
		styleHeader();
		styleContactPicture();
		applyAttachmentBorders();
		styleSendButton();
		styleSearchArea();
	}

	private void styleSearchArea() {
		GradientDrawable shapeDrawable = (GradientDrawable) searchArea.getBackground();
		shapeDrawable.setColor(colorTheme.getColorValue());
		tintNavigationLayout(colorTheme.getColorValue(), searchArea);
		applyNavigationColorTo(colorTheme, searchArea);
	}

	/**
	 * Derives the button's pressed (child 1) and normal (child 0) tints from the theme color in
	 * HSV. In light mode, saturation 0.5 becomes 0.55 when pressed and 0.405 normally; in dark
	 * mode both drop to 0.475.
	 */
	private void styleSendButton() {
		StateListDrawable drawable = (StateListDrawable) sendButton.getBackground();
		Drawable pressedDrawable = MessengerUtils.getStateChild(drawable, 1);
		Drawable unpressedDrawable = MessengerUtils.getStateChild(drawable, 0);
		int hsvPressed;
		float[] hsvForPressed = AppUtils.colorToHsv(colorTheme.getColorValue());
		if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
			hsvForPressed[1] *= 1.1F;
			hsvForPressed[2] *= 0.99F;
		} else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
			hsvForPressed[1] *= 0.95F;
			hsvForPressed[2] *= 0.99F;
		}
		hsvPressed = Color.HSVToColor(hsvForPressed);
		int hsvUnpressed;
		float[] hsvForUnpressed = AppUtils.colorToHsv(colorTheme.getColorValue());
		if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
			hsvForUnpressed[1] *= 0.81F;
			hsvForUnpressed[2] *= 1.2F;
		} else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
			hsvForUnpressed[1] *= 0.95F;
			hsvForUnpressed[2] *= 1.1F;
		}
		hsvUnpressed = Color.HSVToColor(hsvForUnpressed);
		pressedDrawable.setColorFilter(hsvPressed, PorterDuff.Mode.SRC_ATOP);
		unpressedDrawable.setColorFilter(hsvUnpressed, PorterDuff.Mode.SRC_ATOP);
	}

	private void styleHeader() {
		RelativeLayout topNavigationLayout = (RelativeLayout) findViewById(R.id.top_navigation);
		GradientDrawable shapeDrawable = (GradientDrawable) topNavigationLayout.getBackground();
		shapeDrawable.setColor(colorTheme.getColorValue());
		tintNavigation(colorTheme.getColorValue());
		applyNavigationColor(colorTheme);
	}

	/**
	 * Offers the camera as the main choice and a document picker for the listed types as an extra
	 * choice; the result returns under 16000000.
	 */
	private void openFilePicker() {
		String[] supportedMimeTypes = { "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-powerpoint",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"text/plain", "application/pdf", "application/zip", "image/*", "video/*", "audio/*" };
		Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			fileIntent.setType("*/*");
			fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, supportedMimeTypes);
		} else {
			// Before API 19 the types are joined with "|" and the trailing separator is cut, so
			// "a", "b" becomes "a|b".
			String mimeTypes = "";
			for (String mimeType : supportedMimeTypes) {
				mimeTypes += mimeType + "|";
			}
			mimeTypes = mimeTypes.substring(0, mimeTypes.length() - 1);
			fileIntent.setType(mimeTypes);
		}
		fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INTENT, camera);
		chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.attach_image_title));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { fileIntent });
		startActivityForResult(chooser, 16000000);
	}

	/**
	 * On confirmation, stores the contact name and formatted number in the blacklist DAO and in
	 * MessengerUtils, then forces a menu rebuild so "unblock" appears.
	 */
	private void confirmBlockNumber() {
		AppUtils.showDialog(R.string.confirm_blocking_phone_number, new IoRunnable() {
			public void run() {
				BlacklistEntry be = new BlacklistEntry();
				be.name = conversation.contactName;
				be.phoneNumber = conversation.phoneNumber;
				BlockedNumberDao.getInstance().saveAsync(be);
				MessengerUtils.addBlacklistEntry(be);
				popupMenu = null;
				AppUtils.showSuccessToast(R.string.number_added_to_blacklist);
			}
		}, this);
	}

	/**
	 * Example: 1080px wide, portrait (2 columns), 3dp margin at density 3 = 9px: items are 540 −
	 * 18 = 522px, previews 540 − 18 − 24 = 498px, and the attachment strip is 540px high.
	 */
	private void computeLayoutSizes() {
		Display display = ((WindowManager) AppState.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		int screenHeight = outMetrics.heightPixels;
		attachmentColumns = 2;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			attachmentColumns = 4;
		}
		attachmentMargin = (int) AppUtils.dpToPx(3, this);
		attachmentItemSize = (int) (screenWidth / (double) attachmentColumns) - 2 * attachmentMargin;
		previewSize = (int) (screenWidth / (double) attachmentColumns - 2 * attachmentMargin - AppUtils.dpToPx(8, this));
		attachmentAreaHeight = (int) (screenWidth / (double) attachmentColumns);
	}

	/**
	 * With attachments showing, the strip's height is subtracted; otherwise a fixed 50dp is, in
	 * both cases after removing the status bar, top bar and measured keyboard.
	 */
	private void updateMessageAreaHeight() {
		if (attachmentsLayout.getVisibility() == View.VISIBLE) {
			messageAreaMaxHeight = AppUtils.getScreenMetrics().heightPixels - AppUtils.getStatusBarHeight() - getResources().getDimensionPixelSize(R.dimen.top_navigation_height) - keyboardHeight - attachmentAreaHeight;
		} else {
			messageAreaMaxHeight = (int) (AppUtils.getScreenMetrics().heightPixels - AppUtils.getStatusBarHeight() - getResources().getDimensionPixelSize(R.dimen.top_navigation_height) - keyboardHeight - AppUtils
					.dpToPx(50, this));
		}
	}

	/**
	 * How many toolbar icons fit beside the selected count. Example: (1080 − 2×48 − 100) / 144 =
	 * 6.1, truncated to 6.
	 */
	private void computeMaxMenuItems() {
		maxMenuItems = (int) ((AppUtils.getScreenMetrics().widthPixels - getResources().getDimension(R.dimen.navigation_margin) * 2 - selectedCountText.getWidth()) / getResources().getDimension(
				R.dimen.navigation_view_size));
	}

	/**
	 * ACTION_VIEW with a tel: URI opens the dialer prefilled with the unformatted number rather
	 * than calling directly.
	 */
	private void dialPhone() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("tel:" + conversation.phoneNumberWithoutFormattingCharacters));
		startActivity(intent);
	}

	/**
	 * Without a background, the image picker opens at once; otherwise a list offers changing it or
	 * removing it, and removing restores the light or dark default color.
	 */
	private void showBackgroundMenu() {
		if (conversation.backgroundImageBytes == null) {
			openImagePicker();
		} else {
			final List<String> options = new ArrayList<String>();
			options.add(getString(R.string.change_background));
			options.add(getString(R.string.remove_background));
			new ListDialog(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (options.get(which).equals(getString(R.string.change_background))) {
						openImagePicker();
					} else if (options.get(which).equals(getString(R.string.remove_background))) {
						conversation.backgroundImageBytes = null;
						MessageDao.getInstance().updateAllColumns(conversation);
						if (ThemeMode.LIGHT.equals(AppState.getThemeMode())) {
							rootLayout.setBackgroundColor(ContextCompat.getColor(ConversationActivity.this, R.color.background_light));
						} else if (ThemeMode.DARK.equals(AppState.getThemeMode())) {
							rootLayout.setBackgroundColor(ContextCompat.getColor(ConversationActivity.this, R.color.background_dark));
						}
					}
				}
			}, this).show();
		}
	}

	/**
	 * Ringtone labels map to URI strings, with null meaning the default notification sound. The
	 * label matching the current setting is preselected.
	 */
	private void showRingtonePicker() {
		final Map<String, String> ringtonesMap = AppUtils.getRingtones();
		String checkedLabel = null;
		for (String label : ringtonesMap.keySet()) {
			if (ringtonesMap.get(label) == null && conversation.messageNotificationRingtone == null) {
				checkedLabel = label;
				break;
			} else if (ringtonesMap.get(label) != null && ringtonesMap.get(label).equals(conversation.messageNotificationRingtone)) {
				checkedLabel = label;
				break;
			}
		}
		ringtoneDialog = new RadioItemsDialog<String>(ringtonesMap.keySet(), new Callback<String>() {
			// The callback fires both on tapping an entry and on confirming: a tap only plays the
			// sound, and confirmation saves the choice.
			public void onResult(String item) {
				String ringtone = ringtonesMap.get(item);
				if (ringtoneDialog.isConfirmed()) {
					conversation.messageNotificationRingtone = ringtone;
					MessageDao.getInstance().updateRingtone(conversation);
					AppUtils.showSuccessToast(R.string.ringtone_for_new_messages_changed);
				} else {
					Uri uri;
					if (ringtone == null) {
						uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					} else {
						uri = Uri.parse(ringtone);
					}
					Ringtone ringtoneInstance = RingtoneManager.getRingtone(ConversationActivity.this, uri);
					ringtoneInstance.play();
				}
			}
		}, getString(R.string.ringtone), checkedLabel, true, this);
		ringtoneDialog.show();
	}

	/**
	 * Frees resources owned by this screen before it closes; called from saveDraftAndClose.
	 */
	private void deleteTempFiles() {
		for (File file : pendingDeletes) {
			file.delete();
		}
		for (Bitmap bitmap : previewBitmaps) {
			bitmap.recycle();
		}
	}

	/**
	 * Drops every attachment and returns to SMS mode, also clearing the typed text.
	 */
	private void clearAttachments() {
		for (int i = 0; i < attachmentsTable.getChildCount(); i++) {
			((TableRow) attachmentsTable.getChildAt(i)).removeAllViews();
		}
		attachmentsTable.removeAllViews();
		attachments.clear();
		attachmentsLayout.setVisibility(View.GONE);
		messageInput.setText("");
		mmsMode = false;
	}

	@Override
	void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.root_relativelayout);
		contactContainer = (RelativeLayout) findViewById(R.id.contact_container_relativelayout);
		contactPicture = (ImageView) findViewById(R.id.contact_picture_imageview);
		contactInitials = (TextView) findViewById(R.id.contact_mnemonic_textview);
		titleText = (TextView) findViewById(R.id.title_textview);
		backButton = findViewById(R.id.back_view);
		callButton = findViewById(R.id.call_view);
		menuButton = findViewById(R.id.menu_view);

		deleteConversationButton = findViewById(R.id.delete_conversation_view);
		restoreConversationButton = findViewById(R.id.restore_conversation_view);

		selectedCountText = (TextView) findViewById(R.id.number_of_selected_items_textview);
		deleteButton = findViewById(R.id.delete_view);
		restoreButton = findViewById(R.id.restore_view);
		infoButton = findViewById(R.id.info_view);
		moveToFolderButton = findViewById(R.id.move_to_folder_view);
		copyButton = findViewById(R.id.copy_view);
		forwardButton = findViewById(R.id.forward_view);
		resendButton = findViewById(R.id.resend_view);
		dummyView = findViewById(R.id.dummy_view);
		RelativeLayout adSpace = (RelativeLayout) findViewById(R.id.ad_space);
		attachmentsLayout = (RelativeLayout) findViewById(R.id.attachments_relativelayout);
		attachmentsScroll = (ScrollView) findViewById(R.id.attachments_scrollview);
		attachmentsTable = (TableLayout) findViewById(R.id.attachments_tablelayout);
		messageList = (RecyclerView) findViewById(R.id.conversation_listview);
		messageArea = (RelativeLayout) findViewById(R.id.message_area_relativelayout);
		messageInput = (EditText) findViewById(R.id.message_edittext);
		sendButton = findViewById(R.id.send_view);
		attachButton = findViewById(R.id.attach_view);
		changeSimButton = findViewById(R.id.change_sim_view);
		simImage = (ImageView) findViewById(R.id.sim_imageview);
		searchArea = (RelativeLayout) findViewById(R.id.search_area_relativelayout);
		searchInput = (EditText) findViewById(R.id.search_edittext);
		closeSearchButton = findViewById(R.id.close_view);
		ImageView closeSearchButtonIcon = (ImageView) ((RelativeLayout) closeSearchButton).getChildAt(0);
	}

	/**
	 * Called by the adapter whenever the selection changes.
	 */
	public void setSelectedCount(int selectedCount) {
		selectedCountText.setText(selectedCount + "");
	}

	/**
	 * Swaps the normal top bar for the selection bar; configureMenuActions decides which action
	 * buttons become visible.
	 */
	public void showSelectionBar() {
		hideActionViews();
		selectedCountText.setVisibility(View.VISIBLE);
		dummyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides every selection button and restores the normal bar for the current mode.
	 */
	public void hideSelectionBar() {
		selectedCountText.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		restoreButton.setVisibility(View.GONE);
		infoButton.setVisibility(View.GONE);
		moveToFolderButton.setVisibility(View.GONE);
		copyButton.setVisibility(View.GONE);
		forwardButton.setVisibility(View.GONE);
		resendButton.setVisibility(View.GONE);
		dummyView.setVisibility(View.GONE);
		showActionViews();
	}

	/**
	 * Loads an interstitial as soon as ads are ready so it can be shown on exit; a failure is
	 * logged only while the trial is active, and a show records an impression for the network that
	 * served it.
	 */
	public void onAdsInitialized() {
		interstitialAd = createInterstitial(ServerEnvironment.DEFAULT);
		interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
			public void onInterstitialLoaded(MoPubInterstitial interstitial) {
			}

			public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
				if (AppState.getTrialActive()) {
					log.info(errorCode.toString());
				}
			}

			public void onInterstitialShown(MoPubInterstitial interstitial) {
				AdNetwork network = MessengerUtils.getAdNetwork(interstitial);
				MessengerUtils.recordAdImpression(AdType.Interstitial, network);
			}

			public void onInterstitialClicked(MoPubInterstitial interstitial) {
			}

			// Dismissing the ad ends the screen, since saveDraftAndClose returned true and nothing
			// else finished it.
			public void onInterstitialDismissed(MoPubInterstitial interstitial) {
				finishWithCleanup();
			}
		});
		interstitialAd.load();
	}

	/**
	 * Takes the text after the last dot, lowercased, so "Photo.JPG" looks up "jpg"; a name without
	 * a dot passes a null extension.
	 */
	private String getMimeType(String fileName) {
		String extension = null;
		if (fileName.contains(".")) {
			extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Content URIs with no resolvable name get a timestamped .png name, so their MIME type maps to
	 * an image.
	 */
	private static String getFileName(Uri uri) {
		String path = AppUtils.getFileName(uri);
		if (path == null) {
			path = "image_" + System.currentTimeMillis() + ".png";
		}
		return path;
	}

	/**
	 * Sums all attachment bytes and throws with the limit in readable form: a limit of 1572864
	 * bytes shows "1.5 MB", and one of 307200 shows "300 KB" (integer KB).
	 */
	private void checkAttachmentSize(Collection<Contact> list) {
		int totalSize = 0;
		for (Contact attachment : list) {
			totalSize += attachment.data.length;
		}
		if (totalSize > AppState.getConfigStore().maxMmsSize) {
			String mmsSizeLimitLabel;
			if (AppState.getConfigStore().maxMmsSize > 1048576) {
				double mbValue = AppState.getConfigStore().maxMmsSize;
				mmsSizeLimitLabel = String.format("%.1f %s", mbValue / 1048576.0, "MB");
			} else {
				mmsSizeLimitLabel = String.format("%d %s", AppState.getConfigStore().maxMmsSize / 1024, "KB");
			}
			throw new AppException(R.string.mms_message_exceeds_maximum_size, mmsSizeLimitLabel);
		}
	}

	private void setBackgroundImage(ViewGroup layout, byte[] imageBytes) {
		setBackgroundImage(layout, imageBytes, 1);
	}

	/**
	 * Decodes the conversation's stored background at the given sample size and, while the decoded
	 * image exceeds 25,000,000 pixels, recycles it and retries at double the size. Example:
	 * 8000×6000 = 48M pixels, so scale 2 gives 4000×3000 = 12M, which is used.
	 */
	private void setBackgroundImage(ViewGroup layout, byte[] imageBytes, int scale) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = scale;
		Bitmap bmap = BitmapFactory.decodeByteArray(conversation.backgroundImageBytes, 0, conversation.backgroundImageBytes.length, option);
		if (option.outWidth * option.outHeight > 25000000) {
			bmap.recycle();
			setBackgroundImage(layout, imageBytes, scale * 2);
		} else {
			Drawable foregroundDrawable = new BitmapDrawable(bmap);
			layout.setBackgroundDrawable(foregroundDrawable);
		}
	}

	/**
	 * reload true builds a fresh adapter (needed after a theme or filter change, because the
	 * adapter takes colorTheme and the query text in its constructor); false only swaps the items.
	 * Returns the loaded messages so search can test for no results.
	 */
	Collection<Message2> loadMessages(boolean reload) {
		Collection<Message2> messages = MessageDao2.getInstance().queryMessages(messageQuery);
		if (reload) {
			String title = conversation.contactName;
			// A blank name is replaced by the address only when the address is not a phone number.
			if ((title == null || title.trim().isEmpty()) && !AppUtils.isPhoneNumber(conversation.phoneNumber)) {
				title = conversation.phoneNumber;
			}
			messageAdapter = new ConversationAdapter(messages, viewingDeleted, conversation.contactPhoto, title, colorTheme, messageQuery.query, openedFromShortcut, this);
			messageList.setAdapter(messageAdapter);
		} else {
			messageAdapter.setItems(messages);
		}
		return messages;
	}

	@Override
	public MenuPopup toggleMenu(MenuPopup popupMenu, final Activity activity) {
		if (popupMenu == null) {
			MenuPopup.MenuItemClickListener menuItemClickListener = new MenuPopup.MenuItemClickListener() {
				public void onItemClick(MenuItem menuItem) {
					onMenuItemSelected(menuItem.getId(), activity);
				}
			};
			popupMenu = new MenuPopup(activity, menuItemClickListener, activity.getLayoutInflater());
			popupMenu.setDismissOnClick(true);
			ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

			MenuItem changeColorItem = new MenuItem();
			changeColorItem.setCaption(activity.getString(R.string.color));
			changeColorItem.setIconRes(R.drawable.color_for_menu);
			changeColorItem.setId(34575689);
			menuItems.add(changeColorItem);

			MenuItem changeBackgroundItem = new MenuItem();
			changeBackgroundItem.setCaption(activity.getString(R.string.background_image));
			changeBackgroundItem.setIconRes(R.drawable.background_image_for_menu);
			changeBackgroundItem.setId(45577577);
			menuItems.add(changeBackgroundItem);

			if (conversation.priority != null && conversation.priority > 0) {
				MenuItem unpinItem = new MenuItem();
				unpinItem.setCaption(activity.getString(R.string.unpin));
				unpinItem.setIconRes(R.drawable.unpin_for_menu);
				unpinItem.setId(35346767);
				menuItems.add(unpinItem);
			} else {
				MenuItem pinItem = new MenuItem();
				pinItem.setCaption(activity.getString(R.string.pin));
				pinItem.setIconRes(R.drawable.pin_for_menu);
				pinItem.setId(34347677);
				menuItems.add(pinItem);
			}
			if (conversation.doNotShowNotifications) {
				MenuItem unmuteItem = new MenuItem();
				unmuteItem.setCaption(activity.getString(R.string.show_notifications));
				unmuteItem.setIconRes(R.drawable.show_notifications_for_menu);
				unmuteItem.setId(464677);
				menuItems.add(unmuteItem);
			} else {
				MenuItem muteItem = new MenuItem();
				muteItem.setCaption(activity.getString(R.string.mute_notifications));
				muteItem.setIconRes(R.drawable.mute_notifications_for_menu);
				muteItem.setId(967564);
				menuItems.add(muteItem);
			}
			MenuItem ringtoneItem = new MenuItem();
			ringtoneItem.setCaption(activity.getString(R.string.ringtone));
			ringtoneItem.setIconRes(R.drawable.ringtone);
			ringtoneItem.setId(735577);
			menuItems.add(ringtoneItem);

			if (AppState.getBlacklistNumbers().containsKey(conversation.phoneNumberWithoutFormattingCharacters)) {
				MenuItem unblockNumberItem = new MenuItem();
				unblockNumberItem.setCaption(activity.getString(R.string.unblock));
				unblockNumberItem.setIconRes(R.drawable.unblock_for_menu);
				unblockNumberItem.setId(4645778);
				menuItems.add(unblockNumberItem);
			} else {
				MenuItem blockNumberItem = new MenuItem();
				blockNumberItem.setCaption(activity.getString(R.string.block));
				blockNumberItem.setIconRes(R.drawable.block_for_menu);
				blockNumberItem.setId(3057732);
				menuItems.add(blockNumberItem);
			}
			MenuItem moveToFolderItem = new MenuItem();
			moveToFolderItem.setCaption(activity.getString(R.string.move_to_folder));
			moveToFolderItem.setIconRes(R.drawable.folder_for_menu);
			moveToFolderItem.setId(4547788);
			menuItems.add(moveToFolderItem);
			// The shortcut entry appears on launchers before API 26 and, from API 26 on, only
			// where pinning shortcuts is supported.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getSystemService(ShortcutManager.class).isRequestPinShortcutSupported()) {
				MenuItem createShortcutItem = new MenuItem();
				createShortcutItem.setCaption(activity.getString(R.string.create_shortcut));
				createShortcutItem.setIconRes(R.drawable.shortcut);
				createShortcutItem.setId(7645747);
				menuItems.add(createShortcutItem);
			}
			MenuItem searchItem = new MenuItem();
			searchItem.setCaption(getString(R.string.search));
			searchItem.setIconRes(R.drawable.search_for_menu);
			searchItem.setId(53723223);
			menuItems.add(searchItem);

			MenuItem deleteConversationItem = new MenuItem();
			deleteConversationItem.setCaption(activity.getString(R.string.delete_conversation));
			deleteConversationItem.setIconRes(R.drawable.delete_for_menu);
			deleteConversationItem.setId(700785);
			menuItems.add(deleteConversationItem);
			try {
				popupMenu.setItems(menuItems);
			} catch (Exception e) {
				log.error("", e);
			}
		}

		// The same call opens a closed menu or closes an open one, anchored to the first child of
		// the content view.
		if (popupMenu.isShowing()) {
			popupMenu.dismiss();
		} else {
			ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
			ViewGroup topView = (ViewGroup) rootView.getChildAt(0);
			popupMenu.show(topView);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				legacyTheme = MessengerUtils.applyThemeToViews(this);
				popupMenu.dismiss();
				popupMenu.show(topView);
			}
		}
		return popupMenu;
	}

	@Override
	public boolean onMenuItemSelected(final int id, Activity activity) {
		AppUtils.runSafely(new IoRunnable() {
			public void run() {
				switch (id) {
				case 464677:
					unmuteNotifications();
					break;
				case 700785:
					confirmMoveToTrash();
					break;
				case 735577:
					showRingtonePicker();
					break;
				case 967564:
					muteNotifications();
					break;
				case 3057732:
					confirmBlockNumber();
					break;
				case 4547788:
					moveToFolder();
					break;
				case 4645778:
					removeFromBlacklist();
					break;
				case 7645747:
					createShortcut();
					break;
				case 34347677:
					pinConversation();
					break;
				case 34575689:
					chooseTheme();
					break;
				case 35346767:
					unpinConversation();
					break;
				case 45577577:
					showBackgroundMenu();
					break;
				case 53723223:
					toggleSearch();
					break;
				}
			}
		});
		return true;
	}

	/**
	 * Reads the whole content into memory and types it by the MIME type derived from the resolved
	 * file name.
	 */
	private Contact buildAttachment(Uri uri) {
		String fileName = getFileName(uri);
		String mimeType = getMimeType(fileName);
		AttachmentType attachmentType = attachmentTypeOf(mimeType);
		Contact attachment = new Contact();
		attachment.data = AppUtils.readUriBytes(uri);
		attachment.fileName = fileName;
		attachment.type = attachmentType;
		attachment.mimeType = mimeType;
		return attachment;
	}

	private Contact buildAttachment(File file) {
		String fileName = file.getName();
		String mimeType = getMimeType(fileName);
		AttachmentType attachmentType = attachmentTypeOf(mimeType);
		Contact attachment = new Contact();
		attachment.data = AppUtils.readFileBytes(file);
		attachment.fileName = fileName;
		attachment.type = attachmentType;
		attachment.mimeType = mimeType;
		return attachment;
	}

	/**
	 * Only the MIME prefix matters; null or any other type gives OTHER, which is shown as a file
	 * item with its name.
	 */
	private AttachmentType attachmentTypeOf(String mimeType) {
		AttachmentType attachmentType;
		if (mimeType != null && mimeType.startsWith("image/")) {
			attachmentType = AttachmentType.IMAGE;
		} else if (mimeType != null && mimeType.startsWith("video/")) {
			attachmentType = AttachmentType.VIDEO;
		} else if (mimeType != null && mimeType.startsWith("audio/")) {
			attachmentType = AttachmentType.AUDIO;
		} else {
			attachmentType = AttachmentType.OTHER;
		}
		return attachmentType;
	}

	/**
	 * Scales the preview to previewSize wide, keeping the aspect ratio: 1000×750 with previewSize
	 * 498 gives 498×373. The source bitmap is recycled and the scaled one kept for later
	 * recycling, and the image view is always made square.
	 */
	private void setAttachmentPreview(ImageView attachmentImage, Bitmap attachmentBitmap) {
		if (attachmentBitmap != null) {
			Bitmap scaled = Bitmap.createScaledBitmap(attachmentBitmap, previewSize, previewSize * attachmentBitmap.getHeight() / attachmentBitmap.getWidth(), true);
			attachmentBitmap.recycle();
			attachmentImage.setImageBitmap(scaled);
			previewBitmaps.add(scaled);
		}
		attachmentImage.getLayoutParams().width = previewSize;
		attachmentImage.getLayoutParams().height = previewSize;
	}

	/**
	 * Appends the view to the grid, opening a new row when the last one holds attachmentColumns
	 * items. Attachments with null data are ignored.
	 */
	private void addAttachmentView(View view, Contact attachment) {
		if (attachment.data == null) {
			return;
		}
		TableRow lastRow = getLastAttachmentRow();
		if (lastRow.getChildCount() < attachmentColumns) {
			lastRow.addView(view);
		} else {
			lastRow = new TableRow(this);
			attachmentsTable.addView(lastRow);
			lastRow.addView(view);
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.rightMargin = attachmentMargin;
		params.leftMargin = attachmentMargin;
		params.topMargin = attachmentMargin;
		params.bottomMargin = attachmentMargin;
		view.getLayoutParams().width = attachmentItemSize;
		view.getLayoutParams().height = attachmentItemSize;
		attachments.put(view, attachment);
		// Once the items fill more than one row, the scroll view is moved down after layout so the
		// newest item is visible.
		if (attachments.size() > attachmentColumns) {
			attachmentsScroll.post(new Runnable() {
				public void run() {
					attachmentsScroll.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
		view.setOnClickListener(new ItemMenuClickListener(this, attachment, view));
		// The first attachment opens the attachment strip, shrinks the input's height limit and
		// switches to MMS.
		if (attachments.size() == 1) {
			attachmentsLayout.setVisibility(View.VISIBLE);
			attachmentsLayout.getLayoutParams().height = attachmentAreaHeight;
			updateMessageAreaHeight();
			AppUtils.showSuccessToast(R.string.switching_to_mms);
			mmsMode = true;
		}
	}

	void openAttachment(Contact attachment) {
		try {
			File dir = getExternalCacheDir();
			File fileToOpen = new File(dir.getAbsolutePath() + "/tmp_" + System.currentTimeMillis() + "_" + attachment.fileName);
			AppUtils.writeBytesToFile(attachment.data, fileToOpen);
			fileToOpen.deleteOnExit();
			Intent newAttachmentIntent = new Intent();
			newAttachmentIntent.setAction(Intent.ACTION_VIEW);
			String authority = getPackageName() + ".fileprovider";
			Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), authority, fileToOpen);
			if (attachment.type.equals(AttachmentType.IMAGE)) {
				newAttachmentIntent.setDataAndType(fileUri, "image/*");
			} else {
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
				newAttachmentIntent.setDataAndType(fileUri, mimeType);
			}
			newAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(newAttachmentIntent);
			tempFiles.add(fileToOpen);
		} catch (ActivityNotFoundException e) {
			throw new AppException(R.string.unsupported_file_type);
		}
	}

	/**
	 * Removes one attachment and rebuilds the grid from the remaining views in insertion order;
	 * removing the last one hides the strip and returns to SMS.
	 */
	void removeAttachmentView(View attachmentHolder) {
		for (int i = 0; i < attachmentsTable.getChildCount(); i++) {
			((TableRow) attachmentsTable.getChildAt(i)).removeAllViews();
		}
		attachmentsTable.removeAllViews();
		attachments.remove(attachmentHolder);
		int count = 0;
		TableRow attachmentsRow = null;
		for (View attachmentView : attachments.keySet()) {
			if (count % attachmentColumns == 0) {
				attachmentsRow = new TableRow(attachmentHolder.getContext());
				attachmentsTable.addView(attachmentsRow);
			}
			attachmentsRow.addView(attachmentView);
			count++;
		}
		if (attachments.isEmpty()) {
			attachmentsLayout.setVisibility(View.GONE);
			updateMessageAreaHeight();
			AppUtils.showSuccessToast(R.string.switching_to_sms);
			mmsMode = false;
		}
	}

	/**
	 * Drops optional actions in a fixed order (move, copy, forward, info) until the actions plus
	 * one slot fit in maxMenuItems. Example with 4 slots and 5 actions: 6 > 4 removes move, 5 > 4
	 * removes copy, 4 fits. An action that is absent frees no slot, and the next one is tried.
	 */
	public void configureMenuActions(Collection<MessageAction> actions) {
		if (maxMenuItems == null) {
			computeMaxMenuItems();
		}
		if (actions.size() + 1 > maxMenuItems) {
			actions.remove(MessageAction.MOVE_TO_FOLDER);
		}
		if (actions.size() + 1 > maxMenuItems) {
			actions.remove(MessageAction.COPY);
		}
		if (actions.size() + 1 > maxMenuItems) {
			actions.remove(MessageAction.FORWARD);
		}
		if (actions.size() + 1 > maxMenuItems) {
			actions.remove(MessageAction.INFO);
		}

		deleteButton.setVisibility(View.GONE);
		restoreButton.setVisibility(View.GONE);
		infoButton.setVisibility(View.GONE);
		moveToFolderButton.setVisibility(View.GONE);
		copyButton.setVisibility(View.GONE);
		forwardButton.setVisibility(View.GONE);
		resendButton.setVisibility(View.GONE);

		for (MessageAction action : actions) {
			if (action == MessageAction.RESEND) {
				resendButton.setVisibility(View.VISIBLE);
			} else if (action == MessageAction.COPY) {
				copyButton.setVisibility(View.VISIBLE);
			} else if (action == MessageAction.FORWARD) {
				forwardButton.setVisibility(View.VISIBLE);
			} else if (action == MessageAction.MOVE_TO_FOLDER) {
				moveToFolderButton.setVisibility(View.VISIBLE);
			} else if (action == MessageAction.INFO) {
				infoButton.setVisibility(View.VISIBLE);
			} else if (action == MessageAction.RESTORE) {
				restoreButton.setVisibility(View.VISIBLE);
			} else if (action == MessageAction.DELETE) {
				deleteButton.setVisibility(View.VISIBLE);
			}
		}
	}
}
