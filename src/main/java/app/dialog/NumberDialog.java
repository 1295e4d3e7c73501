/*
 * Base dialog for entering a name and a phone number under a SearchMatchMode. onCreate hides or
 * sets the title, then picks the number field's hint, input filter or disabled state from the
 * mode. buildPattern turns the typed number into the stored pattern; subclasses attach the OK
 * action and call it. When the number field already has text, window focus moves the cursor to the
 * end of the name field.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.buffer.PhoneNumberFilter;
import app.buffer.PhoneNumberPatternFilter;
import app.exception.AppException;
import app.model.SearchMatchMode;

import th.com.sentsms.messenger.R;

public class NumberDialog extends BaseDialog {
	EditText numberEdit;
	EditText nameEdit;
	Button okButton;
	Button cancelButton;
	RelativeLayout titleLayout;
	TextView titleView;
	SearchMatchMode matchType;
	Integer titleResId;

	public NumberDialog(Context context, SearchMatchMode matchType) {
		this(context, matchType, null);
	}

	public NumberDialog(Context context, SearchMatchMode matchType,
			Integer titleResId) {
		super(context);
		this.matchType = matchType;
		this.titleResId = titleResId;
	}

	@Override
	protected void bindViews() {
		this.titleLayout = (RelativeLayout) findViewById(R.id.dialog_title_relativelayout);
		this.titleView = (TextView) findViewById(R.id.dialog_title_textview);
		this.okButton = (Button) findViewById(R.id.ok_button);
		this.cancelButton = (Button) findViewById(R.id.cancel_button);
		this.nameEdit = (EditText) findViewById(R.id.name_edittext);
		this.numberEdit = (EditText) findViewById(R.id.number_edittext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createLayout(savedInstanceState, R.layout.number_dialog);

		// A null titleResId hides the whole title bar instead of showing an empty title.
		if (titleResId == null) {
			this.titleLayout.setVisibility(View.GONE);
		} else {
			this.titleView.setText(titleResId);
		}

		// EXACT_ADDRESS_WITH_LETTERS disables the field, and EXACT and STARTS_WITH use
		// PhoneNumberFilter; ENDS_WITH and CONTAINS use PhoneNumberPatternFilter.
		if (matchType.equals(SearchMatchMode.EXACT_ADDRESS_WITH_LETTERS)) {
			numberEdit.setEnabled(false);
		} else if (!matchType.equals(SearchMatchMode.EXACT)) {
			if (matchType.equals(SearchMatchMode.STARTS_WITH)) {
				numberEdit.setHint(R.string.numbers_starting_with);
				numberEdit.setFilters(new InputFilter[] { new PhoneNumberFilter() });
			} else if (matchType.equals(SearchMatchMode.ENDS_WITH)) {
				numberEdit.setHint(R.string.numbers_ending_with);
				numberEdit
						.setFilters(new InputFilter[] { new PhoneNumberPatternFilter() });
			} else if (matchType.equals(SearchMatchMode.CONTAINS)) {
				numberEdit.setHint(R.string.numbers_containing);
				numberEdit
						.setFilters(new InputFilter[] { new PhoneNumberPatternFilter() });
			}
		} else {
			numberEdit.setFilters(new InputFilter[] { new PhoneNumberFilter() });
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NumberDialog.this.dismiss();
			}
		});
	}

	/**
	 * Every mode except EXACT strips spaces, parentheses, dashes and dots, and needs at least two
	 * characters left. STARTS_WITH "+1 (555)" becomes "\+1555.*", ENDS_WITH "12-34" becomes
	 * ".*1234", and CONTAINS "5.5" becomes ".*55.*". EXACT and EXACT_ADDRESS_WITH_LETTERS return
	 * the text unchanged.
	 */
	String buildPattern() {
		String pattern = numberEdit.getText().toString();

		if (!matchType.equals(SearchMatchMode.EXACT)) {
			String text = pattern.replaceAll("[\\s\\(\\)\\-\\.]", "");
			if (text.length() < 2) {
				throw new AppException(R.string.at_least_two_digits_required);
			}
		}

		if (matchType.equals(SearchMatchMode.STARTS_WITH)) {
			pattern = pattern.replaceAll("[\\s\\(\\)\\-\\.]", "");
			pattern = pattern.replace("+", "\\+") + ".*";
		} else if (matchType.equals(SearchMatchMode.ENDS_WITH)) {
			pattern = ".*" + pattern.replaceAll("[\\s\\(\\)\\-\\.]", "");
		} else if (matchType.equals(SearchMatchMode.CONTAINS)) {
			pattern = ".*" + pattern.replaceAll("[\\s\\(\\)\\-\\.]", "") + ".*";
		}
		return pattern;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on gaining and on losing focus; an empty number field leaves focus where it is.
		if (!numberEdit.getText().toString().isEmpty()) {
			nameEdit.requestFocus();
			nameEdit.setSelection(nameEdit.getText().toString().length());
		}
	}
}
