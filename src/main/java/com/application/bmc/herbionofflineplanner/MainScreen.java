/*
 * Shows one month for the employee saved in preferences: creation starts a LoadOverAllData run for
 * the current month, a long tap on a day starts one for that day's month, and a tap lists the
 * day's plans in a toast. SetHeaderStatus and pieChartData fill the header and the status counts
 * from the local store. Each method that reads the store opens it, queries by the stored empid and
 * closes it before returning, so they share the one database helper without leaving it open.
 */
package com.application.bmc.herbionofflineplanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vdesmet.lib.calendar.OnDayClickListener;
import com.vdesmet.lib.calendar.OnDayLongClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * The month screen: the header with the month and its plan status, the calendar of the month's plans
 * and the plans counted by status. Opening it loads the current month from the service.
 */
public class MainScreen extends Activity implements OnDayClickListener, OnDayLongClickListener {
    LinearLayout calendar;
    TextView header, pieChart;
    SharedPreferences sharedPreferences;
    database db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        calendar = findViewById(R.id.calendar);
        header = findViewById(R.id.header);
        pieChart = findViewById(R.id.pie_chart);
        // The same preferences file as the day adapter and the tests use; its empid selects whose
        // rows are shown.
        sharedPreferences = getSharedPreferences("HerbionPharmaPlanner", Context.MODE_PRIVATE);
        db = new database(this);
        Calendar month = Calendar.getInstance();
        // Digits in the pattern are copied literally, so yyyy-MM-01 always names the first day of
        // the current month.
        new LoadOverAllData(month, this, new SimpleDateFormat("yyyy-MM-01").format(month.getTime()), true, calendar, true, true).execute();
    }

    public void SetHeaderStatus(Calendar calendar) {
        String status = "";
        db.open();
        Cursor cursor = db.getPlannerMonthLevel(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()), sharedPreferences.getString("empid", ""));
        if (cursor.moveToFirst())
            status = " - " + cursor.getString(cursor.getColumnIndex("CPM_PlanStatus"));
        cursor.close();
        db.close();
        header.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()) + status);
    }

    public void pieChartData(Calendar calendar) {
        Map<String, Integer> counts = new TreeMap<>();
        db.open();
        Cursor cursor = db.getPlans(new SimpleDateFormat("yyyy-MM").format(calendar.getTime()), sharedPreferences.getString("empid", ""));
        while (cursor.moveToNext()) {
            String status = cursor.getString(cursor.getColumnIndex("CPI_PlanStatus"));
            // TreeMap keeps statuses in alphabetical order, so one Approved and one Pending plan
            // give "Approved: 1" before "Pending: 1".
            counts.put(status, counts.containsKey(status) ? counts.get(status) + 1 : 1);
        }
        cursor.close();
        db.close();
        StringBuilder text = new StringBuilder("Plans by status");
        for (Map.Entry<String, Integer> count : counts.entrySet())
            text.append("\n").append(count.getKey()).append(": ").append(count.getValue());
        pieChart.setText(text);
    }

    @Override
    public void onDayClick(long dayInMillis) {
        db.open();
        Cursor cursor = db.getPlans(new SimpleDateFormat("yyyy-MM-dd").format(dayInMillis), sharedPreferences.getString("empid", ""));
        // Plans come ordered by start time, so plans at 09:00 and 14:30 list the earlier one first
        // after the count line.
        StringBuilder text = new StringBuilder(cursor.getCount() + " plan(s)");
        while (cursor.moveToNext())
            text.append("\n").append(cursor.getString(cursor.getColumnIndex("CPI_Description")));
        cursor.close();
        db.close();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDayLongClick(long dayInMillis) {
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(dayInMillis);
        new LoadOverAllData(month, this, new SimpleDateFormat("yyyy-MM-01").format(month.getTime()), true, calendar, false, true).execute();
    }
}
