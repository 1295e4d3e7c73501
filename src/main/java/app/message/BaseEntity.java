/*
 * Gives entities identity by id. With an id set, equality and hashing follow it; without one they
 * fall back to object identity. toString shows the label.
 */
package app.message;

import app.contact.AbstractEntity;

public abstract class BaseEntity {

    public abstract Long getId();

    public abstract String getLabel();

    @Override
    public boolean equals(final Object obj) {
        // Without an id only the same instance is equal, so two unsaved entities never match each
        // other.
        if (getId() == null) {
            return super.equals(obj);
        } else {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AbstractEntity other = (AbstractEntity)obj;
            if (!getId().equals(other.getId())) {
                return false;
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        } else {
            // Id 5 hashes to 31 + 5 = 36.
            final int prime = 31;
            int result = prime + getId().hashCode();
            return result;
        }
    }

    @Override
    public String toString() {
        return getLabel();
    }

}
