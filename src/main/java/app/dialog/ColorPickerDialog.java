/*
 * Shows the preset grid inherited from ColorSchemeDialog2, starting from a caller-given preset,
 * and on OK hands the current choice to a callback and closes.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.callback.IoRunnable;
import app.callback.ValueCallback;
import app.model.ColorPreset;

import th.com.sentsms.messenger.R;

public class ColorPickerDialog extends ColorSchemeDialog2 {

    /**
     * Receives the inherited selectedScheme when OK is pressed. It is called without a null check,
     * so callers must supply one.
     */
    ValueCallback<ColorPreset> listener;

    Button okButton;

    public ColorPickerDialog(Context context, ValueCallback<ColorPreset> listener, ColorPreset defaultValue) {
        super(context, defaultValue);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the inherited layout exists before ok_button is looked up below.
        super.onCreate(savedInstanceState);

        RelativeLayout buttonsLayout = findViewById(R.id.buttons_relativelayout);

        okButton = findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSafely(new IoRunnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed only after the callback returns. If onValue
                        // throws, the dismiss line is not reached.
                        listener.onValue(selectedScheme);
                        ColorPickerDialog.this.dismiss();
                    }
                });
            }
        });
    }

}
