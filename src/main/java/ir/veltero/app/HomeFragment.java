/*
 * Builds the home screen: an auto-advancing slider, a horizontal book row, three animated book
 * counts, the user's name and a report panel. The counts, name and report share one pattern. The
 * last server response is cached as JSON text in SharedPreferences and rendered at once. A Volley
 * request then fetches a fresh copy and stores and renders it only when its text differs from the
 * cache. A Timer started in onCreateView and cancelled in onDestroyView moves the slider through a
 * main-thread Handler, and a 403 on the report request clears the stored preferences and returns
 * to login.
 */
package ir.veltero.app;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.text.DateFormat;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.tabs.TabLayout;

import ir.veltero.app.Adapter.BooksAdapter;
import ir.veltero.app.Adapter.SliderAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.Books;
import ir.veltero.app.Model.Slider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    ViewPager main_slider;
    TabLayout tabs;
    SharedPreferences preferences;
    SharedPreferences.Editor pref;
    String phone_number;
    RecyclerView books,kids_books;
    /**
     * Bound to the main looper in the constructor, so SliderTimer can move the pager from the
     * Timer's background thread onto the UI thread.
     */
    private Handler mHandler;
    Global global;
    /**
     * Filled by Global.getSliders. SliderTimer reads its size to know when to wrap back to the
     * first slide.
     */
    List<Slider> listslider =  new ArrayList<Slider>();
    SliderAdapter sliderAdapter;
    TextView home_date, my_treasure_count, my_kid_treasure_count, unread_count, home_name, home_more;
    LinearLayout open_tr, open_not_studed;
    CardView open_kids_tr;
    TextView report_studied, report_st_time, report_last_st, report_ref_count, report_gifted_money;
    BooksAdapter booksAdapter, kidsBooksAdapter;
    List<Books> list_books = new ArrayList<Books>();
    List<Books> list_kids_books = new ArrayList<Books>();
    RequestQueue requestQueue;
    /**
     * A new Timer is created on each onCreateView and cancelled in onDestroyView, so each view has
     * its own timer.
     */
    Timer timer;

    private Context context = getContext();

    public HomeFragment() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The two strings go into the arguments bundle so they survive recreation; onCreate reads them
     * back into mParam1 and mParam2.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the no-argument constructor, and
        // both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @SuppressLint({"WrongConstant", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // This local shadows the requestQueue field, and every request below is added to this
        // local queue.
        RequestQueue requestQueue = VolleyProvider. getRequestQueue(getContext());

        global = new Global();

        home_date = view.findViewById(R.id.home_date);
        my_kid_treasure_count = view.findViewById(R.id.my_kid_treasure_count);
        my_treasure_count = view.findViewById(R.id.my_treasure_count);
        unread_count = view.findViewById(R.id.unread_count);
        open_tr = view.findViewById(R.id.open_tr);
        open_kids_tr = view.findViewById(R.id.open_kids_tr);
        open_not_studed = view.findViewById(R.id.open_not_studed);
        home_name = view.findViewById(R.id.home_name);
        home_more = view.findViewById(R.id.home_more);

        report_studied = view.findViewById(R.id.report_studied);
        report_st_time = view.findViewById(R.id.report_st_time);
        report_last_st = view.findViewById(R.id.report_last_st);
        report_ref_count = view.findViewById(R.id.report_ref_count);
        report_gifted_money = view.findViewById(R.id.report_gifted_money);

        preferences = getContext().getSharedPreferences("ir.veltero.app",Context.MODE_PRIVATE);
        pref = preferences.edit();

        phone_number = preferences.getString("phone_number","");

        main_slider = view.findViewById(R.id.main_slider);
        tabs = view.findViewById(R.id.tabLayout);

        // With autoRefresh true, the tab indicators follow the pager adapter's page count whenever
        // that adapter changes.
        tabs.setupWithViewPager(main_slider , true);
        try {
            // getSliders declares JSONException. It is rethrown unchecked, so a failure there ends
            // in a crash rather than an empty slider.
            global.getSliders(getContext(),requestQueue,main_slider,listslider);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        SliderTimer sliderTimer = new SliderTimer();
        timer = new Timer();
        // The first advance comes after 3 seconds and then every 6 seconds. Fixed-rate scheduling
        // keeps that pace even when a run is delayed.
        timer.scheduleAtFixedRate(sliderTimer, 3000, 6000);


        // The android.icu calendar and formatter exist only from API 24. On older devices
        // home_date keeps whatever text the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            // The calendar keyword in the locale selects the Persian calendar, so the FULL date
            // style prints a complete Persian-calendar date.
            ULocale locale = new ULocale("fa_IR@calendar=persian");
            Calendar calendar = Calendar.getInstance(locale);
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, locale);
            home_date.setText(df.format(calendar));

        }

        books = view.findViewById(R.id.books);
        books.setLayoutManager(new LinearLayoutManager(getContext() , LinearLayoutManager.HORIZONTAL , false));
        books.setHasFixedSize(true);
        books.setDrawingCacheEnabled(true);
        booksAdapter = new BooksAdapter(getContext(), list_books);
        try {
            // The strings "1" and "5" are passed as they are to Global.getBooks, which fills
            // list_books for the row.
            global.getBooks(getContext(),requestQueue,books,list_books,"1",phone_number,"5");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        books.setAdapter(booksAdapter);


        open_tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent putType = new Intent(getContext(),GetStudiedActivity.class);
                // The "type" extra decides which list GetStudiedActivity loads and whether it
                // changes its title.
                putType.putExtra("type","studied");
                getContext().startActivity(putType);
            }
        });

        open_kids_tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent putType = new Intent(getContext(),GetStudiedActivity.class);
                putType.putExtra("type","kids_studied");
                getContext().startActivity(putType);
            }
        });

        open_not_studed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent putType = new Intent(getContext(),NotStudiedBooksActivity.class);
                getContext().startActivity(putType);
            }
        });

        home_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent open_all = new Intent(getContext(),AllBooksActivity.class);
                // Opens the full list using the same type "1" that fed the row above.
                open_all.putExtra("type","1");
                getContext().startActivity(open_all);
            }
        });


        // This local editor shadows the pref field; the listeners below capture it, while Logout
        // uses the field. Both edit the same preferences file.
        SharedPreferences.Editor pref = preferences.edit();

        // count1, count2 and count3 hold the full JSON response text for studied, kids-studied and
        // not-studied books, not a number. Each is an empty string when nothing is cached.
        String sh_studied = preferences.getString("count1","");
        String sh_kids_studied = preferences.getString("count2","");
        String sh_not_studied = preferences.getString("count3","");

        // The cached count shows immediately as the length of the "books" array. For example, a
        // cached body with four entries animates 0 to 4 before the network answers.
        if(! sh_studied.isEmpty()){
            try {
                JSONObject result = new JSONObject(sh_studied);
                JSONArray jsonArray = result.getJSONArray("books");
                animatedCount(String.valueOf(jsonArray.length()),my_treasure_count);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        JsonObjectRequest getStudiedCount = new JsonObjectRequest(Request.Method.GET, "https://books-app.example/getStudied.php?phone_number="+Uri.encode(phone_number) + "&type=studied", null,
                new Response.Listener<JSONObject>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response's string form is compared with the cached text captured
                        // while the view was built. When they match, nothing is written or
                        // re-animated.
                        if (! String.valueOf(response).equals(sh_studied)) {
                            try {
                                JSONArray jsonArray = response.getJSONArray("books");
                                pref.putString("count1",String.valueOf(response));
                                pref.apply();
                                animatedCount(String.valueOf(jsonArray.length()),my_treasure_count);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This request expects an object. When the body is an empty JSON array, parsing
                // fails with exactly this message, which is treated as zero books: the cache is
                // emptied and the count animates to 0. Any other error leaves the cached count on
                // screen.
                if (Objects.equals(error.getMessage(), "org.json.JSONException: Value [] of type org.json.JSONArray cannot be converted to JSONObject")) {
                    pref.putString("count1","");
                    pref.apply();
                    animatedCount("0", my_treasure_count);
                }
            }
        });

        if(! sh_kids_studied.isEmpty()){
            try {
                JSONObject result = new JSONObject(sh_kids_studied);
                JSONArray jsonArray = result.getJSONArray("books");
                animatedCount(String.valueOf(jsonArray.length()),my_kid_treasure_count);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // Same cache-then-refresh flow as the studied count, but with type=kids_studied, the
        // count2 key and the kids counter.
        JsonObjectRequest getKidsStudiedCount = new JsonObjectRequest(Request.Method.GET, "https://books-app.example/getStudied.php?phone_number="+Uri.encode(phone_number) + "&type=kids_studied", null,
                new Response.Listener<JSONObject>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONObject response) {
                        if (! String.valueOf(response).equals(sh_kids_studied)) {
                            try {
                                JSONArray jsonArray = response.getJSONArray("books");
                                pref.putString("count2",String.valueOf(response));
                                pref.apply();
                                animatedCount(String.valueOf(jsonArray.length()),my_kid_treasure_count);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (Objects.equals(error.getMessage(), "org.json.JSONException: Value [] of type org.json.JSONArray cannot be converted to JSONObject")) {
                    pref.putString("count2","");
                    pref.apply();
                    animatedCount("0", my_kid_treasure_count);
                }
            }
        });

        if(! sh_not_studied.isEmpty()){
            try {
                JSONObject result = new JSONObject(sh_not_studied);
                JSONArray jsonArray = result.getJSONArray("books");
                animatedCount(String.valueOf(jsonArray.length()),unread_count);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // Same flow again against a separate endpoint with no type parameter, using the count3 key
        // and the unread counter.
        JsonObjectRequest getNotStudiedCount = new JsonObjectRequest(Request.Method.GET, "https://books-app.example/getNotStudiedBooks.php?phone_number="+Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONObject response) {
                if (! String.valueOf(response).equals(sh_not_studied)) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("books");
                        pref.putString("count3",String.valueOf(response));
                        pref.apply();
                        animatedCount(String.valueOf(jsonArray.length()),unread_count);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (Objects.equals(error.getMessage(), "org.json.JSONException: Value [] of type org.json.JSONArray cannot be converted to JSONObject")) {
                    pref.putString("count3","");
                    pref.apply();
                    animatedCount("0", unread_count);
                }
            }
        });


        // The three requests run independently and may finish in any order. Each writes only its
        // own preference key and TextView.
        requestQueue.add(getStudiedCount);
        requestQueue.add(getKidsStudiedCount);
        requestQueue.add(getNotStudiedCount);


        // u_name caches the whole user-info response. The shown name is the "name" field of the
        // first element of its "user" array.
        String sh_u_name = preferences.getString("u_name","");
        if(! sh_u_name.isEmpty()){
            try {
                JSONObject result = new JSONObject(sh_u_name);
                JSONArray jsonArray = result.getJSONArray("user");
                JSONObject j = jsonArray.getJSONObject(0);
                String name = j.getString("name");
                home_name.setText(name);
            } catch (JSONException e) {
                // Unlike the counts, a malformed cached name is only logged and does not crash the
                // screen.
                Log.e("VOLLEY", String.valueOf(e.getMessage()));
            }
        }

        JsonObjectRequest getUserInfo = new JsonObjectRequest(Request.Method.GET, "https://books-app.example/getUserInfo.php?phone_number="+Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONObject response) {
                // The new body is stored before parsing, so a response without the expected shape
                // is still cached and is parsed and logged again on the next start.
                if (! String.valueOf(response).equals(sh_u_name)){
                    pref.putString("u_name",String.valueOf(response));
                    pref.apply();
                try {
                    JSONArray array_user_name = response.getJSONArray("user");
                    JSONObject user_name_obj = array_user_name.getJSONObject(0);
                    String name = user_name_obj.getString("name");
                    home_name.setText(name);
                } catch (JSONException e) {
                    Log.e("VOLLEY", String.valueOf(e.getMessage()));
                }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        requestQueue.add(getUserInfo);

        String sh_report = preferences.getString("h_report","");
        if(! sh_report.isEmpty()){
            try {
                JSONObject result = new JSONObject(sh_report);
                JSONArray jsonArray = result.getJSONArray("reports");
                JSONObject j = jsonArray.getJSONObject(0);
                String studied_count = j.getString("studied_count");
                // studied_time is read as a string, and Integer.valueOf throws
                // NumberFormatException on non-integer text; the JSONException handler does not
                // catch that.
                Integer studied_time = Integer.valueOf(j.getString("studied_time"));
                String last_study = j.getString("last_study");
                String referral_count = j.getString("referral_count");
                String gifted_money = j.getString("gifted_money");

                report_studied.setText(studied_count + " عدد");
                // The value is divided by 60.0 and rounded half up. For example, 150 becomes 2.5
                // and is shown as 3, and 89 becomes about 1.48 and is shown as 1.
                report_st_time.setText(Math.round(studied_time / 60.0) + " دقیقه");
                report_last_st.setText(last_study);
                report_ref_count.setText(referral_count + " نفر");
                report_gifted_money.setText(gifted_money + " تومان");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        JsonObjectRequest getReports = new JsonObjectRequest(Request.Method.GET, "https://books-app.example/GetHomeReports.php?phone_number="+Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Same change check as the other requests, with the cached text as the receiver of
                // equals.
                if (! sh_report.equals(String.valueOf(response))){
                    pref.putString("h_report",String.valueOf(response));
                    pref.apply();
                    try {
                        JSONArray array_reports = response.getJSONArray("reports");
                        JSONObject report = array_reports.getJSONObject(0);
                        String studied_count = report.getString("studied_count");
                        Integer studied_time = Integer.valueOf(report.getString("studied_time"));
                        String last_study = report.getString("last_study");
                        String referral_count = report.getString("referral_count");
                        String gifted_money = report.getString("gifted_money");

                        report_studied.setText(studied_count + " عدد");
                        report_st_time.setText(Math.round(studied_time / 60.0) + " دقیقه");
                        report_last_st.setText(last_study);
                        report_ref_count.setText(referral_count + " نفر");
                        report_gifted_money.setText(gifted_money + " تومان");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived, as with a timeout or no
                // connection. Only an actual 403 status logs out; other failures keep the cached
                // report.
                if(error.networkResponse != null){
                    if(error.networkResponse.statusCode == 403){
                        Logout();
                    }
                }

            }
        });
        requestQueue.add(getReports);


        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the timer so it no longer posts page changes for a view being torn down.
        timer.cancel();
        super.onDestroyView();
    }

    /**
     * Runs on the Timer's own thread, so it only posts the page change to the main-thread handler.
     */
    private class SliderTimer extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Advances one page and wraps after the last one; with three slides the pages
                    // go 0, 1, 2, 0. With no slides, size minus one is -1, so page 0 is set each
                    // time.
                    if (main_slider.getCurrentItem() < listslider.size() - 1) {
                        main_slider.setCurrentItem(main_slider.getCurrentItem() + 1);
                    } else
                        main_slider.setCurrentItem(0);
                }
            });
        }

    }

    /**
     * Counts the TextView up from 0 to the given number over 1.5 seconds. number must be integer
     * text; every caller passes an array length or "0".
     */
    public void animatedCount(String number,TextView textView) {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(0, Integer.valueOf(number));

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });

        animator.setDuration(1500);
        animator.start();
    }

    /**
     * Clears every key in the preferences file, including the phone number and all cached
     * responses, even when the fragment is already detached. Only while attached does it open
     * LoginActivity and finish the host activity.
     */
    void Logout(){
        pref.clear();
        pref.apply();
        if (getActivity() == null) return;
        Intent i = new Intent(getContext(), LoginActivity.class);
        startActivity(i);
        getActivity().finish();
    }
}
