package co.caldeto.messenger.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.cache.MessageDao;
import app.contact.Conversation;
import app.contact.ConversationDao;
import app.contact.model.ContactQuery;
import app.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A class used to open a message composing screen based on a Uri.
 *
 */
public class SendMessageActivity extends BaseActivity {

	/**
	 * Extracts the message body from the Sms Uri.
	 *
	 * @param uri the Uri extracted from the intent.
	 *
	 * @return returns the value of the message body parameter if specified in the Uri, or null.
	 */
	private String extractBody(Uri uri) {

		// Returns the first "body=" parameter, URL-decoded; for an encoded scheme-specific part
		// "555?body=hi+there" the result is "hi there", because URLDecoder turns '+' into a space.
		if (uri == null) {
			return null;
		}

		String body = null;
		String uriString = uri.getEncodedSchemeSpecificPart();
		// No "?" means the Uri carries no parameters and therefore no body.
		if ( ! uriString.contains("?")) {
			return body;
		}

		String params = uriString.substring(uriString.indexOf('?') + 1);
		String pairs[] = params.split("&");
		for (String item: pairs) {
			if (item.startsWith("body=")) {
				try {
					// The break keeps the first body pair when there are several; on a decoding
					// failure the loop moves on to the next pair.
					body = URLDecoder.decode(item.substring(5), "UTF-8"); break;
				} catch (UnsupportedEncodingException e) {
					continue;
				}
			}
		}
		return body;
	}
	
	/**
	 * Returns the Uri with the schemespecific part stripped off any parameters following the "?" character.
	 *
	 * @param uri the Uri extracted from the intent.
	 *
	 * @return the recipient phone number extracted from the Uri.
	 */
	public static String getRecipient(Uri uri) {
		// The uri must be non-null; "555?body=x" gives "555", and a part without "?" is returned
		// whole.
		String uriString = uri.getSchemeSpecificPart();
		int index = uriString.indexOf('?');
		return ((index != -1) ? uriString.substring(0, index) : uriString);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();

		if (uri == null) {
			finish();
		}
		else {
			String recipient = getRecipient(uri);
			String content = extractBody(uri);

			if (recipient == null) {
				finish();
			}
			else {
				Intent intent = new Intent(this, ConversationActivity.class);
				ContactQuery filter = new ContactQuery();
				filter.number = recipient;

				filter.names = new ArrayList<>();
				filter.names.add(ConversationDao.Properties2.conversationId.columnName);
				filter.names.add(ConversationDao.Properties2.phoneNumber.columnName);

				Collection<Conversation> convs = MessageDao.getInstance().queryEntities(filter);

				Conversation conv;
				// An existing conversation is reused (the first match); otherwise a new one is
				// made for the number.
				if ( ! convs.isEmpty()) {
					conv = convs.iterator().next();
				}
				else {
					conv = new Conversation();
					conv.phoneNumber = recipient;
					conv.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(recipient);

					MessageDao.getInstance().saveAsync(conv);
				}
				// conversationId is unboxed here, so it must be non-null in both branches.
				intent.putExtra("coni", conv.conversationId.longValue());
				intent.putExtra("pnum", recipient);

				// pass the message body along if the Uri contains one
				if (content != null) {
					intent.putExtra(Intent.EXTRA_TEXT, content);
				}
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	void initViews() {}
}
