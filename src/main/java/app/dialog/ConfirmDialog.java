/*
 * Yes/no confirmation dialog that shows a string resource, styled light or dark from the stored
 * theme mode and shown as soon as it is constructed. The yes button runs onYes and the no button
 * runs the optional onNo, each inside runSafely, and each then closes the dialog.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.callback.IoRunnable;
import app.model.ThemeMode;
import app.settings.AppState;

import java.io.IOException;

import th.com.sentsms.messenger.R;

public class ConfirmDialog extends BaseDialog {

    TextView messageView;

    Button yesButton;
    Button noButton;

    int messageResId;

    IoRunnable onYes;
    IoRunnable onNo;

    public ConfirmDialog(final int messageResId, final IoRunnable onYes, Context context) {
        // Delegates with no onNo callback, so No only closes the dialog.
        this(messageResId, onYes, null, false, context);
    }

    @Override
    protected void bindViews() {

        messageView = findViewById(R.id.confirm_message_textview);

        yesButton = (Button) findViewById(R.id.yes_button);
        noButton = (Button) findViewById(R.id.no_button);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createLayout(savedInstanceState, R.layout.confirm_dialog);

        messageView.setText(messageResId);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSafely(new IoRunnable() {
                    @Override
                    public void run() throws IOException {
                        // onYes is called without a null check, so it is required. If it throws,
                        // dismiss is skipped and the dialog stays open.
                        onYes.run();
                        ConfirmDialog.this.dismiss();
                    }
                });
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSafely(new IoRunnable() {
                    @Override
                    public void run() throws IOException {
                        if (onNo != null) {
                            onNo.run();
                        }
                        ConfirmDialog.this.dismiss();
                    }
                });
            }
        });
    }

    public ConfirmDialog(int messageResId, IoRunnable onYes, IoRunnable onNo, boolean isDarkTheme, Context context) {
        // The light style is used only when the stored mode string equals LIGHT's value. Any other
        // value, null included, gives the dark style.
        super(context, ThemeMode.LIGHT.value().equals(AppState.getConfigStore().themeMode) ?
                R.style.dialog_light_theme : R.style.dialog_dark_theme);
        this.messageResId = messageResId;
        this.onYes = onYes;
        this.onNo = onNo;
        // The fields are assigned before show, because showing runs onCreate, which reads
        // messageResId and wires the callbacks.
        show();
    }
}
