/*
 * Declares the contract for records held in a folder: subclasses supply the title, creation date,
 * priority, color and sort-order accessors on top of AbstractEntity.
 */
package app.contact;

import java.util.Date;

public abstract class AbstractRecord extends AbstractEntity {

    public abstract Long getFolderId();

    public abstract String getTitle();
    public abstract void setTitle(String value);

    public abstract Date getCreatedDate();

    public abstract void setSortOrder(Integer value);

    public abstract void setPriority(Integer value);

    public abstract Integer getPriority();

    public abstract Integer getColor();
    
    /**
     * Every new instance starts with this flag set to true.
     */
    public boolean enabled = true;
}
