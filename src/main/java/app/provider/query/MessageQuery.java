package app.provider.query;

/**
 * Selects the system messages MessageLoader reads. The import takes every message, so it holds no
 * criteria.
 */
public class MessageQuery {
}
