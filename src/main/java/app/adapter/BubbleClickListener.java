/*
 * Handles a tap on a message bubble. In selection mode it toggles that message; otherwise it
 * builds the action labels and shows them in a ListDialog titled with the message text, and the
 * choice reaches ActionMenuClickListener.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.contact.Message2;
import app.model.DeliveryState;
import app.model.FolderType;
import app.dialog.ListDialog;

import th.com.sentsms.messenger.R;

import java.util.ArrayList;
import java.util.List;

class BubbleClickListener implements View.OnClickListener {

    final ConversationAdapter adapter;
    final ViewGroup group;
    final Message2 message;

    BubbleClickListener(ConversationAdapter adapter, ViewGroup group, Message2 message) {
        this.adapter = adapter;
        this.group = group;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        if (adapter.isSelectionMode()) {
            adapter.toggleSelection(group, message);
            return;
        }
        List<String> actions = new ArrayList<>();
        // Resend is offered only for a sent message whose delivery failed, and it goes first.
        if (DeliveryState.FAILED.getLabel().equals(message.status)
                && FolderType.SENT.value().equals(message.type)) {
            actions.add(adapter.context.getString(R.string.resend));
        }
        // The adapter's labels follow; the same list instance goes to both the dialog and the
        // click listener, so indexes line up.
        actions.addAll(adapter.menuItems);
        new ListDialog(actions, new ActionMenuClickListener(this, actions),
                message.text, true, adapter.context).show();
    }

}
