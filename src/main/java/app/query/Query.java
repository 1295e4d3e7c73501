/*
 * Describes a lookup by id, name, folder, transport state, label, parent, member folders and id
 * list, with an optional Filter for finer criteria.
 */
package app.query;

import app.model.FolderId;
import app.model.MessageBoxCode;
import app.model.TransportType;

import java.util.Collection;
import java.util.List;

public class Query {
    public Long id;
    public String name;
    public FolderId owner;
    public TransportType state;
    public String label;
    public Long parentId;
    public Collection<FolderId> members;
    public List<Long> ids;
    public MessageBoxCode meta;
    public boolean flagged;
    public Filter filter;
}
