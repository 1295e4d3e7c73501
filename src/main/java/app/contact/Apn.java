/*
 * Holds one row of the apn table as a mutable object whose public fields are used directly or
 * through paired accessors. ApnDao reads those accessors when it binds statements and fills every
 * field through the full constructor when it reads rows. Equality and hashing come from
 * AbstractEntity and depend on id.
 */
package app.contact;

import java.util.Date;

/** 
 * Entity mapped to table "APN". 
 */
public class Apn extends AbstractEntity {

    /**
     * Null until the row is inserted; while it is null, equals falls back to reference identity.
     */
    public Long id;
    /** Not-null value. */
    public String name;
    /** Not-null value. */
    public String mmsc;
    public String mmsProxy;
    public Integer mmsPort;
    public Integer mcc;
    public Integer mnc;
    /**
     * Primitive, so the no-argument constructor leaves it at 0 rather than null.
     */
    public int priority;
    /** Not-null value. */
    public Date lastUpdateDate;

    public Apn() {
    }

    public Apn(Long id, String name, String mmsc, String mmsProxy, Integer mmsPort, Integer mcc, Integer mnc, int priority, Date lastUpdated) {
        this.id = id;
        this.name = name;
        this.mmsc = mmsc;
        this.mmsProxy = mmsProxy;
        this.mmsPort = mmsPort;
        this.mcc = mcc;
        this.mnc = mnc;
        this.priority = priority;
        this.lastUpdateDate = lastUpdated;
    }

    public Long getKey() {
        return id;
    }

    /**
     * Setting the key switches equals and hashCode to id-based values, so an instance put in a
     * hash set before insert may not be found there afterwards.
     */
    public void setKey(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getApnName() {
        return name;
    }

    /** Not-null value. */
    public String getMmsc() {
        return mmsc;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public Integer getMmsPort() {
        return mmsPort;
    }

    public Integer getMcc() {
        return mcc;
    }

    public Integer getMnc() {
        return mnc;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void setLastUpdateDate(Date lastUpdate) {
        this.lastUpdateDate = lastUpdate;
    }

    /** Not-null value. */
    public Date getLastUpdated() {
        return lastUpdateDate;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void setId(Long id) {
        this.id = id;
    }

}
