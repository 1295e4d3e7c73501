package app.contact.model;

/**
 * Folder query.
 */
public class MergeRecord extends BaseModel {
    /** folder_id */
    public Long rowId;
    /** root folders only */
    public boolean primary;
    /** parent_folder_id */
    public Long dataId;
    /** folder name */
    public String mimeType;
    /** deleted (trash) flag */
    public Boolean syncable;
    /** order by name */
    public boolean superPrimary;
}
