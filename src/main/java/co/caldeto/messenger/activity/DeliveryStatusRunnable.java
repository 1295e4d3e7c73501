/*
 * Applies one delivery result to DeliveryReceiver's ConversationActivity. It maps the result code
 * to a DeliveryState and, if asked, fetches the message by id and appends it to the adapter. It
 * then updates the status through receiver.updateStatus, plays a notification ringtone and
 * vibrates as the flags request. The vibrator comes from the receiver, which sets it in onReceive
 * before building this runnable.
 */
package co.caldeto.messenger.activity;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.telephony.SmsManager;

import app.cache.MessageDao2;
import app.callback.IoRunnable;
import app.contact.Message2;
import app.contact.model.ContactSearch;
import app.model.DeliveryState;

import java.util.Collection;

class DeliveryStatusRunnable implements IoRunnable {

	final long messageId;
	final boolean playRingtone;
	final boolean vibrate;
	final DeliveryReceiver receiver;
	final int resultCode;
	final boolean appendMessage;

	DeliveryStatusRunnable(DeliveryReceiver receiver, int resultCode, boolean appendMessage, long messageId,
			boolean playRingtone, boolean vibrate) {
		this.receiver = receiver;
		this.resultCode = resultCode;
		this.appendMessage = appendMessage;
		this.messageId = messageId;
		this.playRingtone = playRingtone;
		this.vibrate = vibrate;
	}

	@Override
	public void run() {
		// RESULT_OK becomes SUCCESS and each listed SmsManager error becomes FAILED. Any other
		// code leaves null, which makes updateStatus reload the whole list instead of editing one
		// row.
		DeliveryState deliveryState = null;
		switch (resultCode) {
			case Activity.RESULT_OK:
				deliveryState = DeliveryState.SUCCESS;
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				deliveryState = DeliveryState.FAILED;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				deliveryState = DeliveryState.FAILED;
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				deliveryState = DeliveryState.FAILED;
				break;
			case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
				deliveryState = DeliveryState.FAILED;
				break;
			case SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE:
				deliveryState = DeliveryState.FAILED;
				break;
			case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
				deliveryState = DeliveryState.FAILED;
				break;
			case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
				deliveryState = DeliveryState.FAILED;
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				deliveryState = DeliveryState.FAILED;
				break;
		}

		if (appendMessage) {
			ContactSearch search = new ContactSearch();
			search.messageId = messageId;
			Collection<Message2> messages = MessageDao2.getInstance().queryMessages(search);
			// The message is looked up by id alone, and the first result is taken.
			Message2 message = messages.iterator().next();
			receiver.activity.messageAdapter.addItem(message);
			receiver.activity.messageList.scrollToPosition(receiver.activity.messageAdapter.getItemCount() - 1);
		}

		// Update status with action
		receiver.updateStatus(this.messageId, deliveryState);

		if (this.playRingtone) {
			// Uses the conversation's own ringtone when one is set, otherwise the system default
			// notification sound.
			String ringtoneUri = receiver.activity.conversation.messageNotificationRingtone;
			Uri ringtoneUriObj = null;
			if (ringtoneUri != null) {
				ringtoneUriObj = Uri.parse(ringtoneUri);
			} else {
				ringtoneUriObj = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}

			Ringtone ringtone = RingtoneManager.getRingtone(receiver.activity, ringtoneUriObj);
			ringtone.play();
		}

		// Vibrate where applicable
		if (this.vibrate) {
			// From API 26 a 999 ms one-shot VibrationEffect at default amplitude is used. Older
			// versions use vibrate(long) with the same 999 ms.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					VibrationEffect effect = VibrationEffect.createOneShot(999, VibrationEffect.DEFAULT_AMPLITUDE);
					receiver.vibrator.vibrate(effect);
				} catch (NullPointerException npe) {
					// A NullPointerException, for example from a null vibrator, is logged as a
					// warning rather than an error.
					BaseActivity.log.warn("", npe);
				} catch (Exception ex) {
					BaseActivity.log.error("", ex);
				}
			} else {
				receiver.vibrator.vibrate(999);
			}
		}
	}
}
