/*
 * Mutable holder of blocked-message query criteria. Each getter returns its public field
 * unchanged, and there are no setters, so callers assign the fields directly.
 */
package app.contact.model;

import java.util.Date;

/**
 * Blocked message query.
 */
public class SyncRecord extends BaseModel {
    /** date at or after */
    public Date since;
    /** search text on name or number */
    public String query;
    /** newest first */
    public boolean newestFirst;

    public Date getSince() {
        return since;
    }

    public String getQuery() {
        return query;
    }

    public boolean isNewestFirst() {
        return newestFirst;
    }
}
