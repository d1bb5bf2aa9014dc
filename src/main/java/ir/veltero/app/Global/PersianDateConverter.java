package ir.veltero.app.Global;

import java.util.Calendar;

public class PersianDateConverter {
    public static Calendar convertPersianToGregorian(int persianYear, int persianMonth, int persianDay) {
        int[] daysInMonths = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        int totalDays = 0;
        // Month is 1-based and only full months before it are summed: month 3, day 5 gives 31 + 31
        // + 5 = 67. Month 14 or more throws.
        for (int i = 0; i < persianMonth - 1; i++) {
            totalDays += daysInMonths[i];
        }
        totalDays += persianDay;
        int gYear = persianYear + 621;
        totalDays += 226895;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, gYear);
        calendar.set(Calendar.DAY_OF_YEAR, totalDays);
        return calendar;
    }
}
