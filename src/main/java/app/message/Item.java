package app.message;

import android.graphics.Bitmap;

public class Item extends BaseEntity {
    public Long id;
    public byte[] bytes;
    public Bitmap thumbnail;
    public String path;
    public boolean selected;
    public String title;
    public Integer position;
    public String key;
    public Long ownerId;

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Besides the id, two items also need equal keys, where two null keys count as equal. The
     * class must be exactly Item, so subclasses never match.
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
            if (key == null && other.key != null) {
                return false;
            } else if (key != null && !key.equals(other.key)) {
                return false;
            }
            return true;
        }
    }

    /**
     * The key is mixed in only when present. With id 5 and no key the hash is 36; with a key it is
     * 36 * 31 plus the key's hash.
     */
    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        int hashCode = 31 + getId().hashCode();
        if (key != null) {
            hashCode = hashCode * 31 + key.hashCode();
        }
        return hashCode;
    }
}
