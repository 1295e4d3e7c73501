/*
 * Represents one row of the folder table, and FolderDao reads and writes it through the read* and
 * isDeleted accessors. The key folderId is shared by getId, getFolderId, readFolderId, setId and
 * assignFolderId. getName returns folderName, and the other AbstractRecord accessors map onto
 * folder columns as the class comment lists.
 */
package app.contact;

import java.util.Date;

/**
 * The shared accessors map onto folder columns. setPriority and getPriority use priority, getTitle and
 * setTitle use color, and setSortOrder and getColor use orderOfColor.
 */
public class Folder extends AbstractRecord{

    public String color;

    /** Not-null value. */
    public Date createdDate;

    /** Not-null value. */
    public boolean deleted;

    /**
     * Stays null until set or assigned after an insert; FolderDao binds it only when it is
     * non-null, so a null value lets the database's AUTOINCREMENT choose the id.
     */
    public  Long folderId;

    /** Not-null value. */
    public String folderName;

    /**
     * Has no not-null note, but FolderDao.bindValues calls getTime on it without a check, so it
     * must be set before the folder is written.
     */
    public  Date lastUpdateDate;

    /**
     * Backs both setSortOrder and getColor: after setSortOrder(3), getColor returns 3.
     */
    public  Integer orderOfColor;

    /**
     * A nullable id of another folder; nothing in this class checks that such a folder exists.
     */
    public Long parentFolderId;

    public  Integer priority;

    public Folder() {
    }

    /**
     * The arguments follow the column order of the folder table, which FolderDao.readEntity relies
     * on when it passes cursor values by position.
     */
    public Folder(Long folderId, Long parentFolderId, String folderName, Date createdDate, boolean deleted, String color, Integer orderOfColor, Integer priority, Date lastUpdateDate) {
        this.folderId = folderId;
        this.parentFolderId = parentFolderId;
        this.folderName = folderName;
        this.createdDate = createdDate;
        this.deleted = deleted;
        this.color = color;
        this.orderOfColor = orderOfColor;
        this.priority = priority;
        this.lastUpdateDate = lastUpdateDate;
    }

    @Override
    public String getName() {
        return folderName;
    }

    @Override
    public Long getId() {
        return folderId;
    }

    @Override
	public void setId(Long key) {
		this.folderId = key;
	}

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public void setLastUpdateDate(Date date) {
        this.lastUpdateDate = date;
    }

    @Override
    public void setPriority(Integer value) {
        priority = value;
    }

    @Override
    public String getTitle() {
        return color;
    }

    @Override
    public void setTitle(String name) {
        this.color = name;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public Long getFolderId() {
        return folderId;
    }

    @Override
    public void setSortOrder(Integer sortOrder) {
        orderOfColor = sortOrder;
    }

    @Override
    public Integer getColor() {
        return orderOfColor;
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

    public void assignFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String readColor() {
        return color;
    }

    /** Not-null value. */
    public Date readCreatedDate() {
        return createdDate;
    }

    /** Not-null value. */
    public boolean isDeleted() {
        return deleted;
    }

    public Long readFolderId() {
        return folderId;
    }

    /** Not-null value. */
    public String readFolderName() {
        return folderName;
    }

    public Date readLastUpdateDate() {
        return lastUpdateDate;
    }

    public Integer readOrderOfColor() {
        return orderOfColor;
    }

    public Long readParentFolderId() {
        return parentFolderId;
    }

    public Integer readPriority() {
        return priority;
    }

}
