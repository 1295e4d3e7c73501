/*
 * Search criteria: free text, sender, recipient, id lists to include or exclude, a thread, tags,
 * and starred and unread flags.
 */
package app.query;

import java.util.List;

public class Filter {
    public String query;
    public String sender;
    public String recipient;
    public boolean withDetails = false;
    public List<Long> includeIds;
    public List<Long> excludeIds;
    public Long threadId;
    public List<String> tags;
    public boolean starred;
    public boolean unread;
}
