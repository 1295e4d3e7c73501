/*
 * Dialog that adds a blocked number. It reuses NumberDialog's name and number fields and match
 * mode, fills them with the optional initial values, and on OK turns the input into a
 * BlacklistEntry: the name as typed and the pattern from buildPattern. The entry is queued with
 * BlockedNumberDao.saveAsync, passed to MessengerUtils.addBlacklistEntry and to the optional
 * listener, then a success toast is shown and the dialog closes.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.cache.BlockedNumberDao;
import app.callback.Callback;
import app.callback.IoRunnable;
import app.contact.BlacklistEntry;
import app.model.SearchMatchMode;
import app.util.MessengerUtils;

import th.com.sentsms.messenger.R;

public class AddBlockedNumberDialog extends NumberDialog {
	private String initialName;
	private String initialNumber;

	Callback<BlacklistEntry> listener;

	public AddBlockedNumberDialog(Context context, Callback listener,
                                  SearchMatchMode matchType) {
		this(context, listener, null, null, null, matchType);
	}

	public AddBlockedNumberDialog(Context context, Callback listener,
                                  Integer titleResId, String initialName, String initialNumber,
                                  SearchMatchMode matchType) {
		super(context, matchType, titleResId);
		this.listener = listener;
		this.initialName = initialName;
		this.initialNumber = initialNumber;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nameEdit.setText(initialName);
		numberEdit.setText(initialNumber);

		// Runs only when no initial number was given. The DOWN and UP events are sent at
		// coordinates (0, 0), 160 ms after onCreate.
		if (numberEdit.getText().toString().isEmpty()) {
			// simulate a tap so the number field gets focus and the keyboard opens
			numberEdit.postDelayed(new Runnable() {
				@Override
				public void run() {
					numberEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					numberEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 160);
		}

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToBlacklist();
			}
		});
	}

	/**
	 * buildPattern throws AppException when the mode needs at least two characters and fewer were
	 * entered. In that case nothing is saved, the listener is not called and the dialog stays
	 * open. Whatever runSafely does with the exception decides what the user sees.
	 */
	private void addToBlacklist() {
		runSafely(new IoRunnable() {
			@Override
			public void run() {
				BlacklistEntry entry = new BlacklistEntry();
				entry.name = AddBlockedNumberDialog.this.nameEdit.getText()
						.toString();
				entry.phoneNumber = AddBlockedNumberDialog.this.buildPattern();

				BlockedNumberDao.getInstance().saveAsync(entry);

				MessengerUtils.addBlacklistEntry(entry);

				if (listener != null)
					listener.onResult(entry);

				BaseDialog.showSuccessToast(R.string.number_added_to_blacklist);
				dismiss();
			}
		});

	}
}
