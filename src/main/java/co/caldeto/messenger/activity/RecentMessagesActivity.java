/*
 * Lets the user tick inbox messages and adds the numbers of the ticked ones to the blacklist.
 * onCreate reads the list mode from the intent, binds the views, then fills the list. Both the OK
 * button and a confirmed back press run addCheckedNumbersToList, set RESULT_OK and finish. A back
 * press with nothing ticked closes the activity normally.
 */
package co.caldeto.messenger.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.RecentMessagesAdapter;
import app.cache.BlockedNumberDao;
import app.cache.MessageDao2;
import app.callback.IoRunnable;
import app.contact.BlacklistEntry;
import app.contact.Message2;
import app.contact.MessageDao;
import app.model.BasicColor;
import app.model.FolderType;
import app.contact.model.ContactSearch;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.util.ArrayList;
import java.util.Collection;

import th.com.sentsms.messenger.R;

/**
 * Activity that shows a select list of recent messages, from which the user can choose messages whose numbers are added to a list of numbers.
 */
public class RecentMessagesActivity extends BaseActivity {

	/**
	 * Holds the listed messages and their checked state, which both addCheckedNumbersToList and
	 * onBackPressed read.
	 */
	RecentMessagesAdapter adapter;
	View okView;
	RecyclerView messagesList;
	/**
	 * Decides which list the numbers go to; only BLACK leads to any saving here.
	 */
	BasicColor listMode;

	/**
	 * Needs messagesList, so it must run after initViews, and listMode, which the adapter
	 * receives.
	 */
	private void initMessageList() {

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		messagesList.setLayoutManager(layoutManager);

		final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.listview_divider));
		messagesList.addItemDecoration(dividerItemDecoration);

		// Asks for inbox messages only, one per conversation (the latest), newest at the top.
		ContactSearch contactSearch = new ContactSearch();
		contactSearch.names = new ArrayList<>();
		contactSearch.names.add(MessageDao.MessageProperties.messageId.columnName);
		contactSearch.type = FolderType.INBOX;
		contactSearch.latestPerConversation = true;
		contactSearch.newestFirst = true;

		Collection<Message2> messages = MessageDao2.getInstance().queryMessages(contactSearch);
		// The query result is copied into a new ArrayList before the adapter gets it.
		adapter = new RecentMessagesAdapter(new ArrayList<>(messages), listMode, this);
		messagesList.setAdapter(adapter);
	}

	/**
	 * Adds the numbers of the checked messages that are on neither the blacklist nor the whitelist
	 * to the blacklist, when the activity was opened for the blacklist.
	 */
	private void addCheckedNumbersToList() {

		runWithProgress(new IoRunnable() {

			public void run() {

				Collection<Message2> messages = adapter.getCheckedItems();
				// The skipped items are gathered first and removed after the loop, because
				// removing them from the collection while iterating over it would fail.
				Collection<Message2> ignore = new ArrayList<>();
				for (Message2 item: messages) {
					// A number already on either the blacklist or the whitelist is skipped, so it
					// is never added twice or moved from one list to the other.
					if (AppState.getBlacklistNumbers().containsKey(item.phoneNumber) || AppState.getWhitelistNumbers().containsKey(item.phoneNumber)) {
						ignore.add(item);
					}
				}
				messages.removeAll(ignore);

				if ( !messages.isEmpty()) {

					if (listMode.equals(BasicColor.BLACK)) {

						Collection<BlacklistEntry> entries = new ArrayList<>();

						// iterate over the set of messages
						for (Message2 msg: messages) {
							String phoneNumber = msg.phoneNumber;
							// A null or blank number, for example "  ", produces no entry.
							if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
								continue;
							}
							BlacklistEntry entry = new BlacklistEntry();
							entry.name = msg.thread.contactName;
							entry.phoneNumber = msg.thread.phoneNumber;
							entries.add(entry);
						}

						// All entries are saved in one call before any of them is passed on.
						BlockedNumberDao.getInstance().saveAll(entries);
						for (BlacklistEntry item: entries) {
							// Only entries that have a non-null unformatted number after saving
							// are passed to addBlacklistEntry.
							if (item.phoneNumberWithoutFormattingCharacters != null) {
								MessengerUtils.addBlacklistEntry(item);
							}
						}
						showMessage(R.string.numbers_added_to_blacklist);
					}
				}
			}
		});
	}

	@Override
	void initViews() {

		okView = findViewById(R.id.ok_view);
		messagesList = (RecyclerView) findViewById(R.id.messages_listview);
	}

	@Override
	public void onBackPressed() {

		// With nothing ticked, back acts as usual; otherwise a dialog asks whether to add the
		// numbers.
		if ( ! adapter.getCheckedItems().isEmpty()) {
			AppUtils.showDialog(R.string.add_numbers_to_list_confirmation, new IoRunnable() {
				public void run() {
					addCheckedNumbersToList();
					setResult(RESULT_OK);
					finish();
				}
			}, new IoRunnable() {
				// Declining closes the activity without saving and without setting a result.
				public void run() {
					finish();
				}
			}, true, this);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recent_messages);

		// extract listMode from intent
		String t = getIntent().getStringExtra("lstt");
		// Maps the "lstt" string extra onto the matching BasicColor constant.
		listMode = AppUtils.findByValue(BasicColor.values(), t);

		initViews();
		initMessageList();

		okView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addCheckedNumbersToList();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
