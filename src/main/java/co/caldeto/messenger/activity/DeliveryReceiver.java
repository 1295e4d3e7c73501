/*
 * Receives delivery broadcasts for one ConversationActivity. For each broadcast it reads the
 * message id, temp file path and sound, vibrate and append flags from the extras, deletes the temp
 * file, and passes the broadcast result code and flags to a DeliveryStatusRunnable through
 * BaseActivity.runWithProgress. That runnable calls back into updateStatus, which either changes
 * the status of the matching adapter row or reloads the whole list.
 */
package co.caldeto.messenger.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import app.model.DeliveryState;
import app.model.NetworkType;
import app.util.AppUtils;

import java.io.File;

class DeliveryReceiver extends BroadcastReceiver {

	final ConversationActivity activity;
	/**
	 * Fetched on the first broadcast and then reused. DeliveryStatusRunnable reads it to vibrate.
	 */
	Vibrator vibrator;

	DeliveryReceiver(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (vibrator == null) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Get the result from the intent
		int deliveryResultCode = getResultCode();

		long messageId = intent.getLongExtra("mi", -1);
		NetworkType[] values = NetworkType.values();
		String desiredType = intent.getStringExtra("nttp");
		NetworkType networkPref = AppUtils.findByValue(values, desiredType);
		String saveFilePath = intent.getStringExtra("sfp");
		boolean playNotificationSound = intent.getBooleanExtra("pns", false);
		boolean vibrate = intent.getBooleanExtra("pv", false);
		boolean append = intent.getBooleanExtra("amtc", false);

		// Delete temporary file where applicable
		if (saveFilePath != null) {
			// The file is deleted whatever the delivery result, and the return value of delete is
			// ignored.
			File file = new File(saveFilePath);
			file.delete();
		}

		BaseActivity.runWithProgress(new DeliveryStatusRunnable(this, deliveryResultCode, append, messageId,
				playNotificationSound, vibrate));
	}

	/**
	 * Searches from the last adapter item backward and stops at the first id match. When the id is
	 * -1 or the state is null (for example, a result code the runnable does not map), it reloads
	 * the messages and scrolls to the last position instead.
	 */
	final void updateStatus(long messageId, DeliveryState deliveryState) {
		if (messageId != -1 && deliveryState != null) {
			for (int i = activity.messageAdapter.getItemCount() - 1; i >= 0; i--) {
				if (activity.messageAdapter.getItem(i) != null && messageId == activity.messageAdapter.getItem(i).messageId) {
					activity.messageAdapter.getItem(i).status = deliveryState.getLabel();
					activity.messageAdapter.notifyDataSetChanged();
					break;
				}
			}
		} else {
			activity.loadMessages(false);
			activity.messageList.getLayoutManager().scrollToPosition(activity.messageAdapter.getItemCount() - 1);
		}
	}
}
