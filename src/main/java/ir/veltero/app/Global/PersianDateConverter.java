/*
 * Converts a Persian date to a Gregorian Calendar by summing the Persian day of year, shifting it
 * 79 days and adding 621 to the year, while the time of day stays at the current time.
 */
package ir.veltero.app.Global;

import java.util.Calendar;

public class PersianDateConverter {
    public static Calendar convertPersianToGregorian(int persianYear, int persianMonth, int persianDay) {
        int[] daysInMonths = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        int totalDays = 0;
        for (int i = 0; i < persianMonth - 1; i++) {
            totalDays += daysInMonths[i];
        }
        totalDays += persianDay;
        int gYear = persianYear + 621;
        totalDays += 79; // 1 Farvardin is about day 80 of the Gregorian year (20 or 21 March)

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, gYear);
        // Totals past the year's end roll into the next year under the lenient default Calendar:
        // for example, 1400/12/1 gives 336+1+79=416, which becomes day 51 of 2022.
        calendar.set(Calendar.DAY_OF_YEAR, totalDays);
        return calendar;
    }
}
