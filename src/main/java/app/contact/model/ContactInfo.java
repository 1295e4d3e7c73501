package app.contact.model;

/**
 * Blacklist query.
 */
public class ContactInfo extends BaseModel {
    /** exact normalized number */
    public String displayName;
    /** number LIKE */
    public String lookupKey;
    /** number NOT LIKE */
    public String phone;
    /** search text on name or number */
    public String email;
    /** newest first */
    public boolean favorite;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
