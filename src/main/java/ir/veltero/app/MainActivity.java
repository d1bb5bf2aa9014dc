package ir.veltero.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

import ir.veltero.app.Global.SolarDate;
import ir.veltero.app.Global.VolleyProvider;
import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;
import ir.hamsaa.persiandatepicker.util.PersianCalendarUtils;

import java.util.Calendar;

import org.json.JSONException;

/**
 * Activity holding the navigation frame; its static helpers let other screens swap its fragment or
 * reuse its status bar styling.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tag given to every fragment placed in the frame, so the back handler can look up whichever
     * one is showing.
     */
    private static final String CURRENT_FRAGMENT_TAG = "current_fragment";
    /**
     * Milliseconds after the exit dialog opens during which another back press finishes the
     * activity without asking again.
     */
    private static final long EXIT_CONFIRM_WINDOW_MS = 2500L;
    private static final String DOWNLOAD_LINK = "https://app-server.example/update.apk";
    private static final String APK_FILE_NAME = "update.apk";

    BottomNavigationView btm_nav;
    FloatingActionButton homeFAButton;
    EditText open_todo_date;
    RequestQueue requestQueue;
    SharedPreferences.Editor pref;
    SharedPreferences preferences;
    /**
     * Date and time chosen for the to-do being written; an empty string means "not chosen", and
     * both are reset when a sheet opens and after a successful submit.
     */
    public String todo_date = "";
    public String todo_time  = "";
    AppCompatButton submit_todo;
    /**
     * Set once the layout listener is attached, so reopening the sheet does not stack extra
     * listeners on the decor view.
     */
    boolean keyBoardListened;
    /**
     * Wall-clock time of the back press that last opened the exit dialog; zero means none yet.
     */
    private long lastBackPressTime = 0L;
    private AlertDialog exitDialog;
    private DownloadManager downloadManager;
    private long downloadId;
    BottomAppBar bottomAppBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);


        //=================================
        // Initiations:
        //=================================
        btm_nav = findViewById(R.id.bottom_navigation);
        // A null tint list keeps the menu icons' own colours instead of tinting them with the
        // theme.
        btm_nav.setItemIconTintList(null);
        homeFAButton = findViewById(R.id.btn_nav_add);
        // The date picker is built once here and reused by every to-do sheet, so it must exist
        // before the button listener can show it.
        initDatePicker();

        //=================================
        // Permissions:
        //=================================
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED){

            // Asked only while the notification permission is in the denied state, with request
            // code 1.
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.POST_NOTIFICATIONS},1);

        }

        //=================================
        // Variables
        //=================================

        requestQueue = VolleyProvider.getRequestQueue(this);
        // ini preferences :
        preferences = getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        pref =  preferences.edit();

        // Both values are read once; the phone number captured here is what every to-do request
        // from this activity sends, and an empty login flag later redirects to the welcome screen.
        String isLogged = preferences.getString("isLogged", "");
        String st_pn = preferences.getString("phone_number", "");
        changeStatusBarColor(this, this.getWindow());


        bottomAppBar = findViewById(R.id.bottom_appbar);
        // The cast needs the bar's background to be a MaterialShapeDrawable; its shape model is
        // copied through toBuilder, given rounded corners of relative size 0.2 on all four, and
        // set back.
        MaterialShapeDrawable bottomBarBackground = (MaterialShapeDrawable) bottomAppBar.getBackground();

        ShapeAppearanceModel shapeAppearanceModel = bottomBarBackground
                .getShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(new RoundedCornerTreatment())  // Rounded corners
                .setAllCornerSizes(new RelativeCornerSize(0.2f))
                .build();


// Apply corners
        bottomBarBackground.setShapeAppearanceModel(shapeAppearanceModel);

        // Matches the system navigation bar to the theme's SURFACE_2 elevation colour.
        getWindow().setNavigationBarColor(SurfaceColors.SURFACE_2.getColor(this));
        // On recreation the fragment manager restores the tagged fragment itself, so HomeFragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            replaceFragment(new HomeFragment());
        }

        // Removing the navigation view's own background lets the rounded bottom app bar shape show
        // through.
        btm_nav.setBackground(null);

        // Returning true marks the tapped item as selected; returning false leaves the selection
        // where it was.
        btm_nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();

            if(id == R.id.home){

                replaceFragment(new HomeFragment());
                return true;

            } else if (id == R.id.search){

                Intent st = new Intent(MainActivity.this, GameActivity.class);
                startActivity(st);
                
                // The search item launches GameActivity instead of a fragment, so false keeps the
                // previous tab highlighted.
                return false;

            } else if (id == R.id.account) {

                replaceFragment(new AccountFragment());
                return true;

            } else if (id == R.id.todolist) {

                replaceFragment(new PMTabsFragment());
                return true;
            }

            return true;
        });

        //=================================
        // BottomSheet
        //=================================
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        // Each tap inflates fresh content into the one BottomSheetDialog created above, so the
        // field references and listeners set below always point at the current views.
        homeFAButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows WorksFragment behind the sheet and clears any date or time left from an
                // earlier sheet.
                replaceFragment(new WorksFragment());
                todo_time = "";
                todo_date = "";

                LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService( LAYOUT_INFLATER_SERVICE  );
                View bottomsheet_view = inflater.inflate(R.layout.bs_add_todo,null,false);
                // The expanded state is set before showing, so the sheet opens fully rather than
                // peeking.
                bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

                bottomSheetDialog.setContentView(bottomsheet_view);
                bottomSheetDialog.show();
                // Dimming is cleared after show, once the dialog's window exists, leaving the
                // content behind undimmed.
                bottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                // submit_todo and open_todo_date are fields because the once-attached keyboard
                // listener and the shared date picker listener must reach the views of whichever
                // sheet is open now.
                submit_todo = bottomSheetDialog.findViewById(R.id.submit_todo);
                EditText et_todo_title = bottomSheetDialog.findViewById(R.id.et_todo_title);
                EditText et_todo_desc = bottomSheetDialog.findViewById(R.id.et_todo_desc);
                open_todo_date = bottomSheetDialog.findViewById(R.id.open_todo_date);
                EditText open_todo_time = bottomSheetDialog.findViewById(R.id.open_todo_time);

                //keyboard listener:
                initKeyBoardListener();

                //Behaviors:
                open_todo_date.setFocusable(false);
                // A non-focusable field keeps the keyboard closed, so a tap only opens the picker.
                open_todo_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        picker.show();
                    }
                });

                open_todo_time.setFocusable(false);
                open_todo_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TimePickerDialog timePickerDialog;
                        // The time picker starts at the current hour and minute, in 24-hour mode.
                        final Calendar c = Calendar.getInstance();
                        mHour = c.get(Calendar.HOUR_OF_DAY);
                        mMinute = c.get(Calendar.MINUTE);

                        timePickerDialog = new TimePickerDialog(MainActivity.this,
                                new TimePickerDialog.OnTimeSetListener() {

                                    @SuppressLint("SetTextI18n")
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay,
                                                          int minute) {
                                        // Single-digit values get a leading zero, e.g. hour 9 and
                                        // minute 5 give "09:05", while 14 and 30 give "14:30".
                                        String hourPad = "";
                                        String minutePad = "";
                                        if(String.valueOf(hourOfDay).length() < 2){
                                            hourPad = "0";
                                        }
                                        if(String.valueOf(minute).length() < 2){
                                            minutePad = "0";
                                        }

                                        todo_time = hourPad+hourOfDay + ":" + minutePad+ minute;
                                        open_todo_time.setText(todo_time);
                                    }
                                }, mHour, mMinute, true);

                        // The dialog is its own button listener, so the positive button reports
                        // the time through onTimeSet and the negative one cancels.
                        timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,"باشه",timePickerDialog);
                        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"بیخیال",timePickerDialog);

                        timePickerDialog.show();
                    }
                });

                submit_todo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title = String.valueOf(et_todo_title.getText());
                        String description = String.valueOf(et_todo_desc.getText());
                        String date;
                        String time;

                        // Without a picked date the current solar date from SolarDate is sent;
                        // without a picked time the parameter goes out empty as "&time=".
                        if(!todo_date.equals("")){
                            date = "&date=" + todo_date;
                        } else {
                            date = "&date=" + SolarDate.getCurrentShamsidate();
                        }

                        time = "&time=";
                        if(!todo_time.equals("")){
                            time = "&time=" + todo_time;
                        }

                        // Phone number, title and description are URL-encoded; the date and time
                        // parts are appended as built above.
                        String url = "https://app-server.example/NewTodo.php?phone_number="+ Uri.encode(st_pn) + "&title=" + Uri.encode(title) + "&description=" + Uri.encode(description) + date + time;
                        StringRequest newTodo = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Refresh tasks list to show changes:
                                    TodoListFragment.refreshTodoList();
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(MainActivity.this, "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // An empty title sends nothing and leaves the sheet open; otherwise the
                        // request is queued and the sheet closes at once, before the server
                        // answers, so a failed request only shows the connection toast.
                        if(!title.equals("")){
                            // Add Request  to Volley Queue:
                            requestQueue.add(newTodo);

                            bottomSheetDialog.dismiss();
                            todo_time = "";
                            todo_date = "";
                        }
                    }
                });
            }
        });

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        setupBackHandler();

        // Final operations: if not logged in, navigate user to the welcome page
        if(isLogged.equals("")){
            // finish plus return skip the version and announcement checks for a user without a
            // login flag.
            Intent st = new Intent(MainActivity.this, WelcomeActivity.class);
            startActivity(st);
            finish();
            return;
        }


        //=================================
        // Check for Updates:
        //=================================
        String url = "https://app-server.example/version.txt";
        // Built-in version, compared with the number in the server's version text.
        Float currentVersion = 1.54F;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        float latest;
                        try {
                            latest = Float.parseFloat(response);
                        } catch (NumberFormatException e) {
                            return; // not a version number (an error page): nothing to offer
                        }
                        // Only a strictly greater number offers the update, e.g. a response of
                        // "1.6" shows the dialog while "1.54" or "1.5" do not.
                        if(latest > currentVersion){
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                            dialog.setMessage("نسخه جدید اپلیکیشن منتشر شد، میخوای بروز بشی؟");
                            dialog.setPositiveButton("بیخیال", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            // The negative-slot button opens the APK link through ACTION_VIEW; the
                            // positive-slot button only closes the dialog.
                            dialog.setNegativeButton("دانلود نسخه جدید", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/app.apk"));
                                    MainActivity.this.startActivity(browserIntent);
                                }
                            });
                            Dialog mDialog = dialog.create();
                            mDialog.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network failures of the version check are ignored without a message.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // Add the request to the RequestQueue:
        requestQueue.add(stringRequest);
        // Runs only for logged-in users, after the version request is queued.
        AnnouncementManager.check(this);

    }

    /**
     * Any screen other than home goes back to home first; only home leads to the exit
     * confirmation.
     */
    private void setupBackHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_TAG);
                if (!(currentFragment instanceof HomeFragment)) {
                    // Selecting the home item fires the item listener, which does the fragment
                    // replacement; a missing tagged fragment also counts as not home.
                    btm_nav.setSelectedItemId(R.id.home);
                    return;
                }

                confirmExit();
            }
        });
    }

    /**
     * Finishes on a back press within 2500 ms of the one that opened the dialog, otherwise asks
     * first. E.g. with the dialog opened at 0 ms and cancelled, a press at 1800 ms finishes, one
     * at 3000 ms opens the dialog again.
     */
    private void confirmExit() {
        // While the dialog is up a press does nothing here, so no second copy can open.
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastBackPressTime < EXIT_CONFIRM_WINDOW_MS) {
            finish();
            return;
        }

        lastBackPressTime = now;
        exitDialog = new AlertDialog.Builder(this)
                .setTitle("خروج از برنامه")
                .setMessage("آیا می\u200cخواهید از برنامه خارج شوید؟")
                .setNegativeButton("بمانم", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("خروج", (dialog, which) -> {
                    dialog.dismiss();
                    // finishAffinity also closes the activities below this one in the task that
                    // share its affinity, while the quick second press finishes only this one.
                    finishAffinity();
                })
                .setCancelable(true)
                .create();
        exitDialog.show();
    }

    /**
     * Replaces the frame's content under the shared tag; commit is asynchronous, so the new
     * fragment is found by tag only after the transaction runs.
     */
    private void replaceFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout,fragment,CURRENT_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }
    /**
     * Static so any context can open the parent lock screen.
     */
    public static void openParentLock(Context context) {
        context.startActivity(new Intent(context, ParentLockActivity.class));
    }

    /**
     * Same replacement as replaceFragment for outside callers; the context must be a MainActivity
     * or the cast throws ClassCastException.
     */
    public static void switchFragment(Context context, Fragment fragment) {
        MainActivity activity = (MainActivity) context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, fragment, CURRENT_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog's window from outliving the activity, and
        // clearing the field drops its reference.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        exitDialog = null;
        super.onDestroy();
    }

    /**
     * Compares the decor view's visible height on each layout pass with the previous pass to tell
     * whether the soft keyboard opened or closed, then moves the submit button.
     */
    private void initKeyBoardListener() {
        if (keyBoardListened) return;
        keyBoardListened = true;
        View decorView = getWindow().getDecorView();

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                // The visible frame leaves out the area the keyboard covers, so its height shrinks
                // when the keyboard appears.
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // The first pass only records a baseline, as lastVisibleDecorViewHeight starts at
                // zero.
                if (lastVisibleDecorViewHeight != 0) {
                    // A drop of more than 150 px counts as opening, e.g. 2000 to 1200 gives 2000 >
                    // 1350; a rise of more than 150 px counts as closing, and smaller changes are
                    // ignored.
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                        // Keyboard is visible

                        LinearLayout.LayoutParams layoutParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        // A 700 px bottom margin lifts the button above the keyboard; setMargins
                        // takes pixels, not dp.
                        layoutParams.setMargins(0,0,0,700);
                        submit_todo.setLayoutParams(layoutParams);

                    } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                        // Keyboard is hidden
                        LinearLayout.LayoutParams layoutParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Closing restores a 40 px top and 16 px bottom margin.
                        int bottomMargin = 16;
                        int topMargin = 40;
                        layoutParams.setMargins(0,topMargin,0,bottomMargin);
                        submit_todo.setLayoutParams(layoutParams);
                    }
                }

                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
    }

    /**
     * Created in initDatePicker and shared by all sheets.
     */
    public PersianDatePickerDialog picker;

    /**
     * Current hour and minute, refreshed on each tap of the time field and used as the picker's
     * starting values.
     */
    private int mHour;
    private int mMinute;


    void initDatePicker(){
        picker = new PersianDatePickerDialog(this)
                .setPositiveButtonString("باشه")
                .setNegativeButton("بیخیال")
                .setTodayButton("امروز")
                .setTodayButtonVisible(true)
                .setMinYear(1300)
                .setInitDate(1370, 3, 13)
                .setActionTextColor(Color.GRAY)
                .setTitleType(2)
                .setShowInBottomSheet(true)
                .setListener(new PersianPickerListener() {
                    @Override
                    public void onDateSelected(PersianPickerDate persianPickerDate) {
                        Log.d("FadeMove", "onDateSelected: " + persianPickerDate.getTimestamp());
                        Log.d("FadeMove", "onDateSelected: " + persianPickerDate.getGregorianDate());
                        Log.d("FadeMove", "onDateSelected: " + persianPickerDate.getPersianLongDate());
                        Log.d("FadeMove", "onDateSelected: " + persianPickerDate.getPersianMonthName());
                        Log.d("FadeMove", "onDateSelected: " + PersianCalendarUtils.isPersianLeapYear(persianPickerDate.getPersianYear()));

                        Integer month = persianPickerDate.getPersianMonth();
                        Integer day = persianPickerDate.getPersianDay();
                        String monthPad = "";
                        String dayPad = "";
                        // Month and day are zero-padded to two digits, e.g. year 1402, month 7,
                        // day 3 give "1402/07/03".
                        if(String.valueOf(month).length() < 2){
                            monthPad = "0";
                        }
                        if(String.valueOf(day).length() < 2){
                            dayPad = "0";
                        }

                        todo_date = persianPickerDate.getPersianYear() + "/" +monthPad+ month + "/" + dayPad+ day;
                        open_todo_date.setText(todo_date);
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
    }

    /**
     * Static so other activities can apply the primary colour too; system bar drawing is enabled
     * because setStatusBarColor has no effect without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
     */
    public static void changeStatusBarColor(Context context, Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(ContextCompat.getColor(context, R.color.primary));
    }

}
