package app.contact.model;

/**
 * Trash listing query.
 */
public class DataRowRef extends BaseModel {
    /** parent folder */
    public Long parentFolderId;
}
