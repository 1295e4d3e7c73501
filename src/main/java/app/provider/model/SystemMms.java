/*
 * MMS row whose parts list starts empty rather than null.
 */
package app.provider.model;

import java.util.ArrayList;
import java.util.List;

public class SystemMms extends SystemMessage {
    public List<SystemMmsPart> parts = new ArrayList<>();
}
