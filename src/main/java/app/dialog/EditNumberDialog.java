/*
 * Edits an existing blacklist entry in the number dialog inherited from NumberDialog. The
 * constructor turns the entry's stored match pattern back into a match mode and the plain text to
 * edit. onCreate fills the fields and focuses the number field. OK rebuilds the pattern with
 * buildPattern, queues the entry update, reloads the blacklist, notifies the caller and closes.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.cache.BlockedNumberDao;
import app.callback.IoRunnable;
import app.contact.BlacklistEntry;
import app.model.SearchMatchMode;
import app.util.AppUtils;
import app.util.MessengerUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import th.com.sentsms.messenger.R;

public class EditNumberDialog extends NumberDialog {

    private BlacklistEntry entry;
    private Runnable onSaved;
    private String displayText;

    public EditNumberDialog(Context context, BlacklistEntry entry, Runnable onSaved) {
        // EXACT is only the starting mode. The checks below overwrite matchType when a pattern
        // form is recognized. If none is, displayText stays null and the mode stays EXACT.
        super(context, SearchMatchMode.EXACT);

        this.entry = entry;
        this.onSaved = onSaved;

        // Derive the match mode and the editable text from the stored pattern
        final Pattern pattern = Pattern.compile("[^0-9\\+\\.\\*\\\\]");
        Matcher matcher = pattern.matcher(entry.phoneNumberWithoutFormattingCharacters);
        // Any character other than a digit, plus, dot, star or backslash marks a text address,
        // which is shown exactly as stored.
        if (matcher.find()) {
            displayText = entry.phoneNumberWithoutFormattingCharacters;
            matchType = SearchMatchMode.EXACT_ADDRESS_WITH_LETTERS;
        }
        else if (!entry.phoneNumberWithoutFormattingCharacters.contains(".*")) {
            displayText = entry.phoneNumber;
            matchType = SearchMatchMode.EXACT;
        }
        else if (entry.phoneNumberWithoutFormattingCharacters.matches("((\\\\\\+)?\\d+)\\.\\*")) {
            displayText = entry.phoneNumberWithoutFormattingCharacters.replaceAll("((\\\\\\+)?\\d+)\\.\\*", "$1").replace("\\", "");
            matchType = SearchMatchMode.STARTS_WITH;
        }
        else if (entry.phoneNumberWithoutFormattingCharacters.matches("\\.\\*(\\d+)\\.\\*")) {
            displayText = entry.phoneNumberWithoutFormattingCharacters.replaceAll("\\.\\*(\\d+)\\.\\*", "$1");
            matchType = SearchMatchMode.CONTAINS;
        }
        else if (entry.phoneNumberWithoutFormattingCharacters.matches("\\.\\*(\\d+)")) {
            displayText = entry.phoneNumberWithoutFormattingCharacters.replaceAll("\\.\\*(\\d+)", "$1");
            matchType = SearchMatchMode.ENDS_WITH;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nameEdit.setText(entry.name);
        numberEdit.setText(displayText);

        // After 160 ms, a synthetic down and up event at the field's corner act as a tap, and then
        // the cursor moves to the end of the text.
        numberEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                numberEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                numberEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                numberEdit.setSelection(numberEdit.getText().toString().length());
            }
        }, 160);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNumber();
            }
        });
    }

    private void saveNumber() {

        AppUtils.runSafely(new IoRunnable() {

            @Override
            public void run() {
                entry.name = nameEdit.getText().toString();
                // phoneNumber is replaced with the buildPattern result for the edited input.
                entry.phoneNumber = buildPattern();

                BlockedNumberDao.getInstance().updateAsync(entry);
                MessengerUtils.reloadBlacklist();
                // The caller is notified before the dialog closes and the success toast shows.
                onSaved.run();
                dismiss();
                showSuccessToast(R.string.number_updated);
            }
        });
    }


}
