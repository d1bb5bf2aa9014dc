// Stand-in for the unavailable Persian date-picker library (ir.hamsaa.persiandatepicker), written
// from the app's calls in MainActivity; ir.huri:JalaliCalendar converts to the Gregorian date.
package ir.hamsaa.persiandatepicker.api;

import ir.huri.jcal.JalaliCalendar;

import java.util.Date;

/** A picked Jalali date (month 1..12). */
public class PersianPickerDate {
    private final JalaliCalendar date;

    public PersianPickerDate(int persianYear, int persianMonth, int persianDay) {
        date = new JalaliCalendar(persianYear, persianMonth, persianDay);
    }

    public int getPersianYear() {
        return date.getYear();
    }

    public int getPersianMonth() {
        return date.getMonth();
    }

    public int getPersianDay() {
        return date.getDay();
    }

    public String getPersianMonthName() {
        return date.getMonthString();
    }

    /** e.g. "پنجشنبه 26 آذر 1405" */
    public String getPersianLongDate() {
        return date.getDayOfWeekString() + " " + date.getDay() + " " + date.getMonthString() + " " + date.getYear();
    }

    /** Midnight of that day, local time. */
    public Date getGregorianDate() {
        return date.toGregorian().getTime();
    }

    public long getTimestamp() {
        return getGregorianDate().getTime();
    }
}
