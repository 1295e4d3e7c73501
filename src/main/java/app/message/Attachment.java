/*
 * Holds one message attachment: its raw bytes, file name and content type string, filled in by the
 * constructor.
 */
package app.message;

import app.model.ContentType;

public class Attachment {
    public byte[] data;
    public String name;
    public String contentType;

    public Attachment(byte[] data, ContentType type, String name, String contentType) {
        this.data = data;
        this.name = name;
        this.contentType = contentType;
    }
}
