/*
 * Kinds of attachment, with OTHER for anything that is not image, video or audio.
 */
package app.model;

public enum AttachmentType {
    IMAGE, VIDEO, AUDIO, OTHER
}
