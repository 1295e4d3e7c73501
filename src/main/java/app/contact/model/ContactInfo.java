/*
 * Mutable holder of blacklist query criteria. The public fields and the accessors reach the same
 * storage, so assigning number directly or calling setNumber has the same effect. Only number has
 * a setter; the other criteria are assigned as fields.
 */
package app.contact.model;

/**
 * Blacklist query.
 */
public class ContactInfo extends BaseModel {
    /** exact normalized number */
    public String number;
    /** number LIKE */
    public String partialNumber;
    /** number NOT LIKE */
    public String excludedNumber;
    /** search text on name or number */
    public String query;
    /** newest first */
    public boolean newestFirst;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPartialNumber() {
        return partialNumber;
    }

    public String getExcludedNumber() {
        return excludedNumber;
    }

    public String getQuery() {
        return query;
    }

    public boolean isNewestFirst() {
        return newestFirst;
    }
}
