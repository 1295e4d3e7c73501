/*
 * Gives an enum a stored value of type U through value().
 */
package app.model;

public interface Valued<U> {
    U value();
}
