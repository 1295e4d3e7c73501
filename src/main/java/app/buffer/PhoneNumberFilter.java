/*
 * Phone-number input filter: each typed or pasted character is checked by isAllowed against the
 * index it would take in the field. Characters that fail are dropped. Subclasses change the
 * allowed set by overriding isAllowed.
 */
package app.buffer;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through digits and the separators space, parentheses, dash and dot, plus a '+' typed as
 * the first character.
 */
public class PhoneNumberFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            final char c = source.charAt(i);
            // dstart + i - start is the character's index in the edited text. Pasting "+1" at
            // dstart 0 checks '+' at position 0, so it is kept. Typing '+' at dstart 3 checks
            // position 3, so it is dropped.
            if (isAllowed(c, dstart + i - start)) {
                kept.append(c);
            }
        }
        // null keeps the input as typed
        return kept.length() == end - start ? null : kept;
    }

    /**
     * position is an index in the field, not in source; overrides receive the same value.
     */
    protected boolean isAllowed(char c, int position) {
        return (c >= '0' && c <= '9') || " ()-.".indexOf(c) != -1 || (c == '+' && position == 0);
    }
}
