package app.contact;

import java.util.Date;

/**
 * This class is used as an abstract superclass for all the entities. It provides both the id 
 * and the name of an object.
 */
public abstract class AbstractEntity {

  public boolean dirty = false;

  @Override
  public boolean equals(Object obj) {
    // if the ID is null, we have to use reference equality
    if (getId() == null) {
      // Equality and hashCode move from identity to id once the id is set. An entity put into a
      // HashSet before its id is assigned is not found afterwards.
      return super.equals(obj);
    }
    // otherwise, we use the id for "business" equality
    if (obj == null) {
      return false;
    }

    if (this == obj) {
      return true;
    }
    // Exact class match: a subclass instance with the same id is not equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AbstractEntity other = (AbstractEntity) obj;

    if (!getId().equals(other.getId())) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    if (getId() == null) {
      return super.hashCode();
    }
    final int prime = 31;
    int result = 1;
    // For id 5: 31 * 1 + 5 = 36.
    result = prime * result + getId().hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Returns whatever getName returns, including null.
    return this.getName();
  }

  /**
   * This method returns the id object for this entity.
   * @return  The id object for this entity.
   */
  public abstract Long getId();

  public abstract void setId(Long inp);

  /**
   * This method returns the name of this Entity.
   * @return  The Name of this Entity.
   */
  public abstract String getName();

  /**
   * Getter of the last revision date.
   * 
   * @return this object's last update date
   */
  public abstract Date getLastUpdateDate();

  /**
   * Setter of the last revision date.
   * 
   * @param lastUpdate
   *          this object's last update date
   */
  public abstract void setLastUpdateDate(Date lastUpdate);
}
