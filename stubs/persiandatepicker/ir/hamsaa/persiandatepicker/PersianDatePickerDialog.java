// Stand-in for the unavailable Persian date-picker library (ir.hamsaa.persiandatepicker), written
// from the app's calls in MainActivity: a dialog of three wheels (Jalali year, month, day) that hands
// the picked date to PersianPickerListener. ir.huri:JalaliCalendar does the calendar work.
package ir.hamsaa.persiandatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;
import ir.huri.jcal.JalaliCalendar;

import java.util.Locale;

public class PersianDatePickerDialog {
    /** Years offered after the current one. */
    private static final int YEARS_AHEAD = 10;

    private final Context context;
    private String positiveText = "تایید";
    private String negativeText = "انصراف";
    private String todayText = "امروز";
    private boolean todayVisible = false;
    private int minYear;
    private int initYear, initMonth, initDay;
    private Integer actionTextColor;
    private int titleType = 1;
    private boolean showInBottomSheet = false;
    private PersianPickerListener listener;

    private NumberPicker yearPicker, monthPicker, dayPicker;
    private AlertDialog dialog;

    public PersianDatePickerDialog(Context context) {
        this.context = context;
        JalaliCalendar today = new JalaliCalendar();
        minYear = today.getYear() - 100;
        initYear = today.getYear();
        initMonth = today.getMonth();
        initDay = today.getDay();
    }

    public PersianDatePickerDialog setPositiveButtonString(String text) {
        positiveText = text;
        return this;
    }

    public PersianDatePickerDialog setNegativeButton(String text) {
        negativeText = text;
        return this;
    }

    public PersianDatePickerDialog setTodayButton(String text) {
        todayText = text;
        return this;
    }

    public PersianDatePickerDialog setTodayButtonVisible(boolean visible) {
        todayVisible = visible;
        return this;
    }

    public PersianDatePickerDialog setMinYear(int year) {
        minYear = year;
        return this;
    }

    /** The date the wheels show when the dialog opens (month 1..12). */
    public PersianDatePickerDialog setInitDate(int year, int month, int day) {
        initYear = year;
        initMonth = month;
        initDay = day;
        return this;
    }

    /** Text colour of the dialog's buttons. */
    public PersianDatePickerDialog setActionTextColor(int color) {
        actionTextColor = color;
        return this;
    }

    /** 1: the title shows the date as yyyy/MM/dd; 2: as weekday, day, month name and year. */
    public PersianDatePickerDialog setTitleType(int type) {
        titleType = type;
        return this;
    }

    /** Shows the dialog at the bottom of the screen. */
    public PersianDatePickerDialog setShowInBottomSheet(boolean bottom) {
        showInBottomSheet = bottom;
        return this;
    }

    public PersianDatePickerDialog setListener(PersianPickerListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        int maxYear = Math.max(new JalaliCalendar().getYear() + YEARS_AHEAD, initYear);

        yearPicker = wheel(Math.min(minYear, initYear), maxYear);
        monthPicker = wheel(1, 12);
        String[] monthNames = new String[12];
        for (int m = 1; m <= 12; m++) {
            monthNames[m - 1] = new JalaliCalendar(1400, m, 1).getMonthString();
        }
        monthPicker.setDisplayedValues(monthNames);
        dayPicker = wheel(1, 31);
        setWheels(initYear, initMonth, initDay);

        NumberPicker.OnValueChangeListener onChange = (picker, oldVal, newVal) -> {
            fitDays();
            dialog.setTitle(title());
        };
        yearPicker.setOnValueChangedListener(onChange);
        monthPicker.setOnValueChangedListener(onChange);
        dayPicker.setOnValueChangedListener(onChange);

        // Year, month, day from left to right, as in yyyy/MM/dd
        LinearLayout wheels = new LinearLayout(context);
        wheels.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(yearPicker);
        wheels.addView(monthPicker);
        wheels.addView(dayPicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title())
                .setView(wheels)
                .setPositiveButton(positiveText, (d, which) -> {
                    if (listener != null) {
                        listener.onDateSelected(new PersianPickerDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue()));
                    }
                })
                .setNegativeButton(negativeText, null);
        if (todayVisible) {
            builder.setNeutralButton(todayText, null);
        }
        dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onDismissed();
        });
        if (showInBottomSheet && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        dialog.show();

        if (todayVisible) {
            // Moves the wheels to today and keeps the dialog open
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                JalaliCalendar today = new JalaliCalendar();
                setWheels(today.getYear(), today.getMonth(), today.getDay());
                dialog.setTitle(title());
            });
        }
        if (actionTextColor != null) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null) button.setTextColor(actionTextColor);
            }
        }
    }

    private NumberPicker wheel(int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setWrapSelectorWheel(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        picker.setLayoutParams(lp);
        return picker;
    }

    private void setWheels(int year, int month, int day) {
        yearPicker.setValue(year);
        monthPicker.setValue(month);
        fitDays();
        dayPicker.setValue(day);
    }

    /** The day wheel ends at the length of the chosen month (Esfand has 30 days in a leap year). */
    private void fitDays() {
        dayPicker.setMaxValue(new JalaliCalendar(yearPicker.getValue(), monthPicker.getValue(), 1).getMonthLength());
    }

    private String title() {
        PersianPickerDate date = new PersianPickerDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
        if (titleType == 2) {
            return date.getPersianLongDate();
        }
        return String.format(Locale.US, "%04d/%02d/%02d", date.getPersianYear(), date.getPersianMonth(), date.getPersianDay());
    }
}
