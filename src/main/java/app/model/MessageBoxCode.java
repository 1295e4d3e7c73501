/*
 * Message boxes as plain constants, without the provider codes that SystemMessageBox carries.
 */
package app.model;

public enum MessageBoxCode {
    INBOX, SENT, DRAFT, OUTBOX, FAILED
}
