/*
 * Collects a table, AND-joined where clauses with their arguments, and column rewrites, then runs
 * query, update or delete with them. Calls accumulate on one instance. table must be set before
 * running anything, and where calls must supply their arguments in placeholder order.
 */
package com.pritatix.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the table, where clause and projection of one provider call. Each where clause is kept in
 * parentheses and the clauses are joined with AND.
 */
public class SelectionBuilder {

    private String mTable;
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    /**
     * Arguments are kept in call order so they line up with the ? placeholders across all clauses.
     */
    private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            // Arguments with no clause would have no placeholders to bind to.
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // Each clause is wrapped in parentheses so an OR inside it cannot bind across the AND:
        // where("a=? OR b=?", "1", "2").where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with
        // arguments 1, 2, 3.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public SelectionBuilder mapToTable(String column, String table) {
        // Qualifies a column that is ambiguous in a join: mapToTable("_id", "t") turns "_id" into
        // "t._id".
        mProjectionMap.put(column, table + "." + column);
        return this;
    }

    public SelectionBuilder map(String fromColumn, String toClause) {
        // Lets a computed expression appear under the requested column name.
        mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit) {
        if (columns != null) {
            // The array is cloned so the caller's column names are not rewritten. Columns with no
            // mapping pass through unchanged, and null columns select all of them.
            columns = columns.clone();
            for (int i = 0; i < columns.length; i++) {
                String target = mProjectionMap.get(columns[i]);
                if (target != null) {
                    columns[i] = target;
                }
            }
        }
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        // With no where calls the selection is empty, so the update touches every row of the
        // table.
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        // As with update, an empty selection deletes every row.
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }
}
