/*
 * Builds a multi-line text from a Message2 using string resources and passes it to MessageDialog.
 * buildText is static because it must run before super() and so cannot touch the instance.
 */
package app.dialog;

import android.content.Context;

import app.contact.Message2;
import app.model.FolderType;
import app.model.MessageType;

import java.text.DateFormat;

import th.com.sentsms.messenger.R;

/**
 * Details of one message: SMS or MMS, the other party, the date and, for a sent message, its
 * sending state.
 */
public class MessageInfoDialog extends MessageDialog {

	public MessageInfoDialog(Message2 message, Context context) {
		super(buildText(message, context), context);
	}

	private static String buildText(Message2 message, Context context) {
		// A message counts as sent only when its type equals the SENT folder value. Every other
		// type, drafts included, gets a From line and no status line.
		boolean sent = FolderType.SENT.value().equals(message.type);
		String party = message.contactName != null ? message.contactName + " (" + message.phoneNumber + ")" : message.phoneNumber;
		StringBuilder text = new StringBuilder();
		text.append(context.getString(R.string.message_info_type, MessageType.MMS.value().equals(message.serviceType) ? "MMS" : "SMS"));
		text.append("\n").append(context.getString(sent ? R.string.message_info_to : R.string.message_info_from, party));
		text.append("\n").append(context.getString(R.string.message_info_date, DateFormat.getDateTimeInstance().format(message.date)));
		if (sent) {
			text.append("\n").append(context.getString(R.string.message_info_status, message.status));
		}
		return text.toString();
	}
}
