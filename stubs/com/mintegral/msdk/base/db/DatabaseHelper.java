// Stand-in for Mintegral's DatabaseHelper (its event cache database; the stand-in keeps none).
package com.mintegral.msdk.base.db;

import android.content.Context;

public class DatabaseHelper {
    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }
}
