// Stand-in for the com.vdesmet.lib.calendar calendar library, which no registry reached here serves.
package com.vdesmet.lib.calendar;

public interface DayAdapter {
    int[] getCategoryColors(long dayInMillis);
}
