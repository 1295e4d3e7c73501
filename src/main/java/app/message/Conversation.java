/*
 * A Record subtype with no members of its own; its equality and hashing come from Record.
 */
package app.message;

public class Conversation extends Record {
	
}
