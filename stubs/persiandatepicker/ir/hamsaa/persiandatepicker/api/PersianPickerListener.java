// Stand-in for the unavailable Persian date-picker library (ir.hamsaa.persiandatepicker), written
// from the app's calls in MainActivity.
package ir.hamsaa.persiandatepicker.api;

public interface PersianPickerListener {

    /** The user confirmed a date. */
    void onDateSelected(PersianPickerDate persianPickerDate);

    /** The dialog closed. */
    void onDismissed();
}
