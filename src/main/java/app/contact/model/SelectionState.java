package app.contact.model;

/**
 * APN query.
 */
public class SelectionState extends BaseModel {
    /** best ranked first */
    public boolean highestPriorityFirst;
}
