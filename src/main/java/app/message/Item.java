package app.message;

import android.graphics.Bitmap;

public class Item extends BaseEntity {
    public Long id;
    public byte[] photo;
    public Bitmap thumbnail;
    public String normalizedNumber;
    public boolean detailsLoaded;
    public String title;
    public Integer version;
    public String phoneNumber;
    public Long contactId;

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Besides the id, two items also need equal phone numbers, where two null numbers count as
     * equal. The class must be exactly Item, so subclasses never match.
     */
    public boolean equals(final Object object) {
        if (getId() == null) {
            return super.equals(object);
        } else {
            if (object == null) {
                return false;
            }
            if (this == object) {
                return true;
            }
            if (Item.class != object.getClass()) {
                return false;
            }
            final Item other = (Item)object;
            if (!getId().equals(other.getId())) {
                return false;
            }
            if (phoneNumber == null && other.phoneNumber != null) {
                return false;
            } else if (phoneNumber != null && !phoneNumber.equals(other.phoneNumber)) {
                return false;
            }
            return true;
        }
    }

    /**
     * The phone number is mixed in only when present. With id 5 and no number the hash is 36; with
     * a number it is 36 * 31 plus the number's hash.
     */
    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        int hashCode = 31 + getId().hashCode();
        if (phoneNumber != null) {
            hashCode = hashCode * 31 + phoneNumber.hashCode();
        }
        return hashCode;
    }
}
