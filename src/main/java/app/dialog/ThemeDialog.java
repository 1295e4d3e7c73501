/*
 * Color picker that applies the chosen ColorPreset either to one Conversation, through its color
 * and orderOfColor fields, or to a collection of records, through setTitle and setSortOrder. It
 * reuses the ColorSchemeDialog2 grid and its selectedScheme, and adds OK and reset buttons. Each
 * button writes the values, runs the optional callback and then closes the dialog.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.contact.AbstractRecord;
import app.contact.Conversation;
import app.model.ColorPreset;
import app.util.AppUtils;

import java.util.Collection;

import th.com.sentsms.messenger.R;

public class ThemeDialog extends ColorSchemeDialog2 {

    Button okButton;
    Button resetButton;
    Conversation conversation;
    Collection<AbstractRecord> records;
    Runnable callback;

    public ThemeDialog(Context context, Collection<AbstractRecord> records, Runnable callback) {
        // A preset is preselected only for exactly one record, matched on its title; for a null
        // collection or any other size the grid starts with no highlight.
        super(context,
                records != null && records.size() == 1 ?
                        AppUtils.findByValue(ColorPreset.values(), records.iterator().next().getTitle()) : null);

        this.records = records;
        this.callback = callback;
    }

    /**
     * conversation must be non-null; its colour is read here.
     */
    public ThemeDialog(Context context, Conversation conversation, Runnable callback) {
        super(context, AppUtils.findByValue(ColorPreset.values(), conversation.color));
        this.conversation = conversation;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up only after super.onCreate has set the layout.
        okButton = (Button) findViewById(R.id.ok_button);
        resetButton = (Button) findViewById(R.id.reset_button);

        // reset is offered for a single conversation, or when every selected record has a colour
        boolean enabled = conversation != null;
        // An empty records collection skips the loop and leaves reset enabled.
        if (!enabled) {
            enabled = true;
            for (AbstractRecord r : records) {
                if (r.getTitle() == null) {
                    enabled = false;
                    break;
                }
            }
        }
        // The reset button is only ever made visible here and never hidden.
        if (enabled) {
            resetButton.setVisibility(View.VISIBLE);
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conversation != null) {
                    conversation.color = null;
                    conversation.orderOfColor = null;
                }
                else {
                    for (AbstractRecord r : records) {
                        r.setTitle(null);
                        r.setSortOrder(null);
                    }
                }
                if (callback != null)
                    callback.run();
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conversation != null) {
                    // If no swatch was preselected or tapped, OK clears the colour, just as reset
                    // does.
                    if (selectedScheme != null) {
                        conversation.color = selectedScheme.value();
                        conversation.orderOfColor = selectedScheme.getOrder();
                    }
                    else {
                        conversation.color = null;
                        conversation.orderOfColor = null;
                    }
                }
                else {
                    for (AbstractRecord r : records) {
                        if (selectedScheme != null) {
                            r.setTitle(selectedScheme.value());
                            r.setSortOrder(selectedScheme.getOrder());
                        }
                        else {
                            r.setTitle(null);
                            r.setSortOrder(null);
                        }
                    }
                }

                if (callback != null)
                    callback.run();
                dismiss();
            }
        });

    }
}
