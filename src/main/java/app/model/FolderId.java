/*
 * The two fixed folder identifiers, the root and the trash.
 */
package app.model;

public enum FolderId {
    ROOT, TRASH
}
