/*
 * Plain holder for one MMS part: its name, MIME type and raw bytes.
 */
package app.mms;

public class MmsPart {

    public String name;

    public String contentType;

    public byte[] data;
}
