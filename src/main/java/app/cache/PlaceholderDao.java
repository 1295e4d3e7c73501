/*
 * Declares an EntityCache for ConversationKey with no backing DAO. The constructor passes null to
 * the base class, any call to appendCriteria throws AbstractMethodError, and prepare does nothing.
 */
package app.cache;

import app.contact.ConversationKey;
import app.contact.model.BaseModel;

import de.greenrobot.dao.AbstractDao;

import java.util.Collection;

public class PlaceholderDao extends EntityCache<ConversationKey, BaseModel, AbstractDao<ConversationKey, Long>> {
    static PlaceholderDao instance;

    public static PlaceholderDao getInstance() {
        return instance;
    }

    public static PlaceholderDao reloadInstance() {
        instance = null;
        return getInstance();
    }

    void appendCriteria(BaseModel model, Collection<String> selection, Collection selectionArgs, Collection<String> order) {
        throw new AbstractMethodError();
    }

    @Override
    public void prepare(ConversationKey entity) {
    }

    /**
     * Protected, so only code in this package or a subclass can create one.
     */
    protected PlaceholderDao() {
        super(null);
    }
}
