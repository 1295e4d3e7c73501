package app.contact.model;

/**
 * Settings query.
 */
public class RawContactRef extends BaseModel {
    /** settings_id */
    public Long settingsId;
}
