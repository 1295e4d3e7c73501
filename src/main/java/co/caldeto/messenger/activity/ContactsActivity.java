/*
 * Shows the phone's contacts in a checkable RecyclerView and saves the checked ones on OK.
 * onCreate reads the list mode from the "lstt" extra, sets the layout, then binds the views and
 * the adapter. The OK handler calls saveCheckedContacts, then returns RESULT_OK and finishes.
 */
package co.caldeto.messenger.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CheckableContactAdapter;
import app.cache.BlockedNumberDao;
import app.callback.IoRunnable;
import app.contact.BlacklistEntry;
import app.contact.lookup.ContactLookup;
import app.message.Item;
import app.model.BasicColor;
import app.query.Filter;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.util.ArrayList;
import java.util.Collection;

import th.com.sentsms.messenger.R;

/**
 * Checkable list of the phone's contacts, from which the user picks numbers to add to a list of
 * numbers. Numbers already on a list are shown disabled.
 */
public class ContactsActivity extends BaseActivity {

	CheckableContactAdapter adapter;
	View okView;
	RecyclerView contactsList;
	BasicColor listMode;

	/**
	 * Adds the numbers of the checked contacts to the blacklist, when the activity was opened for
	 * the blacklist.
	 */
	private void saveCheckedContacts() {
		runSafely(new IoRunnable() {
			public void run() {
				// Only the BLACK mode saves anything. For any other mode, or a null one, nothing
				// is written and no message is shown.
				if (!BasicColor.BLACK.equals(listMode)) {
					return;
				}
				Collection<BlacklistEntry> entries = new ArrayList<>();
				for (Item item : adapter.getCheckedContacts()) {
					BlacklistEntry entry = new BlacklistEntry();
					entry.name = item.title;
					entry.phoneNumber = item.phoneNumber;
					entries.add(entry);
				}
				// With no checked contacts there is no write and no message.
				if (entries.isEmpty()) {
					return;
				}
				// All entries are written in one call before the per-entry step below. After that
				// write, only entries whose normalized number is set are passed to MessengerUtils.
				BlockedNumberDao.getInstance().saveAll(entries);
				for (BlacklistEntry entry : entries) {
					if (entry.phoneNumberWithoutFormattingCharacters != null) {
						MessengerUtils.addBlacklistEntry(entry);
					}
				}
				showMessage(R.string.numbers_added_to_blacklist);
			}
		});
	}

	@Override
	void initViews() {
		okView = findViewById(R.id.ok_view);
		contactsList = (RecyclerView) findViewById(R.id.contacts_listview);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts);

		listMode = AppUtils.findByValue(BasicColor.values(), getIntent().getStringExtra("lstt"));

		// initViews looks views up with findViewById, so it needs the layout set above.
		initViews();

		contactsList.setLayoutManager(new LinearLayoutManager(this));
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.listview_divider));
		contactsList.addItemDecoration(dividerItemDecoration);

		adapter = new CheckableContactAdapter(this, ContactLookup.queryContacts(new Filter()), listMode);
		contactsList.setAdapter(adapter);

		okView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCheckedContacts();
				// RESULT_OK is set even when nothing was saved or the mode is not BLACK.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
