/*
 * Keeps the planner's local copy in one SQLite file with two tables, month records and their
 * plans, every column stored as text next to an autoincrement local id and the owning EmpId. A
 * caller must call open before any query or write, because db is set only there, and close
 * afterwards; cursors have to be read before close. Row values are passed positionally in the
 * order of the column arrays, and plans point at their month record's local id through MasterId,
 * as the tests show.
 */
package com.application.bmc.herbionofflineplanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * The local SQLite store: month records and their plans, each row kept with its owner's employee id.
 */
public class database {
    static final String MONTH_LEVEL = "CallPlannerMonthLevel", MIO_LEVEL = "CallPlannerMioLevel";
    /**
     * values() pairs these names with arguments by position, so reordering or inserting a column
     * changes what every insert and update caller writes.
     */
    static final String[] MONTH_LEVEL_COLUMNS = {"pk_CPM_CallPlannerMonthLevelID", "CPM_PlanMonth", "CPM_Description", "CPM_IsEditable",
            "fk_CPM_EMP_EmployeeID", "CPM_PlanStatus", "CPM_PlanStatusReason", "fk_CPM_EMP_AuthorityEmployeeID", "CPM_CreateDateTime",
            "CPM_UpdateDateTime", "EmpId"};
    static final String[] MIO_LEVEL_COLUMNS = {"MasterId", "pk_CPI_CallPlannerMIOLevelID", "fk_CPI_CPM_CallPlannerMonthLevelID",
            "CPI_PlanDateTimeFrom", "CPI_PlanDateTimeTo", "CPI_IsEditable", "fk_CPI_CPA_CallPlannerActivityID", "fk_CPI_DOC_DoctorID",
            "CPI_Description", "CPI_PlanStatus", "CPI_PlanStatusReason", "fk_CPI_EMP_AuthorityEmployeeID", "CPI_CreateDateTime",
            "CPI_UpdateDateTime", "EmpId"};
    SQLiteOpenHelper helper;
    SQLiteDatabase db;

    public database(Context context) {
        helper = new SQLiteOpenHelper(context, "HerbionPlanner.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createTable(MONTH_LEVEL, MONTH_LEVEL_COLUMNS));
                db.execSQL(createTable(MIO_LEVEL, MIO_LEVEL_COLUMNS));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static String createTable(String table, String[] columns) {
        // For table T with columns A and B this yields CREATE TABLE T (id INTEGER PRIMARY KEY
        // AUTOINCREMENT, A TEXT, B TEXT).
        return "CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(" TEXT, ", columns) + " TEXT)";
    }

    static ContentValues values(String[] columns, String... values) {
        ContentValues contentValues = new ContentValues();
        // Reads one value per column, so fewer values than columns throw
        // ArrayIndexOutOfBoundsException and extra values are dropped.
        for (int i = 0; i < columns.length; i++)
            contentValues.put(columns[i], values[i]);
        return contentValues;
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /** The employee's month records whose plan month lies in the month of date (yyyy-MM-dd). */
    public Cursor getPlannerMonthLevel(String date, String empId) {
        // Only the first seven characters, yyyy-MM, are kept, so any day of a month finds that
        // month's records, such as one stored with plan month yyyy-MM-01 00:00:00.000.
        return db.query(MONTH_LEVEL, null, "CPM_PlanMonth LIKE ? AND EmpId = ?", new String[]{date.substring(0, 7) + "%", empId}, null, null, "id");
    }

    /** The employee's plans whose start begins with the prefix, a day yyyy-MM-dd or a month yyyy-MM. */
    public Cursor getPlans(String prefix, String empId) {
        // Stored starts have the form yyyy-MM-dd HH:mm:ss.SSS, so sorting the text sorts by time.
        return db.query(MIO_LEVEL, null, "CPI_PlanDateTimeFrom LIKE ? AND EmpId = ?", new String[]{prefix + "%", empId}, null, null, "CPI_PlanDateTimeFrom");
    }

    /** Returns the local id of the employee's record of that month, 0 if none; deletes it only when isOverAll. */
    public long deletePlannerMonthLevel(String date, boolean isOverAll, String empId) {
        Cursor cursor = getPlannerMonthLevel(date, empId);
        // AUTOINCREMENT ids start at 1, so the 0 returned for no record matches no row in the
        // delete below.
        long id = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("id")) : 0;
        cursor.close();
        if (isOverAll)
            db.delete(MONTH_LEVEL, "id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    public long insertCallPlannerMonthLevel(String... values) {
        return db.insert(MONTH_LEVEL, null, values(MONTH_LEVEL_COLUMNS, values));
    }

    public long updateCallPlannerMonthLevel(long id, String... values) {
        db.update(MONTH_LEVEL, values(MONTH_LEVEL_COLUMNS, values), "id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    public void updatePlanByMasterId(String oldMasterId, String empId, String newMasterId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("MasterId", newMasterId);
        db.update(MIO_LEVEL, contentValues, "MasterId = ? AND EmpId = ?", new String[]{oldMasterId, empId});
    }

    public void deletePlanByMasterId(String masterId, String empId) {
        db.delete(MIO_LEVEL, "MasterId = ? AND EmpId = ?", new String[]{masterId, empId});
    }

    public long insertCallPlannerMioLevel(String... values) {
        return db.insert(MIO_LEVEL, null, values(MIO_LEVEL_COLUMNS, values));
    }
}
