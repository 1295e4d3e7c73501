/*
 * Folder kinds. MessageInfoDialog compares a message's type with SENT.value() to choose between To
 * and From.
 */
package app.model;

public enum FolderType implements Valued<String> {
    INBOX("inbox"),
    SENT("sent"),
    DRAFT("draft");

    private final String value;

    FolderType(String value) {
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }
}
