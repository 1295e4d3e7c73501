/*
 * Shows one message in a transparent-themed, title-less window. The message box is centered at 90%
 * of the screen height in landscape or 90% of the width in portrait. onCreate reads the sender,
 * text and date from the "madrs", "mtxt" and "mdat" extras into fields. The Save listener later
 * reuses those fields to look up or create the sender's conversation through
 * SmsReceiver.findOrCreateConversation before storing the message.
 */
package co.caldeto.messenger.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.settings.AppState;
import app.cache.MessageDao2;
import app.contact.Conversation;
import app.contact.Message2;
import app.model.DeliveryState;
import app.model.FolderType;
import app.model.MessageType;
import app.model.ThemeMode;
import app.mms.push.SmsReceiver;
import app.util.AppUtils;

import java.util.Date;

import th.com.sentsms.messenger.R;

/**
 * Dialog-style screen for one message whose sender, text and date arrive as intent extras. Close
 * just finishes; Save builds a Message2 and hands it to MessageDao2.saveAsync before finishing.
 */
public class CarrierMessageActivity extends BaseActivity {

	TextView titleTextView;
	TextView messageTextView;
	Button saveButton;
	Button closeButton;

	/**
	 * Filled from the intent in onCreate and read again when Save is tapped.
	 */
	String senderAddress;
	String messageBody;
	Date messageDate;

	@Override
	void initViews() {
		titleTextView = (TextView) findViewById(R.id.title_textview);
		messageTextView = (TextView) findViewById(R.id.message_textview);
		closeButton = (Button) findViewById(R.id.close_button);
		saveButton = (Button) findViewById(R.id.save_button);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before the layout is inflated so the inflated views pick it up. With
		// any other themeMode, the theme declared for the activity stays in effect.
		if (ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode)) {
			this.setTheme(R.style.transparent_light_theme);
		} else if (ThemeMode.DARK.value().equals(AppState.getConfigStore().themeMode)) {
			this.setTheme(R.style.transparent_dark_theme);
		}
		// Android only accepts requestWindowFeature before content is added, so this must stay
		// ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Parent view
		RelativeLayout main = new RelativeLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View regularContent = inflater.inflate(R.layout.carrier_message,
				null);

		// Width, height
		int width = AppUtils.getScreenMetrics().widthPixels;
		int height = AppUtils.getScreenMetrics().heightPixels;
		double msgBoxWidth;
		// Example: a portrait width of 1080 px gives a 972 px box.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			msgBoxWidth = height * 0.90;
		} else {
			msgBoxWidth = width * 0.90;
		}

		// Add the view
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) msgBoxWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		main.addView(regularContent, params);

		setContentView(main);
		initViews();

		// Message details
		this.senderAddress = this.getIntent().getStringExtra("madrs");
		this.messageBody = this.getIntent().getStringExtra("mtxt");
		// A missing "mdat" extra yields -1, which is one millisecond before the epoch.
		this.messageDate = new Date(this.getIntent().getLongExtra("mdat", -1));

		titleTextView.setText(this.senderAddress);
		messageTextView.setText(this.messageBody);

		// Close
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

		// Save
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {

				// Find corresponding contact
				String phoneNumberWithoutFormattingChars = AppUtils.normalizePhoneNumber(senderAddress);
				Conversation sender = SmsReceiver.findOrCreateConversation(senderAddress, phoneNumberWithoutFormattingChars);

				Message2 message = new Message2();
				message.conversationId = sender.conversationId;
				message.phoneNumber = sender.phoneNumberWithoutFormattingCharacters;
				message.contactName = sender.contactName;
				message.text = messageBody;
				// Saved as an already-read inbox SMS with a success delivery status.
				message.type = FolderType.INBOX.value();
				message.status = DeliveryState.SUCCESS.getLabel();
				message.serviceType = MessageType.SMS.value();
				message.read = true;
				message.date = messageDate;

				// Database query
				MessageDao2.getInstance().saveAsync(message);

				// finish is called as soon as saveAsync returns.
				finish();
			}
		});
	}
}
