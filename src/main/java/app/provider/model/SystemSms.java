/*
 * SMS row that adds nothing to the shared fields.
 */
package app.provider.model;

public class SystemSms extends SystemMessage {
}
