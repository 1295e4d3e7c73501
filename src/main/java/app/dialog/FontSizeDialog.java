/*
 * Bar progress is an offset from MIN_SIZE: progress 0 to 20 stands for 10 to 30 sp. The sample
 * text follows the bar on every change. OK reports MIN_SIZE plus progress as an Integer, so the
 * float size passed in comes back rounded and within range.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.callback.ValueCallback;

import th.com.sentsms.messenger.R;

/**
 * Font size picker: a bar from MIN_SIZE to MAX_SIZE sp and a sample text that follows it. OK hands
 * the chosen size to the callback; cancel only closes the dialog.
 */
public class FontSizeDialog extends BaseDialog {
	static final int MIN_SIZE = 10;
	static final int MAX_SIZE = 30;

	TextView sampleView;
	SeekBar sizeBar;
	Button okButton;
	Button cancelButton;
	float size;
	ValueCallback<Integer> callback;

	public FontSizeDialog(Context context, float size, ValueCallback<Integer> callback) {
		super(context);
		this.size = size;
		this.callback = callback;
	}

	@Override
	protected void bindViews() {
		sampleView = (TextView) findViewById(R.id.font_size_textview);
		sizeBar = (SeekBar) findViewById(R.id.font_size_seekbar);
		okButton = (Button) findViewById(R.id.ok_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createLayout(savedInstanceState, R.layout.font_size_dialog);

		// A max of 20 lets progress 0 to 20 cover sizes 10 to 30.
		sizeBar.setMax(MAX_SIZE - MIN_SIZE);
		// The size is rounded and shifted: 14.6 becomes 15, so progress 5. SeekBar clamps
		// out-of-range values, so a size of 40 starts at progress 20 (30 sp).
		sizeBar.setProgress(Math.round(size) - MIN_SIZE);
		// The sample follows the clamped progress rather than size, so it matches the bar.
		sampleView.setTextSize(MIN_SIZE + sizeBar.getProgress());
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also called when progress is set from code, keeping the sample in step.
				sampleView.setTextSize(MIN_SIZE + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reported size is always between MIN_SIZE and MAX_SIZE.
				callback.onValue(MIN_SIZE + sizeBar.getProgress());
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog without calling the callback.
				dismiss();
			}
		});
	}
}
