package co.caldeto.messenger.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import app.callback.IoRunnable;
import app.settings.AppState;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.io.FileNotFoundException;

import th.com.sentsms.messenger.R;

/**
 * Activity that gets started when a user-created backup file is opened.
 *
 */

public class RestoreActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check the intent URI for file path
		Intent intent = getIntent();
		final Uri uri = intent.getData();

		// Without a data URI there is nothing to restore, so the screen closes at once.
		if (uri == null) {
			finish();
		}
		else if ( !AppUtils.getFileName(uri).endsWith("hsmsb")) {
			AppUtils.showErrorToast(R.string.unsupported_file_type);
			// The 2500 ms delay keeps the error toast visible before the activity closes.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 2500);
		}
		else {
			// ask for confirmation, then read the contents of the file
			AppUtils.showDialog(R.string.restore_warning, new IoRunnable() {
				public void run() throws FileNotFoundException {
					// openInputStream throws FileNotFoundException when the URI cannot be opened,
					// which is why run declares it.
					MessengerUtils.importDatabase(AppState.getAppContext().getContentResolver().openInputStream(uri));
					AppUtils.showSuccessToast(R.string.data_restored);
					finish();

					// restart the activity
					Intent intent = new Intent(RestoreActivity.this, MainActivity.class);
					startActivity(intent);
				}
			}, this);
		}
	}
}
