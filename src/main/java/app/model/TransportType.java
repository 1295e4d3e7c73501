/*
 * Transport of a message, plain SMS or MMS, with no stored value.
 */
package app.model;

public enum TransportType {
    SMS, MMS
}
