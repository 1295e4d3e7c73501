// Stand-in for Mintegral's ReportEventDao: the cache of unsent report events, which the stand-in never fills.
package com.mintegral.msdk.base.db;

import com.mintegral.msdk.base.entity.ReportData;

import java.util.ArrayList;
import java.util.List;

public class ReportEventDao {
    private static final ReportEventDao instance = new ReportEventDao();

    public static ReportEventDao getInstance(DatabaseHelper helper) {
        return instance;
    }

    public int getCount() {
        return 0;
    }

    public List<ReportData> getByKey(String key) {
        return new ArrayList<ReportData>();
    }
}
