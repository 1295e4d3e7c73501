/*
 * Stores a keyword with its created, modified and last update dates, keyed by keywordFilterId.
 * KeywordFilterDao reads it through readKeyword, getCreatedDate, readModifiedDate,
 * readLastUpdateDate and readKeywordFilterId. getId, setId and assignKeywordFilterId share the key
 * field, and getName returns the keyword.
 */
package app.contact;

import java.util.Date;

public class KeywordFilter extends AbstractEntity{

    /** Not-null value. */
    public String keyword;

    /** Not-null value. */
    public Date createdDate;

    /** Not-null value. */
    public Date modifiedDate;

    public  Long keywordFilterId;

    /**
     * Has no not-null note, but KeywordFilterDao calls getTime on it without a check, so it must
     * be set before a write.
     */
    public  Date lastUpdateDate;

    public KeywordFilter() {
    }

    public KeywordFilter(Long keywordFilterId, String keyword, Date createdDate, Date modifiedDate, Date lastUpdateDate) {
        this.keywordFilterId = keywordFilterId;
        this.keyword = keyword;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.lastUpdateDate = lastUpdateDate;
    }

    @Override
    public String getName() {
        return keyword;
    }

    @Override
    public Long getId() {
        return keywordFilterId;
    }

    @Override
	public void setId(Long key) {
		this.keywordFilterId = key;
	}

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public void setLastUpdateDate(Date date) {
        this.lastUpdateDate = date;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void assignKeywordFilterId(Long keywordFilterId) {
        this.keywordFilterId = keywordFilterId;
    }

    /** Not-null value. */
    public String readKeyword() {
        return keyword;
    }

    public Long readKeywordFilterId() {
        return keywordFilterId;
    }

    public Date readLastUpdateDate() {
        return lastUpdateDate;
    }

    /** Not-null value. */
    public Date readModifiedDate() {
        return modifiedDate;
    }

}
