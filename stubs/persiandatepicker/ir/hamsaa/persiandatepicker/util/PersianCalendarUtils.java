// Stand-in for the unavailable Persian date-picker library (ir.hamsaa.persiandatepicker), written
// from the app's calls in MainActivity; ir.huri:JalaliCalendar does the calendar work.
package ir.hamsaa.persiandatepicker.util;

import ir.huri.jcal.JalaliCalendar;

public class PersianCalendarUtils {

    public static boolean isPersianLeapYear(int persianYear) {
        return new JalaliCalendar(persianYear, 1, 1).isLeap();
    }
}
