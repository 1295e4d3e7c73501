package app.contact.model;

import java.util.Date;

/**
 * Blocked message query.
 */
public class SyncRecord extends BaseModel {
    /** date at or after */
    public Date lastContacted;
    /** search text on name or number */
    public String label;
    /** newest first */
    public boolean pinned;

    public Date getLastContacted() {
        return lastContacted;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPinned() {
        return pinned;
    }
}
