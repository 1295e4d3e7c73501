/*
 * Ways a search term can match text, ranging from exact to contains.
 */
package app.model;

public enum SearchMatchMode {
    EXACT, STARTS_WITH, ENDS_WITH, CONTAINS, EXACT_ADDRESS_WITH_LETTERS
}
