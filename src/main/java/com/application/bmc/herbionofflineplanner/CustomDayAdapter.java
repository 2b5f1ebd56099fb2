/*
 * Feeds the calendar its day marks: for each day asked about, it counts the signed-in employee's
 * locally stored plans starting that day and returns that many copies of the accent colour, or
 * null when there are none.
 */
package com.application.bmc.herbionofflineplanner;

import android.content.Context;
import android.database.Cursor;

import com.vdesmet.lib.calendar.DayAdapter;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Marks each day of the calendar with one ColorAccent mark per local plan of that day.
 */
public class CustomDayAdapter implements DayAdapter {
    Context context;
    database db;

    public CustomDayAdapter(Context context) {
        this.context = context;
        db = new database(context);
    }

    @Override
    public int[] getCategoryColors(long dayInMillis) {
        db.open();
        // The yyyy-MM-dd form matches the start of stored plan times such as yyyy-MM-dd
        // HH:mm:ss.SSS.
        Cursor cursor = db.getPlans(new SimpleDateFormat("yyyy-MM-dd").format(dayInMillis),
                context.getSharedPreferences("HerbionPharmaPlanner", Context.MODE_PRIVATE).getString("empid", ""));
        int[] colors = cursor.getCount() == 0 ? null : new int[cursor.getCount()];
        cursor.close();
        db.close();
        if (colors != null)
            Arrays.fill(colors, context.getResources().getColor(R.color.ColorAccent));
        return colors;
    }
}
