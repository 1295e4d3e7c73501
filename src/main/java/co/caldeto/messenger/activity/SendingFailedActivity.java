/*
 * Shows a small centred dialog-style screen after a message fails to send, with a retry button and
 * a close button. onCreate applies the theme, builds and sizes the layout, then loads the failed
 * message by the id in the intent. The text shown depends on the error code in the intent. Retry
 * hands the loaded message to MessengerUtils.resendMessage and closes the screen.
 */
package co.caldeto.messenger.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cache.MessageDao2;
import app.contact.ConversationDao;
import app.contact.Message2;
import app.model.ThemeMode;
import app.contact.model.ContactFilter;
import app.contact.model.ContactQuery;
import app.contact.model.ContactSearch;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.util.ArrayList;
import java.util.Collection;

import th.com.sentsms.messenger.R;

/**
 * Activity that is launched when message sending fails.
 *
 */
public class SendingFailedActivity extends BaseActivity {

	Button closeButton;
	TextView messageView;
	Button retryButton;
	/**
	 * Filled once in onCreate; the retry listener reads it later.
	 */
	Message2 failedMessage;

	@Override
	void initViews() {
		TextView titleTextView = (TextView) findViewById(R.id.title_textview);
		messageView = (TextView) findViewById(R.id.message_textview);
		closeButton = (Button) findViewById(R.id.close_button);
		retryButton = (Button) findViewById(R.id.retry_button);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The theme must be set before the layout is inflated so that the views pick it up; any
		// other themeMode value keeps the default theme.
		if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
			setTheme(R.style.transparent_light_theme);
		}
		else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
			setTheme(R.style.transparent_dark_theme);
		}

		// Must be called before setContentView, which is why it comes ahead of building the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout layout = new RelativeLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.sending_failed, null);

		// get screen height and width
		int screenWidth = AppUtils.getScreenMetrics().widthPixels;
		int screenHeight = AppUtils.getScreenMetrics().heightPixels;

		RelativeLayout.LayoutParams params;

		// In landscape the height, the shorter side, is used, so the box keeps its portrait width:
		// on a 1920x1080 screen, 0.9 × 1080 = 972 px in either orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params = new RelativeLayout.LayoutParams((int)(screenHeight * 0.9), RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		else {
			params = new RelativeLayout.LayoutParams((int)(screenWidth * 0.9), RelativeLayout.LayoutParams.WRAP_CONTENT);
		}

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(view, params);
		setContentView(layout);

		// initialize views
		initViews();

		Intent intent = getIntent();
		// Both extras default to -1 when missing; an error code of -1 shows the generic text.
		long messageId = intent.getLongExtra("mi", -1);
		int errorCode = intent.getIntExtra("ecod", -1);

		// Loads the message together with its conversation's id, contact name and number, which
		// the text below needs.
		ContactSearch contactSearch = new ContactSearch();
		contactSearch.messageId = messageId;
		contactSearch.conversationQuery = new ContactQuery();
		contactSearch.conversationQuery.names = new ArrayList<>();
		contactSearch.conversationQuery.names.add(ConversationDao.Properties2.conversationId.columnName);
		contactSearch.conversationQuery.names.add(ConversationDao.Properties2.contactName.columnName);
		contactSearch.conversationQuery.names.add(ConversationDao.Properties2.phoneNumber.columnName);
		contactSearch.attachmentQuery = new ContactFilter();

		Collection<Message2> messages = MessageDao2.getInstance().queryMessages(contactSearch);
		// The message may have been deleted since it failed; then there is nothing to retry.
		if (messages.isEmpty()) {
			finish();
			return;
		}
		failedMessage = messages.iterator().next();

		// Shows the phone number when the conversation has no contact name.
		String contactName = (failedMessage.thread.contactName != null ? failedMessage.thread.contactName : failedMessage.thread.phoneNumber);
		// Only a radio-off failure gets its own text; every other code shares the generic message.
		if (errorCode == SmsManager.RESULT_ERROR_RADIO_OFF) {
			messageView.setText(getString(R.string.sending_failed_radio_off_message, contactName));
		}
		else {
			messageView.setText(getString(R.string.sending_failed_generic_message, contactName));
		}
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MessengerUtils.resendMessage(failedMessage);
				finish();
			}
		});
	}
}
