/*
 * Dialog that shows one given string in the text view of the blocked_message_content layout;
 * bindViews finds the view and onCreate fills it.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import th.com.sentsms.messenger.R;

public class MessageDialog extends BaseDialog {
    TextView contentView;
    private String message;

    public MessageDialog(String message, Context context) {
        super(context);
        this.message = message;
    }

    @Override
    protected void bindViews() {
        this.contentView = (TextView) findViewById(R.id.message_content_textview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createLayout(savedInstanceState, R.layout.blocked_message_content);

        contentView.setText(message);
    }
}
