package ir.veltero.app.Global;

import ir.huri.jcal.JalaliCalendar;

import java.util.Locale;

public class SolarDate {

    /** Today's Jalali date as "yyyy/MM/dd", zero-padded, in ASCII digits (e.g. 1403/01/09). */
    public static String getCurrentShamsidate() {
        JalaliCalendar today = new JalaliCalendar();
        return String.format(Locale.US, "%04d/%02d/%02d", today.getYear(), today.getMonth(), today.getDay());
    }
}
