/*
 * One MMS part: file name, MIME type and raw bytes.
 */
package app.provider.model;

public class SystemMmsPart {
    public String fileName;
    public String mimeType;
    public byte[] data;
}
