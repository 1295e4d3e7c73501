/*
 * List row kinds, each mapped to a distinct view type int from 0 to 4.
 */
package app.model;

public enum ListItemType {
    SETTINGS(0),
    FOLDER(1),
    ATTACHMENT(2),
    MESSAGE(3),
    MMS_DOWNLOAD_NOTIFICATION(4);

    private final int viewType;

    ListItemType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }
}
