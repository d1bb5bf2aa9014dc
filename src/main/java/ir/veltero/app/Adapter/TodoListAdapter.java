package ir.veltero.app.Adapter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.veltero.app.ForegroundAlarmReceiver;
import ir.veltero.app.Global.SolarDate;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.Todo;
import ir.veltero.app.R;
import ir.veltero.app.TodoListFragment;
import ir.huri.jcal.JalaliCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class TodoListAdapter extends RecyclerView.Adapter<TodoListAdapter.MyViewHolder> {
    Context context;
    /**
     * Shown as given; its size is the item count and positions index straight into it.
     */
    List<Todo> data;
    /**
     * Assigned again on every initAlert call rather than once in the constructor.
     */
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    public TodoListAdapter(Context ct, List<Todo> list) {
        context = ct;
        data = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with the parent for layout params but not attached, as RecyclerView
        // requires.
        View view = LayoutInflater.from(context).inflate(R.layout.item_todo,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.todo_title.setText(data.get(position).getTitle());
        // The separator and time row are hidden only when both values are empty; if just one is
        // set, the row shows that value next to a blank.
        if(data.get(position).getDate().equals("") && data.get(position).getTime().equals("")) {
            holder.todo_stroke.setVisibility(View.GONE);
            holder.todo_time_lay.setVisibility(View.GONE);
        } else {
            holder.todo_stroke.setVisibility(View.VISIBLE);
            holder.todo_time_lay.setVisibility(View.VISIBLE);
        }
        // Time comes first, then a space, then the date, in the "H:M Y/M/D" form the scheduling
        // code below also parses.
        holder.todo_time.setText(data.get(position).getTime() + " " + data.get(position).getDate());
        holder.todo_desc.setText(data.get(position).getDescription());
        // A one-element array lets the anonymous click listener change the captured status, since
        // captured locals must be effectively final.
        final String[] status = {data.get(position).getStatus()};
        // Only the exact string "1" counts as done; any other value shows unchecked.
        holder.todo_title.setChecked(status[0].equals("1"));
        RequestQueue queue = VolleyProvider.getRequestQueue(context);

        holder.todo_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so isChecked gives
                // the new state that is sent to the server.
                if(holder.todo_title.isChecked()) {
                    status[0] = "1";
                }
                else {
                    status[0] = "0";
                }
                StringRequest setTodoStatus = new StringRequest(Request.Method.GET, "https://app-server.example/SetTodoStatus.php?id=" + data.get(position).getId() + "&status=" + status[0],
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // refreshTodoList declares JSONException, so it is rethrown
                                    // unchecked inside the main-thread Volley callback.
                                    TodoListFragment.refreshTodoList();
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any network or server error the list is not reloaded, so the checkbox
                        // keeps its local toggled state.
                        Toast.makeText(context, "\u0648\u0636\u0639\u06cc\u062a \u0627\u062a\u0635\u0627\u0644 \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
                    }
                });
                queue.add(setTodoStatus);
            }
        });

        // Expansion state lives only in the views' visibility; the arrow icon is swapped to match.
        holder.todo_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.todo_desc.getVisibility() == View.VISIBLE) {
                    holder.todo_desc.setVisibility(View.GONE);
                    holder.todo_more.setImageResource(R.drawable.ic_angle_down);
                }
                else {
                    holder.todo_desc.setVisibility(View.VISIBLE);
                    holder.todo_more.setImageResource(R.drawable.ic_angle_up);
                }
            }
        });

        holder.todo_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button only dismisses the dialog; the negative button is the one
                // that deletes.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("\u06a9\u0627\u0631 \u062d\u0630\u0641 \u0634\u0648\u062f\u061f");

                dialog.setPositiveButton("\u0628\u06cc\u062e\u06cc\u0627\u0644", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog.setNegativeButton("\u062d\u0630\u0641 \u06a9\u0631\u062f\u0646", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by the id at the bound position, then reloads the whole list on
                        // success, the same way a status change does.
                        StringRequest deleteTodo = new StringRequest(Request.Method.GET, "https://app-server.example/delTodo.php?id=" + data.get(position).getId(),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            TodoListFragment.refreshTodoList();
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context, "\u0648\u0636\u0639\u06cc\u062a \u0627\u062a\u0635\u0627\u0644 \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
                            }
                        });
                        queue.add(deleteTodo);
                    }
                });
                dialog.create().show();
            }
        });

        // The scheduling below expects time as "H:M" and date as "Y/M/D", split on ':' and '/'.
        String td_time = data.get(position).getTime();
        String date = data.get(position).getDate();
        Date currentTime = Calendar.getInstance().getTime();
        String now = SolarDate.getCurrentShamsidate();
        // Default reminder time when the todo has no time set
        if(td_time.equals("")) {
            // Parses as hour 9, minute 0, which is 540 minutes after midnight in the comparison
            // below.
            td_time = "9:0";
        }
        String[] splitedTime = td_time.split(":");
        String[] splitedDate = date.split("/");
        if(!date.equals("") && ((Integer.parseInt(now.replace("/", "")) <= Integer.parseInt(date.replace("/", "")) && Integer.parseInt(splitedTime[0]) * 60 + Integer.parseInt(splitedTime[1]) >= currentTime.getHours() * 60 + currentTime.getMinutes()) || Integer.parseInt(now.replace("/", "")) < Integer.parseInt(date.replace("/", "")))) {
            // Built from year, month and day; toGregorian returns a Calendar on that day, and
            // initAlert then sets the clock time on it.
            JalaliCalendar jalaliCalendar = new JalaliCalendar(Integer.parseInt(splitedDate[0]), Integer.parseInt(splitedDate[1]), Integer.parseInt(splitedDate[2]));

            // The id must parse as an int to serve as the request code, or a NumberFormatException
            // is thrown during binding.
            initAlert(splitedTime, jalaliCalendar.toGregorian(), Integer.parseInt(data.get(position).getId()));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        AppCompatCheckBox todo_title;
        ImageView todo_more, todo_delete;
        TextView todo_desc, todo_time;
        LinearLayout todo_stroke, todo_time_lay;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            todo_title = itemView.findViewById(R.id.todo);
            todo_more = itemView.findViewById(R.id.todo_more);
            todo_desc = itemView.findViewById(R.id.todo_desc);
            todo_time = itemView.findViewById(R.id.todo_time);
            todo_stroke = itemView.findViewById(R.id.todo_stroke);
            todo_time_lay = itemView.findViewById(R.id.todo_time_lay);
            todo_delete = itemView.findViewById(R.id.todo_delete);
        }
    }

    /**
     * Sets the time of day on the given Gregorian date and zeroes seconds and milliseconds, so the
     * alarm fires at the start of that minute. On devices below API 23 nothing is scheduled.
     */
    private void initAlert(String[] time, Calendar calendar, int requestCode) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent(context, ForegroundAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP uses wall-clock time and wakes the device; this call also fires during
            // Doze idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }
}
