/*
 * Base for stored messages and conversations: shared fields plus equality by id and exact class,
 * falling back to instance identity when the id is null.
 */
package app.message;

import app.model.MessageBoxCode;
import app.model.FolderId;

import java.util.Date;

public abstract class Record {
    public Long id;
    public Item item;
    public String name;
    public Date date;
    public String description;
    public MessageBoxCode meta;
    public Long parentId;
    public FolderId status;
    public boolean pending;
    @Override
    public boolean equals(final Object obj) {
        if (id == null) {
            return super.equals(obj);
        }
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // The same id in different subclasses is not equal, so a Conversation and a Message2
        // sharing one id stay distinct.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Record other = (Record)obj;
        if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return super.hashCode();
        }
        final int prime = 31;
        int result = prime + id.hashCode();
        // The class name hash is mixed in to match that rule: id 5 gives 36 plus the class name's
        // hash.
        result += this.getClass().getName().hashCode();
        return result;
    }

}
