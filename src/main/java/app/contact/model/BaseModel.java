package app.contact.model;

/**
 * Base of the query-by-example holders the caches take.
 */
public class BaseModel {
}
