package app.contact.model;

/**
 * Folder query.
 */
public class MergeRecord extends BaseModel {
    /** folder_id */
    public Long folderId;
    /** root folders only */
    public boolean rootOnly;
    /** parent_folder_id */
    public Long parentFolderId;
    /** folder name */
    public String folderName;
    /** deleted (trash) flag */
    public Boolean deleted;
    /** order by name */
    public boolean orderByName;
}
