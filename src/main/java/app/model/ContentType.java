/*
 * Kinds of message content: TEXT plus the attachment kinds and OTHER.
 */
package app.model;

public enum ContentType {
    TEXT, IMAGE, VIDEO, AUDIO, OTHER
}
