package app.cache;

import app.contact.ConversationKey;
import app.contact.model.BaseModel;

import java.util.Collection;

/**
 * A cache type with no underlying dao.
 */
public class PlaceholderDao extends EntityCache<ConversationKey, Object, Object> {
    static PlaceholderDao instance;

    public static PlaceholderDao getInstance() {
        return instance;
    }

    /**
     * Clears instance and returns the cleared field, so the result is null unless it is assigned
     * again.
     */
    public static PlaceholderDao reloadInstance() {
        instance = null;
        return getInstance();
    }

    protected void appendCriteria(BaseModel model, Collection selection, Collection selectionArgs, Collection order) {
        // Always throws; this type supports no query criteria.
        throw new AbstractMethodError();
    }

    protected PlaceholderDao() {
        super(null);
    }
}
