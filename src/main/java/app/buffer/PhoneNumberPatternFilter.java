/*
 * Narrows PhoneNumberFilter by rejecting '+' at every position; all other characters follow the
 * parent's rule.
 */
package app.buffer;

/**
 * For the "ends with" and "contains" patterns: digits and separators only, no '+'.
 */
public class PhoneNumberPatternFilter extends PhoneNumberFilter {

    @Override
    protected boolean isAllowed(char c, int position) {
        return c != '+' && super.isAllowed(c, position);
    }
}
