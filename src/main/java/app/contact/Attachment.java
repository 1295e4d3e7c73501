/*
 * Holds one row of the attachment table. AttachmentDao builds instances through the seven-argument
 * constructor when reading a cursor, and binds the getters back into statements when writing.
 * After an insert, the generated key comes back through updateAttachmentId.
 */
package app.contact;

import java.util.Date;

public class Attachment extends AbstractEntity {

	public Long attachmentId;
	public long messageId;
	/**
	 * Goes into a NOT NULL BLOB column, so it must be set before the entity is inserted or
	 * updated.
	 */
	public byte[] fileBytes;
	public String fileName;
	public boolean locked;
	public int orderOfAttachment;
	public Date lastUpdateDate;

    public Attachment() {
    }

	@Override
	public void setId(Long id) {
		// Writes the same field as updateAttachmentId, which is the setter AttachmentDao calls
		// after an insert.
		this.attachmentId=id;
	}

	public void updateAttachmentId(Long attachmentId){
		this.attachmentId = attachmentId;
	}

	@Override
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public Long getAttachmentId() {
		return attachmentId;
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}

	public String getFileName() {
		return fileName;
	}

	// Attachments keep no separate creation date; this is the last update date.
	public Date getCreatedDate() {
		return lastUpdateDate;
	}

	public boolean isLocked() {
		return locked;
	}

	public long getMessageId() {
		return messageId;
	}

	public int getOrderOfAttachment() {
		return orderOfAttachment;
	}

	public Attachment(Long attachmentId, long messageId, byte[] fileBytes, String fileName, boolean locked, int orderOfAttachment, Date lastUpdateDate) {
        this.attachmentId = attachmentId;
        this.messageId = messageId;
        this.fileBytes = fileBytes;
        this.fileName = fileName;
        this.locked = locked;
        this.orderOfAttachment = orderOfAttachment;
        this.lastUpdateDate = lastUpdateDate;
    }

	@Override
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	@Override
	public String getName() {
		// The entity's display name is the file name.
		return fileName;
	}

	@Override
	public Long getId() {
		// Returns null until the entity has been inserted or has been read back from the table.
		return attachmentId;
	}
}
