/*
 * Public fields only, each null until set: a name and address with attachment bytes, file name,
 * MIME type and AttachmentType values.
 */
package app.settings;

import app.model.AttachmentType;

public class Contact {

    public String name ;

    public String address ;

    public AttachmentType avatar;

    public byte[] imageData;

    public byte[] data;

    public String fileName;

    public String mimeType;

    public AttachmentType type;
}
