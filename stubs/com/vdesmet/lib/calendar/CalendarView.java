// Stand-in for the com.vdesmet.lib.calendar calendar library, which no registry reached here serves:
// the month of the first valid day, from that day on, in week rows of day cells, each with one mark
// per colour that the DayAdapter gives for it; clicks and long clicks on a day go to the listeners.
package com.vdesmet.lib.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarView extends LinearLayout {
    private Calendar firstValidDay;
    private OnDayClickListener onDayClickListener;
    private OnDayLongClickListener onDayLongClickListener;
    private DayAdapter dayAdapter;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setFirstValidDay(Calendar firstValidDay) {
        this.firstValidDay = (Calendar) firstValidDay.clone();
        showMonth();
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    public void setLongOnDayClickListener(OnDayLongClickListener onDayLongClickListener) {
        this.onDayLongClickListener = onDayLongClickListener;
    }

    public void setDayAdapter(DayAdapter dayAdapter) {
        this.dayAdapter = dayAdapter;
        showMonth();
    }

    private void showMonth() {
        removeAllViews();
        if (firstValidDay == null)
            return;
        Calendar day = (Calendar) firstValidDay.clone();
        int month = day.get(Calendar.MONTH);
        LinearLayout week = null;
        for (; day.get(Calendar.MONTH) == month; day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (week == null || day.get(Calendar.DAY_OF_WEEK) == day.getFirstDayOfWeek()) {
                week = new LinearLayout(getContext());
                week.setWeightSum(7);
                addView(week);
                int emptyDays = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
                if (emptyDays > 0)
                    week.addView(new View(getContext()), new LayoutParams(0, 1, emptyDays));
            }
            week.addView(dayCell(day.getTimeInMillis(), day.get(Calendar.DAY_OF_MONTH)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private View dayCell(final long dayInMillis, int dayOfMonth) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setPadding(4, 8, 4, 8);
        TextView number = new TextView(getContext());
        number.setText(String.valueOf(dayOfMonth));
        cell.addView(number);
        LinearLayout marks = new LinearLayout(getContext());
        int[] colors = dayAdapter == null ? null : dayAdapter.getCategoryColors(dayInMillis);
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; colors != null && i < colors.length; i++) {
            View mark = new View(getContext());
            mark.setBackgroundColor(colors[i]);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(0, 2, 2, 0);
            marks.addView(mark, params);
        }
        cell.addView(marks);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDayClickListener != null)
                    onDayClickListener.onDayClick(dayInMillis);
            }
        });
        cell.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onDayLongClickListener != null)
                    onDayLongClickListener.onDayLongClick(dayInMillis);
                return onDayLongClickListener != null;
            }
        });
        return cell;
    }
}
