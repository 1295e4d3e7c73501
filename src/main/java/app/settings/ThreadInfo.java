package app.settings;

/**
 * Plain data for one conversation thread. The Integer fields are boxed, so each may be null.
 */
public class ThreadInfo {

    public String displayName;

    public String address;

    public String snippet;

    public Integer messageCount;

    public Integer accentColor;

    public Integer avatarRes;

    public ThreadInfo(String displayName, String address, String snippet, Integer messageCount, Integer accentColor, Integer avatarRes) {
        this.displayName = displayName;
        this.address = address;
        this.snippet = snippet;
        this.messageCount = messageCount;
        this.accentColor = accentColor;
        this.avatarRes = avatarRes;
    }
}
