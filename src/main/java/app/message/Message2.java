/*
 * A Record that also carries a mutable list of attachments, starting empty.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

public class Message2 extends Record {
	public List<Attachment> attachments = new ArrayList<Attachment>();
}
