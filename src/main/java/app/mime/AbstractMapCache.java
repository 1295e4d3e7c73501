package app.mime;

import java.util.HashMap;

/**
 * A base class for a Map-based caching mechanism.
 */
public abstract class AbstractMapCache<K,V> {

    /**
     * Protected, so only subclasses can run this constructor.
     */
    protected AbstractMapCache() {
        // the map is created but not kept
        new HashMap<K,V>();
    }
}
