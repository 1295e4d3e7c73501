/*
 * Keeps one lazily built APN cache over the shared DAO session and adds two APN queries: the
 * largest stored priority, and an optional descending priority sort for filtered queries. APN
 * entities need no preparation before saving.
 */
package app.cache;

import android.database.Cursor;

import app.contact.Apn;
import app.contact.ApnDao;
import app.contact.model.SelectionState;

import java.util.Collection;
import java.util.Locale;

/**
 * Cache over the APN table. It gets its DAO from store.getApnDao().
 */
public class ApnCache extends EntityCache<Apn, SelectionState, ApnDao> {

    private static ApnCache instance;

    public ApnCache(ApnDao apnDao) {
        super(apnDao);
    }

    public static ApnCache getInstance() {
        if (instance == null) {
            instance = new ApnCache(store.getApnDao());
        }

        return instance;
    }

    public static ApnCache reset() {
        instance = null;

        return getInstance();
    }

    /**
     * MAX always yields exactly one row, even on an empty table, so moveToFirst lands on that row;
     * getInt then reads its single column.
     */
    public int getMaxPriority() {
        String sql = String.format(Locale.ENGLISH, "SELECT MAX(%s) FROM %s", ApnDao.ApnProperties.priority.columnName, "apn");
        Cursor cursor = store.getDatabase().rawQuery(sql, null);

        cursor.moveToFirst();

        int maxPriority = cursor.getInt(0);

        cursor.close();

        return maxPriority;
    }

    @Override
    public void prepare(Apn apn) {
    }

    @Override
    void appendCriteria(SelectionState criteria, Collection<String> predicates, Collection parameters, Collection<String> sortOrders) {
        // Only a sort order is added, never a predicate or parameter, so every APN row is still
        // returned.
        if (criteria.highestPriorityFirst) {
            sortOrders.add(String.format(Locale.ENGLISH, "%s DESC", ApnDao.ApnProperties.priority.columnName));
        }
    }
}
