/*
 * Builds a filtered conversation list and hands the user's choice, with the shared text and file
 * paths, to the adapter. onCreate reads the EXTRA_TEXT and "fpl" extras, binds the views, and
 * loads the list once; every edit of the search field reloads it. When a result comes back under
 * request code 7000000, its code and data are passed to this activity's caller and the activity
 * finishes.
 */
package co.caldeto.messenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ConversationContactAdapter;
import app.cache.MessageDao;
import app.contact.Conversation;
import app.contact.ConversationDao;
import app.contact.model.ContactQuery;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import th.com.sentsms.messenger.R;

/**
 * Picks the conversation for a new or forwarded message. Typing filters the conversations by name
 * or number; a typed number without a conversation gets a "new message to" row on top. The shared
 * text and file paths are handed to the conversation, and its result is passed back.
 */
public class ContactsOfConversationsActivity extends BaseActivity {

	View backView;
	EditText searchInput;
	RecyclerView contactsList;
	String shareText;
	ArrayList<String> pathList;

	@Override
	void initViews() {
		backView = findViewById(R.id.back_view);
		searchInput = (EditText) findViewById(R.id.search_edittext);
		contactsList = (RecyclerView) findViewById(R.id.contacts_listview);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_of_conversations);

		// Either extra may be absent, which leaves shareText or pathList null for the adapter.
		shareText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		pathList = getIntent().getStringArrayListExtra("fpl");

		initViews();

		contactsList.setLayoutManager(new LinearLayoutManager(this));
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.listview_divider));
		contactsList.addItemDecoration(dividerItemDecoration);

		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// The list reloads after every change, one character at a time, and each reload
			// replaces the adapter.
			public void afterTextChanged(Editable editable) {
				loadContacts();
			}
		});
		loadContacts();
	}

	/**
	 * Only the ids are read here; the adapter loads names, numbers and photos as rows come into
	 * view.
	 */
	private void loadContacts() {
		// The text is trimmed so that leading or trailing spaces neither change the search nor
		// defeat the phone number check.
		String text = searchInput.getText().toString().trim();
		ContactQuery query = new ContactQuery();
		query.names = new ArrayList<>();
		query.names.add(ConversationDao.Properties2.conversationId.columnName);
		query.query = text;
		query.orderByName = true;
		List<Conversation> items = new ArrayList<>(MessageDao.getInstance().queryEntities(query));

		// For text that looks like a phone number, a second query by exact number decides whether
		// a new row is needed. For example, typing a number that has no conversation puts that
		// number at row 0, above any name matches.
		if (AppUtils.isPhoneNumber(text)) {
			ContactQuery exact = new ContactQuery();
			exact.names = query.names;
			exact.number = text;
			if (MessageDao.getInstance().queryEntities(exact).isEmpty()) {
				// No id yet: the adapter stores it as a new conversation when it is tapped.
				Conversation conversation = new Conversation();
				conversation.phoneNumber = text;
				conversation.phoneNumberWithoutFormattingCharacters = AppUtils.normalizePhoneNumber(text);
				items.add(0, conversation);
			}
		}
		// A new adapter on each call drops the old rows and the scroll position.
		contactsList.setAdapter(new ConversationContactAdapter(this, items, items, shareText, pathList));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are ignored here, and this activity stays open.
		if (requestCode == 7000000) {
			setResult(resultCode, data);
			finish();
		}
	}
}
