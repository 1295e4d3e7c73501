/*
 * Fields shared by SMS and MMS rows read from the provider. The subclasses add MMS parts or
 * nothing, and subscriptionId is boxed, so it may be null.
 */
package app.provider.model;

import java.util.Date;

import app.model.SystemMessageBox;
import app.model.SystemMessageStatus;

/**
 * One message read from the system SMS or MMS provider.
 */
public abstract class SystemMessage {
    public String address;
    public String body;
    public SystemMessageBox box;
    public SystemMessageStatus status;
    public boolean read;
    public Date date;
    public Integer subscriptionId;
}
