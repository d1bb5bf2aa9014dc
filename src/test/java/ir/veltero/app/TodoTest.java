package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;
import ir.huri.jcal.JalaliCalendar;
import ir.veltero.app.Global.PersianDateConverter;
import ir.veltero.app.Global.SolarDate;
import ir.veltero.app.Global.VolleyProvider;

public class TodoTest extends AppTest {
    static final String SARA = "09120000001";

    @Before
    public void resetStatics() {
        // These statics outlive one test's activity; without clearing them, row() and titles()
        // would read the previous test's RecyclerView and items.
        TodoListFragment.todolist = null;
        TodoListFragment.context = null;
        TodoListFragment.list_todolist.clear();
    }

    /**
     * Runs only what is already queued on the main looper, without waiting; it suits dialog clicks
     * and RecyclerView layout, while settle and waitFor also give network answers time to arrive.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in first so MainActivity finds the stored login when it is created; settle then gives
     * its start-up requests about a second to answer before any click.
     */
    static MainActivity main() throws Exception {
        signIn(SARA);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        settle();
        return main;
    }

    /**
     * Adds a row on the server for the SARA phone, with ids counting from 500 by list size (500,
     * 501, 502 for three rows); the immutable Map.of is copied into a HashMap so the server can
     * later change its status.
     */
    static void todo(String title, String status, String description, String date, String time) {
        BackendServer.todos.add(new HashMap<>(Map.of("id", String.valueOf(500 + BackendServer.todos.size()), "phone", SARA,
                "title", title, "status", status, "description", description, "date", date, "time", time)));
    }

    /**
     * Same zero-padded yyyy/MM/dd form as SolarDate, shifted by a day count; a negative count
     * gives a past date.
     */
    static String jalali(int daysFromToday) {
        JalaliCalendar d = new JalaliCalendar().getDateByDiff(daysFromToday);
        return String.format(Locale.US, "%04d/%02d/%02d", d.getYear(), d.getMonth(), d.getDay());
    }

    /**
     * idle first lets the RecyclerView lay out after the last change, because
     * findViewHolderForAdapterPosition returns null for a position that is not bound, and this
     * line would then throw.
     */
    static View row(int position) {
        idle();
        return TodoListFragment.todolist.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the fragment's backing list rather than the views, so the order checks test the data
     * order.
     */
    static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (ir.veltero.app.Model.Todo t : TodoListFragment.list_todolist) out.add(t.getTitle());
        return out;
    }

    @Test
    public void fabSheetAddsATodoWithPickedDateAndTime() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.btn_nav_add).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        settle();
        // The FAB both opens the sheet and puts WorksFragment under the tag current_fragment, so
        // the list that the sheet refreshes is the one on screen.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("current_fragment") instanceof WorksFragment);

        // an empty title sends nothing and keeps the sheet
        sheet.findViewById(R.id.submit_todo).performClick();
        settle();
        assertTrue(BackendServer.todos.isEmpty());
        assertTrue(sheet.isShowing());

        ((EditText) sheet.findViewById(R.id.et_todo_title)).setText("خرید نان");
        ((EditText) sheet.findViewById(R.id.et_todo_desc)).setText("دو عدد & تازه");
        // The date dialog's view holds three NumberPickers as year, month and day; a year ahead
        // keeps the date in the future, and month 2, day 5 must come back zero-padded as
        // yyyy/02/05.
        sheet.findViewById(R.id.open_todo_date).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup wheels = (ViewGroup) shadowOf(picker).getView();
        int year = new JalaliCalendar().getYear() + 1;
        ((NumberPicker) wheels.getChildAt(0)).setValue(year);
        ((NumberPicker) wheels.getChildAt(1)).setValue(2);
        ((NumberPicker) wheels.getChildAt(2)).setValue(5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sheet.findViewById(R.id.open_todo_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 7 and minute 5 must reach the server as 07:05, so both parts are zero-padded.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(year + "/02/05", ((TextView) sheet.findViewById(R.id.open_todo_date)).getText().toString());
        // With a title filled in, the sheet closes at once, before the server answers, so the list
        // refresh is awaited afterwards.
        sheet.findViewById(R.id.submit_todo).performClick();
        assertFalse(sheet.isShowing());

        assertTrue(waitFor(() -> TodoListFragment.list_todolist.size() == 1));
        assertEquals(List.of("خرید نان"), titles());
        Map<String, String> row = BackendServer.todos.get(0);
        // The description contains an ampersand, and it must arrive whole rather than cut at the &
        // into a separate form field.
        assertEquals("دو عدد & تازه", row.get("description"));
        assertEquals(year + "/02/05", row.get("date"));
        assertEquals("07:05", row.get("time"));

        // a date picked on a sheet that was then dismissed does not go with the next to-do: today does
        main.findViewById(R.id.btn_nav_add).performClick();
        // The same sheet reference is used again here, which holds only while the FAB shows the
        // same dialog object again; a date is confirmed and the sheet is then cancelled.
        sheet.findViewById(R.id.open_todo_date).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        sheet.cancel();
        main.findViewById(R.id.btn_nav_add).performClick();
        ((EditText) sheet.findViewById(R.id.et_todo_title)).setText("ورزش");
        sheet.findViewById(R.id.submit_todo).performClick();
        assertTrue(waitFor(() -> BackendServer.todos.size() == 2));
        // With no date picked, today's Jalali date is sent and the time is sent empty.
        assertEquals(SolarDate.getCurrentShamsidate(), BackendServer.todos.get(1).get("date"));
        assertEquals("", BackendServer.todos.get(1).get("time"));
    }

    @Test
    public void todoTabListsOpenFirstExpandsMarksAndDeletes() throws Exception {
        todo("شستن ظرف", "1", "", "", "");
        todo("خواندن کتاب", "0", "فصل سوم", "", "");
        todo("نوشتن نامه", "0", "", "", "");
        // Counts GetTodoList requests queued on the shared Volley queue; the listener is attached
        // before main() so it sees every load.
        int[] asked = {0};
        RequestQueue queue = VolleyProvider.getRequestQueue(app());
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("GetTodoList")) asked[0]++;
        });
        MainActivity main = main();
        main.findViewById(R.id.todolist).performClick();
        assertTrue(waitFor(() -> TodoListFragment.list_todolist.size() == 3));
        // Seeded as done, undone, undone; undone items come first in their seeded order, and the
        // done one goes last.
        assertEquals(List.of("خواندن کتاب", "نوشتن نامه", "شستن ظرف"), titles());

        // The description view of row 0 is kept so that later checks see that same view collapse
        // again.
        TextView desc = row(0).findViewById(R.id.todo_desc);
        assertEquals(View.GONE, desc.getVisibility());
        row(0).findViewById(R.id.todo_more).performClick();
        assertEquals(View.VISIBLE, desc.getVisibility());
        assertEquals("فصل سوم", desc.getText().toString());
        // Opening row 2 while row 0 is open leaves both open, because each row toggles on its own.
        row(2).findViewById(R.id.todo_more).performClick();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.todo_desc).getVisibility());
        row(0).findViewById(R.id.todo_more).performClick();
        assertEquals(View.GONE, desc.getVisibility());

        // done goes last, undone comes back up
        row(0).findViewById(R.id.todo).performClick();
        assertTrue(waitFor(() -> titles().equals(List.of("نوشتن نامه", "شستن ظرف", "خواندن کتاب"))));
        assertEquals("1", BackendServer.todos.get(1).get("status"));
        assertTrue(((CheckBox) row(2).findViewById(R.id.todo)).isChecked());
        // Row 1 is now the first seeded row, which was done; unticking it sends status 0 and moves
        // it to the top.
        row(1).findViewById(R.id.todo).performClick();
        assertTrue(waitFor(() -> titles().equals(List.of("شستن ظرف", "نوشتن نامه", "خواندن کتاب"))
                && BackendServer.todos.get(0).get("status").equals("0")));

        // delete asks first; keeping it changes nothing
        row(0).findViewById(R.id.todo_delete).performClick();
        // Here the positive button is the keep choice and the negative button deletes, as the loop
        // below shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(3, BackendServer.todos.size());
        // Each pass deletes the top row and waits for both the list and the server to hold left
        // items (2, then 1, then 0); n copies left because the lambda needs an effectively final
        // value.
        for (int left = 2; left >= 0; left--) {
            row(0).findViewById(R.id.todo_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            int n = left;
            assertTrue(waitFor(() -> TodoListFragment.list_todolist.size() == n && BackendServer.todos.size() == n));
        }
        // the stand-in now answers [], and the list asks no more
        settle();
        // The first settle lets any pending reload finish; the count must then not grow across the
        // second settle, so an empty answer does not start another GetTodoList round.
        int count = asked[0];
        settle();
        assertEquals(count, asked[0]);
        assertEquals(0, TodoListFragment.todolist.getAdapter().getItemCount());
    }

    @Test
    public void datedTodosAheadScheduleRemindersThatPostTheAlarmNotification() throws Exception {
        // Granted so that the receiver may post its notification on API levels that require this
        // permission.
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Four cases: 40 days ahead with a time, 3 days ahead with no time, 2 days past with a
        // time, and undated; only the two future ones should set alarms.
        todo("دندانپزشکی", "0", "", jalali(40), "10:30");
        todo("تولد", "0", "", jalali(3), "");
        todo("گذشته", "0", "", jalali(-2), "10:30");
        todo("بی تاریخ", "0", "", "", "");
        MainActivity main = main();
        main.findViewById(R.id.todolist).performClick();
        assertTrue(waitFor(() -> TodoListFragment.list_todolist.size() == 4));
        idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        List<Long> at = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) at.add(a.getTriggerAtMs());
        at.sort(null);
        // Exactly two trigger times: day +3 at 09:00, so a dated to-do with no time defaults to
        // nine in the morning, and day +40 at 10:30; the past and undated rows set nothing.
        assertEquals(List.of(when(3, 9, 0), when(40, 10, 30)), at);

        // Sends the earliest alarm's PendingIntent directly to run what it targets; idle then lets
        // the notification be posted.
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("وقت انجام کارت رسیده!", shadowOf(n).getContentText());
        // The channel's sound URI must end with the alarm raw resource id, which ties the channel
        // to that sound.
        assertTrue(nm.getNotificationChannel(n.getChannelId()).getSound().toString().endsWith("/" + R.raw.alarm));

        // a row that showed the undated to-do shows the time again when it is reused for a dated one
        RecyclerView.Adapter adapter = TodoListFragment.todolist.getAdapter();
        // A holder bound first to the undated row, which hides the time layout, and then to a
        // dated row must show it again, so a view left GONE on reuse is caught.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(TodoListFragment.todolist, 0);
        adapter.bindViewHolder(holder, titles().indexOf("بی تاریخ"));
        adapter.bindViewHolder(holder, titles().indexOf("تولد"));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.todo_time_lay).getVisibility());

        // Checks PersianDateConverter against one fixed Jalali-to-Gregorian pair; Calendar months
        // count from zero.
        Calendar nowruz = PersianDateConverter.convertPersianToGregorian(1402, 1, 1);
        assertEquals(List.of(2023, Calendar.MARCH, 21), List.of(nowruz.get(Calendar.YEAR), nowruz.get(Calendar.MONTH), nowruz.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Expected trigger time: the Jalali day offset as a Gregorian Calendar in the default zone,
     * with the hour and minute set and seconds and milliseconds cleared, so it matches an alarm
     * set on a whole minute exactly.
     */
    static long when(int daysFromToday, int hour, int minute) {
        Calendar c = new JalaliCalendar().getDateByDiff(daysFromToday).toGregorian();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
