/*
 * Runs one write on a background thread. It takes either raw SQL with bind arguments or an update
 * of a table with values, a where clause and arguments. The three public constructors all feed the
 * private one, and a non-null sql decides which kind of write doInBackground does.
 */
package com.teltetro.audoman;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs one statement off the main thread: plain SQL, SQL with arguments, or an update of a table
 * with values, a where clause and its arguments.
 */
public class DatabaseTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String sql, table, where;
    private final ContentValues values;
    private final String[] args;

    public DatabaseTask(Context context, String sql) {
        // An empty array rather than null, since SQLiteDatabase.execSQL with bind arguments
        // rejects a null array.
        this(context, sql, new String[0]);
    }

    public DatabaseTask(Context context, String sql, String[] args) {
        this(context, sql, null, null, null, args);
    }

    public DatabaseTask(Context context, String table, ContentValues values, String where, String[] args) {
        this(context, null, table, values, where, args);
    }

    private DatabaseTask(Context context, String sql, String table, ContentValues values, String where, String[] args) {
        // The application context, so a task still running does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.sql = sql;
        this.table = table;
        this.values = values;
        this.where = where;
        this.args = args;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The update's count of changed rows is dropped; a where matching nothing is not reported.
        if (sql != null) DatabaseHelper.getInstance(context).getWritableDatabase().execSQL(sql, args);
        else DatabaseHelper.getInstance(context).getWritableDatabase().update(table, values, where, args);
        return null;
    }
}
