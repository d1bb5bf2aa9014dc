/*
 * Loads the app's lists (sliders, books, shop books, search results, to-do items, tickets, FAQs
 * and orders) from a remote JSON service through Volley and binds them to a ViewPager or
 * RecyclerView. Each loader stores the caller's list in a field, queues a GET request and, when it
 * arrives, parses one named array into model objects, appends them to that same list and sets an
 * adapter. The slider, book, shop-book, to-do and studied-book loaders first fill the list from a
 * response string saved in the SharedPreferences file "ir.veltero.app". They replace the list and
 * rewrite that entry only when the new response text differs from it. Responses arrive after the
 * method has returned, so the caller's list fills later, through the callbacks. List and adapter
 * fields are shared across calls on one instance; getBooks, getStudiedBooks and getNotStudiedBooks
 * all write list_books and booksAdapter.
 */
package ir.veltero.app.Global;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.veltero.app.Adapter.BooksAdapter;
import ir.veltero.app.Adapter.FaqsAdapter;
import ir.veltero.app.Adapter.OrdersAdapter;
import ir.veltero.app.Adapter.ShopBooksAdapter;
import ir.veltero.app.Adapter.SliderAdapter;
import ir.veltero.app.Adapter.TicketsAdapter;
import ir.veltero.app.Adapter.TodoListAdapter;
import ir.veltero.app.Model.Books;
import ir.veltero.app.Model.Faqs;
import ir.veltero.app.Model.Order;
import ir.veltero.app.Model.ShopBooks;
import ir.veltero.app.Model.Slider;
import ir.veltero.app.Model.Ticket;
import ir.veltero.app.Model.Todo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Global {

    /**
     * Each list field is reassigned to the list the caller passes in, so after a call it is the
     * same object as the caller's list, not a copy; these initial empty lists only matter before
     * the matching loader has run.
     */
    List<Slider> listslider = new ArrayList<>();
    List<Books> list_books = new ArrayList<>();
    List<ShopBooks> list_s_books = new ArrayList<>();
    List<ShopBooks> list_search_books = new ArrayList<>();
    List<Todo> list_todo = new ArrayList<>();
    List<Ticket> list_ticket = new ArrayList<>();
    List<Faqs> list_faqs = new ArrayList<>();
    List<Order> list_orders = new ArrayList<>();

    RequestQueue requestQueue;

    /**
     * Adapter fields hold the adapter each loader created most recently; getStudiedBooks checks
     * booksAdapter for null to choose between creating one and notifying the existing one, and
     * getBooks and getNotStudiedBooks also assign that field.
     */
    SliderAdapter sliderAdapter;
    BooksAdapter booksAdapter;
    ShopBooksAdapter sbooksAdapter;
    ShopBooksAdapter searchBooksAdapter;
    TodoListAdapter todoListAdapter;
    TicketsAdapter ticketsAdapter;
    FaqsAdapter faqsAdapter;
    OrdersAdapter ordersAdapter;

    /**
     * Fills listsl with slider entries, first synchronously from the "sliders" preference and then
     * asynchronously from the network; listsl and the field listslider are the same list, so code
     * below uses either name for the same data.
     */
    public void getSliders(Context context, RequestQueue requestQueue, ViewPager slider, List<Slider> listsl) throws JSONException {
        this.requestQueue = requestQueue;
        // Requests go onto the queue returned by VolleyProvider for this context; every loader in
        // the class gets its queue the same way.
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        listslider = listsl;

        // The editor is created here and captured by both callbacks, which use it to overwrite or
        // blank the "sliders" entry when the response comes back.
        SharedPreferences preferences = context.getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref = preferences.edit();
        // The "" default stands for "nothing cached", so on a first launch the cache branch is
        // skipped and the list stays as the caller passed it until the response arrives.
        String cachedSliders = preferences.getString("sliders", "");

        // The cached text is a whole earlier response saved with String.valueOf(response), so it
        // is parsed with the same "sliders" array and id/src/url fields as a live response; a
        // JSONException here is swallowed and the request below still runs.
        if (!cachedSliders.isEmpty()) {
            try {
                JSONObject result = new JSONObject(cachedSliders);
                JSONArray jsonArray = result.getJSONArray("sliders");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final String id = jsonObject.getString("id");
                    final String src = jsonObject.getString("src");
                    final String url = jsonObject.getString("url");

                    Slider slider1 = new Slider();
                    slider1.setId(id);
                    slider1.setSrc(src);
                    slider1.setUrl(url);

                    // Items are appended to whatever the list already holds; the adapter is
                    // rebuilt and set on the ViewPager after each item, so once the loop ends the
                    // pager is bound to the full list.
                    listslider.add(slider1);

                    sliderAdapter = new SliderAdapter(context, listslider);
                    slider.setAdapter(sliderAdapter);

                }
            } catch (JSONException e) {

            }
        }

        // The request is queued even when the cache was shown, so cached sliders appear at once
        // and are then checked against the server; the listener compares with cachedSliders as
        // read at call time, not with the entry's value when the response arrives.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/GetSliders.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                            // JSONObject.toString() of the response is compared with the cached
                            // text; equal strings mean the cached display is current and nothing
                            // is changed. On a first launch "" never equals a response, so the
                            // list is cleared, saved and rebuilt.
                            if (!cachedSliders.equals(String.valueOf(response))) {

                                // Clearing first keeps the cached items and the fresh ones from
                                // both appearing in the pager.
                                listsl.clear();

                                // apply() writes in the background; the saved text becomes both
                                // the next call's cached display and its comparison baseline.
                                pref.putString("sliders", String.valueOf(response));
                                pref.apply();

                                JSONArray jsonArray = response.getJSONArray("sliders");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    final String id = jsonObject.getString("id");
                                    final String src = jsonObject.getString("src");
                                    final String url = jsonObject.getString("url");

                                    Slider slider1 = new Slider();
                                    slider1.setId(id);
                                    slider1.setSrc(src);
                                    slider1.setUrl(url);

                                    listslider.add(slider1);

                                    sliderAdapter = new SliderAdapter(context, listslider);
                                    slider.setAdapter(sliderAdapter);

                                }
                            }
                        } catch(JSONException e){

                        }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The string matches the message org.json gives when an empty array "[]" is read
                // where an object is expected, so an empty-array body is treated as "no sliders";
                // other failures such as timeouts leave the list and the preference untouched.
                if (Objects.equals(error.getMessage(), "org.json.JSONException: Value [] of type org.json.JSONArray cannot be converted to JSONObject")) {

                    listsl.clear();

                    // Storing "" puts the next call back on the first-launch path, where the cache
                    // branch is skipped entirely.
                    pref.putString("sliders", "");
                    pref.apply();
                }

            }
        });
        // Adding the request starts it; the method returns before either callback runs, so on
        // return listsl holds only what came from the cache.
        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * Same cache-then-refresh flow as getSliders for one book list, with each book read from id,
     * title, writer and image; the preference key and URL both depend on type and limit, so
     * different book lists keep separate cache entries.
     */
    public void getBooks(Context context, RequestQueue requestQueue, RecyclerView dyn_books, List<Books> listb, String type, String phone_number, String limit) throws JSONException {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_books = listb;
        String lim;
        // A limit of "0" means "no limit": the limit parameter is left out of the URL. For limit
        // "10" the query gets "&limit=10".
        if(Objects.equals(limit, "0")){
            lim = "";
        }else{
            lim = "&limit=" + limit;
        }

        // The raw limit goes into the key, so type "new" with limit "10" caches under "booksnew10"
        // and with limit "0" under "booksnew0".
        String key = "books"+type+limit;

        SharedPreferences preferences = context.getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref = preferences.edit();
        String cachedBooks = preferences.getString(key, "");

        // A corrupt or incomplete cached string lands in the catch below, which ignores it; the
        // network request is still queued.
        if (!cachedBooks.isEmpty()) {
            try {
                JSONObject result = new JSONObject(cachedBooks);
                JSONArray jsonArray = result.getJSONArray("books");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final String id = jsonObject.getString("id");
                    final String title = jsonObject.getString("title");
                    final String writer = jsonObject.getString("writer");
                    final String image = jsonObject.getString("image");

                    Books book = new Books();
                    book.setId(id);
                    book.setTitle(title);
                    book.setWriter(writer);
                    book.setImage(image);

                    // Cached books are appended without clearing listb, and the adapter is
                    // recreated and bound after each book so the RecyclerView ends bound to the
                    // full list.
                    listb.add(book);

                    booksAdapter = new BooksAdapter(context, listb);
                    dyn_books.setAdapter(booksAdapter);
                }
            } catch (JSONException e) {

            }
        }

        // phone_number goes through Uri.encode so characters such as "+" or spaces survive in the
        // query string; lim is added last because it already starts with "&".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,"https://bookshop.example/getBooks.php?type=" + type + "&phone_number=" + Uri.encode(phone_number) + lim, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray jsonArray = response.getJSONArray("books");

                            // Equal text means the cached list already shown is current; otherwise
                            // the list is cleared, the new text saved under the same key, and the
                            // list rebuilt.
                            if (!cachedBooks.equals(String.valueOf(response))) {

                                listb.clear();

                                // Saving happens before parsing the entries, so if a later entry
                                // lacks a field the new text is still stored while the list holds
                                // only the entries before it.
                                pref.putString(key, String.valueOf(response));
                                pref.apply();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    final String id = jsonObject.getString("id");
                                    final String title = jsonObject.getString("title");
                                    final String writer = jsonObject.getString("writer");
                                    final String image = jsonObject.getString("image");

                                    Books book = new Books();
                                    book.setId(id);
                                    book.setTitle(title);
                                    book.setWriter(writer);
                                    book.setImage(image);

                                    listb.add(book);

                                    booksAdapter = new BooksAdapter(context, listb);
                                    dyn_books.setAdapter(booksAdapter);
                                }
                            }
                        } catch(JSONException e){

                        }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Same empty-array rule as the sliders: an empty-array body clears listb and
                // blanks this key, so the next call shows nothing from the cache.
                if (Objects.equals(error.getMessage(), "org.json.JSONException: Value [] of type org.json.JSONArray cannot be converted to JSONObject")) {

                    listb.clear();

                    pref.putString(key, "");
                    pref.apply();
                }

            }
        });
        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * Loads shop books (id, title, price, image) with the same cache-then-refresh flow as getBooks
     * but without a phone number; the live response's parse errors are rethrown instead of
     * swallowed.
     */
    public void getShopBooks(Context context, RequestQueue requestQueue, RecyclerView dyn_s_books, List<ShopBooks> listb, String type, String limit) {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_s_books = listb;
        String lim;
        if(Objects.equals(limit, "0")){
            lim = "";
        }else{
            lim = "&limit=" + limit;
        }
        // The "shop_books" prefix keeps these entries apart from getBooks entries with the same
        // type and limit, e.g. "shop_booksnew10" against "booksnew10".
        String key = "shop_books"+type+limit;

        SharedPreferences preferences = context.getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref = preferences.edit();
        String cachedBooks = preferences.getString(key, "");

        if (!cachedBooks.isEmpty()) {
            try {
                JSONObject result = new JSONObject(cachedBooks);
                JSONArray jsonArray = result.getJSONArray("books");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final String id = jsonObject.getString("id");
                    final String title = jsonObject.getString("title");
                    final String price = jsonObject.getString("price");
                    final String image = jsonObject.getString("image");

                    ShopBooks book = new ShopBooks();
                    book.setId(id);
                    book.setTitle(title);
                    book.setPrice(price);
                    book.setImage(image);

                    listb.add(book);

                    sbooksAdapter = new ShopBooksAdapter(context, listb);
                    dyn_s_books.setAdapter(sbooksAdapter);
                }
            } catch (JSONException e) {

            }
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/getShopBooks.php?type=" + type + lim, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                    try {
                        // The array is read before the comparison, so a response without "books"
                        // throws before the list or the preference is touched.
                        JSONArray jsonArray = response.getJSONArray("books");
                if (!cachedBooks.equals(String.valueOf(response))) {

                    listb.clear();

                    pref.putString(key, String.valueOf(response));
                    pref.apply();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String id = jsonObject.getString("id");
                        final String title = jsonObject.getString("title");
                        final String price = jsonObject.getString("price");
                        final String image = jsonObject.getString("image");

                        ShopBooks book = new ShopBooks();
                        book.setId(id);
                        book.setTitle(title);
                        book.setPrice(price);
                        book.setImage(image);

                        // Rebuilt entries go into listb and the adapter is rebound to it after
                        // each one, matching the cache pass above.
                        listb.add(book);

                        sbooksAdapter = new ShopBooksAdapter(context, listb);
                        dyn_s_books.setAdapter(sbooksAdapter);
                    }
                }


                            } catch(JSONException e){
                                // A malformed live response, such as an entry missing "price",
                                // surfaces as an unchecked exception thrown from the listener
                                // rather than being ignored.
                                throw new RuntimeException(e);
                            }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (Objects.equals(error.getMessage(), "org.json.JSONException: Value [] of type org.json.JSONArray cannot be converted to JSONObject")) {

                    listb.clear();

                    pref.putString(key, "");
                    pref.apply();
                }

            }
        });
        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * Runs a keyword search with no caching; results are appended to list_search_books, which is
     * the caller's listsb, and nothing here clears it, so the caller must clear listsb first if
     * only the current search's results should show.
     */
    public void searchShopBook(Context context, RequestQueue requestQueue, RecyclerView shop_books_rv, List<ShopBooks> listsb, String keyword) {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_search_books = listsb;

        // The keyword is user input, so it is encoded before going into the query string
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/ShopSearch.php?keyword=" + Uri.encode(keyword), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A response without "books" or an entry missing a field jumps to the catch,
                    // which shows the same fixed toast as a network error; entries parsed before
                    // the failure stay in the list.
                    JSONArray jsonArray = response.getJSONArray("books");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String id = jsonObject.getString("id");
                        final String title = jsonObject.getString("title");
                        final String price = jsonObject.getString("price");
                        final String image = jsonObject.getString("image");

                        ShopBooks book = new ShopBooks();
                        book.setId(id);
                        book.setTitle(title);
                        book.setPrice(price);
                        book.setImage(image);

                        list_search_books.add(book);

                        // The search adapter is bound to list_search_books, which is listsb, so a
                        // caller holding listsb sees the same data the RecyclerView shows.
                        searchBooksAdapter = new ShopBooksAdapter(context, list_search_books);
                        shop_books_rv.setAdapter(searchBooksAdapter);
                    }

                } catch (JSONException e) {
                    Toast.makeText(context, "\u06a9\u062a\u0627\u0628\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, including an empty-array body that cannot be read as an
                // object, shows the fixed toast and leaves the list as it was.
                Toast.makeText(context, "\u06a9\u062a\u0627\u0628\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_SHORT).show();
            }
        });
        volleyQueue.add(jsonObjectRequest);
    }

    public void getTodoList(Context context, RequestQueue requestQueue, RecyclerView dyn_todo_list, List<Todo> listtd, String phone_number) throws JSONException {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_todo = listtd;
        String key="todolist";

        SharedPreferences preferences = context.getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref = preferences.edit();
        String todolist = preferences.getString(key, "");

        if (!todolist.isEmpty()) {
            // The cached string is parsed outside the try, so text that is not valid JSON
            // propagates as the declared JSONException and the method ends before the request is
            // queued; valid JSON missing a field is rethrown unchecked instead.
            JSONObject result = new JSONObject(todolist);
            try {

                JSONArray jsonArray = result.getJSONArray("todolist");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final String id = jsonObject.getString("id");
                    final String title = jsonObject.getString("title");
                    final String status = jsonObject.getString("status");
                    final String description = jsonObject.getString("description");
                    final String time = jsonObject.getString("time");
                    final String date = jsonObject.getString("date");

                    Todo todo = new Todo();
                    todo.setId(id);
                    todo.setTitle(title);
                    todo.setStatus(status);
                    todo.setDescription(description);
                    todo.setTime(time);
                    todo.setDate(date);

                    // Cached items are appended without clearing listtd first.
                    listtd.add(todo);

                    // Status strings are ordered with String.compareTo, which is lexicographic:
                    // statuses "1", "0", "1" end as "0", "1", "1", and "10" would sort before "2".
                    // Collections.sort is stable, so items with equal status keep their server
                    // order.
                    Collections.sort(listtd, new Comparator<Todo>() {
                        @Override
                        public int compare(Todo lhs, Todo rhs) {
                            return lhs.getStatus().compareTo(rhs.getStatus());
                        }
                    });


                    // Sorting and rebinding happen after each add, so only the pass after the last
                    // item decides the order shown.
                    todoListAdapter = new TodoListAdapter(context, listtd);
                    dyn_todo_list.setAdapter(todoListAdapter);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/GetTodoList.php?phone_number=" + Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                    try {
                        JSONArray jsonArray = response.getJSONArray("todolist");
                if (!todolist.equals(String.valueOf(response))) {

                    listtd.clear();

                    // The saved text becomes the next call's cached list and comparison baseline;
                    // it is stored before the entries are parsed.
                    pref.putString(key, String.valueOf(response));
                    pref.apply();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String id = jsonObject.getString("id");
                        final String title = jsonObject.getString("title");
                        final String status = jsonObject.getString("status");
                        final String description = jsonObject.getString("description");
                        final String time = jsonObject.getString("time");
                        final String date = jsonObject.getString("date");

                        Todo todo = new Todo();
                        todo.setId(id);
                        todo.setTitle(title);
                        todo.setStatus(status);
                        todo.setDescription(description);
                        todo.setTime(time);
                        todo.setDate(date);

                        listtd.add(todo);

                        // The same status sort as the cache pass, so cached and live lists show
                        // items in the same order.
                        Collections.sort(listtd, new Comparator<Todo>() {
                            @Override
                            public int compare(Todo lhs, Todo rhs) {
                                return lhs.getStatus().compareTo(rhs.getStatus());
                            }
                        });

                        todoListAdapter = new TodoListAdapter(context, listtd);
                        dyn_todo_list.setAdapter(todoListAdapter);
                    }
                }


                            }catch(JSONException e){
                                // A live response with a missing field is rethrown unchecked from
                                // the listener, after the new text has already been saved.
                                throw new RuntimeException(e);
                            }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On an empty-array body the list and key are cleared, and unlike the other
                // loaders a new adapter is bound to the empty list so the RecyclerView stops
                // showing the removed items.
                if (Objects.equals(error.getMessage(), "org.json.JSONException: Value [] of type org.json.JSONArray cannot be converted to JSONObject")) {

                    listtd.clear();

                    pref.putString(key, "");
                    pref.apply();

                    todoListAdapter = new TodoListAdapter(context, listtd);
                    dyn_todo_list.setAdapter(todoListAdapter);

                }

            }
        });
        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * Loads the user's support tickets with no caching; each response's entries are appended to
     * listtk and bound through a new TicketsAdapter.
     */
    public void getTickets(Context context, RequestQueue requestQueue, RecyclerView dyn_tickets_list, List<Ticket> listtk, String phone_number) {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_ticket = listtk;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/getTickets.php?phone_number=" + Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The array key is "ticket"; each entry must have id, title, user_msg and
                    // support_msg, and a missing one throws after earlier entries have already
                    // been added.
                    JSONArray jsonArray = response.getJSONArray("ticket");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String id = jsonObject.getString("id");
                        final String title = jsonObject.getString("title");
                        final String user_msg = jsonObject.getString("user_msg");
                        final String support_msg = jsonObject.getString("support_msg");


                        Ticket ticket = new Ticket();
                        ticket.setId(id);
                        ticket.setTitle(title);
                        ticket.setUser_msg(user_msg);
                        ticket.setSupport_msg(support_msg);

                        // Entries are appended to listtk's existing contents, so calling twice
                        // without clearing it shows every ticket twice.
                        listtk.add(ticket);

                        ticketsAdapter = new TicketsAdapter(context, listtk);
                        dyn_tickets_list.setAdapter(ticketsAdapter);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; String.valueOf turns a null message into the text "null"
                // instead of failing.
                Log.e("VOLLEY", String.valueOf(error.getMessage()));

            }
        });
        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * Loads the user's studied books for one type with the same cache-then-refresh flow, but
     * clears the list before each fill and reuses one adapter instead of rebinding after every
     * item.
     */
    public void getStudiedBooks(Context context, RequestQueue requestQueue, RecyclerView dyn_my_books_rv, List<Books> listb, String type, String phone_number) {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_books = listb;
        // The phone number is part of the key, so each user and type pair gets its own entry: type
        // "a" and phone "555" give "studied_books_a_555".
        String key = "studied_books_" + type + "_" + phone_number;

        SharedPreferences preferences = context.getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref = preferences.edit();

        String cachedBooksJson = preferences.getString(key, "");

        if (!cachedBooksJson.isEmpty()) {
            try {
                // First try to load cached data and display it
                JSONObject cachedObj = new JSONObject(cachedBooksJson);
                JSONArray cachedBooksArray = cachedObj.getJSONArray("books");
                // Clearing before the cached fill means repeated calls replace the list instead of
                // piling cached books on top of earlier ones.
                listb.clear();
                for (int i = 0; i < cachedBooksArray.length(); i++) {
                    JSONObject jsonObject = cachedBooksArray.getJSONObject(i);
                    String id = jsonObject.getString("id");
                    String title = jsonObject.getString("title");
                    String writer = jsonObject.getString("writer");
                    String image = jsonObject.getString("image");

                    Books book = new Books();
                    book.setId(id);
                    book.setTitle(title);
                    book.setWriter(writer);
                    book.setImage(image);

                    listb.add(book);
                }

                // Create the adapter once, otherwise notify it that the data set has changed
                if (booksAdapter == null) {
                    booksAdapter = new BooksAdapter(context, listb);
                    dyn_my_books_rv.setAdapter(booksAdapter);
                } else {
                    booksAdapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                e.printStackTrace();

                // Blanking the key keeps an unreadable cache from being parsed again on the next
                // call; the network request below still runs.
                pref.putString(key, "");
                pref.apply();
            }
        }

        // type is added to the query as given while phone_number is encoded; the response must
        // hold a "books" array of id, title, writer and image.
        String url = "https://bookshop.example/getStudied.php?type=" + type + "&phone_number=" + Uri.encode(phone_number);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                                // cachedBooksJson is the value read at call time, so on a first
                                // launch it is "" and never matches; the list is always built from
                                // the first response.
                                if (cachedBooksJson.equals(String.valueOf(response))) {
                                    // No update needed, return early
                                    return;
                                }

                                // Parse the updated JSON response
                                JSONArray jsonArray = response.getJSONArray("books");
                                // The list is cleared only after getJSONArray succeeds, so a
                                // response without "books" throws while the cached list is still
                                // displayed.
                                listb.clear();

                                // Save the updated data to SharedPreferences
                                pref.putString(key, String.valueOf(response));
                                pref.apply();

                                // Process and add the new data to the list
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String id = jsonObject.getString("id");
                                    String title = jsonObject.getString("title");
                                    String writer = jsonObject.getString("writer");
                                    String image = jsonObject.getString("image");

                                    Books book = new Books();
                                    book.setId(id);
                                    book.setTitle(title);
                                    book.setWriter(writer);
                                    book.setImage(image);

                                    listb.add(book);
                                }

                                // Update the RecyclerView adapter
                                if (booksAdapter == null) {
                                    booksAdapter = new BooksAdapter(context, listb);
                                    dyn_my_books_rv.setAdapter(booksAdapter);
                                } else {
                                    booksAdapter.notifyDataSetChanged();
                                }

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Errors are ignored, so whatever the cache put on screen stays there and the
                    // preference entry is not changed.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );

        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * Loads the user's not-yet-studied books with no caching, appending to listb and binding a new
     * BooksAdapter after each book; the adapter goes into the shared booksAdapter field, which
     * getStudiedBooks on the same instance then notifies instead of creating its own.
     */
    public void getNotStudiedBooks(Context context, RequestQueue requestQueue, RecyclerView dyn_my_books_rv, List<Books> listb, String phone_number) {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_books = listb;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/getNotStudiedBooks.php?phone_number=" + Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A response without "books" or an entry missing a field is rethrown as an
                    // unchecked exception from the listener.
                    JSONArray jsonArray = response.getJSONArray("books");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String id = jsonObject.getString("id");
                        final String title = jsonObject.getString("title");
                        final String writer = jsonObject.getString("writer");
                        final String image = jsonObject.getString("image");

                        Books book = new Books();
                        book.setId(id);
                        book.setTitle(title);
                        book.setWriter(writer);
                        book.setImage(image);

                        listb.add(book);

                        booksAdapter = new BooksAdapter(context, listb);
                        dyn_my_books_rv.setAdapter(booksAdapter);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or parse errors are logged and then a fixed toast is shown; the list is
                // left as it was.
                Log.e("VOLLEY", String.valueOf(error.getMessage()));

                Toast.makeText(context, "\u06a9\u062a\u0627\u0628\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f", Toast.LENGTH_SHORT).show();

            }
        });
        volleyQueue.add(jsonObjectRequest);
    }

    /**
     * Loads FAQ entries with no caching, reading id, question and answer from the "questions"
     * array and appending them to listfq.
     */
    public void getFaqs(Context context, RequestQueue requestQueue, RecyclerView faqs_rv, List<Faqs> listfq) {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_faqs = listfq;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/GetQuestions.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray jsonArray = response.getJSONArray("questions");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String id = jsonObject.getString("id");
                        final String question = jsonObject.getString("question");
                        final String answer = jsonObject.getString("answer");

                        Faqs faq = new Faqs();
                        faq.setId(id);
                        faq.setQuestion(question);
                        faq.setAnswer(answer);

                        // Entries are appended, not replaced, so the caller clears listfq before a
                        // reload to avoid duplicates; the adapter is rebound after each entry.
                        listfq.add(faq);

                        faqsAdapter = new FaqsAdapter(context, listfq);
                        faqs_rv.setAdapter(faqsAdapter);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the RecyclerView keeps whatever it showed before.
                Log.e("VOLLEY", String.valueOf(error.getMessage()));

            }
        });
        volleyQueue.add(jsonObjectRequest);

    }

    /**
     * Loads the user's orders with no caching, reading id, title and book_id from the "orders"
     * array and appending them to listod.
     */
    public void getOrders(Context context, RequestQueue requestQueue, RecyclerView orders_rv, List<Order> listod, String phone_number) {
        this.requestQueue = requestQueue;
        RequestQueue volleyQueue =VolleyProvider.getRequestQueue(context);
        list_orders = listod;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://bookshop.example/getOrders.php?phone_number=" + Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray jsonArray = response.getJSONArray("orders");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String id = jsonObject.getString("id");
                        final String title = jsonObject.getString("title");
                        // book_id is kept as a string next to the order's own id, linking each
                        // order to a book.
                        final String book_id = jsonObject.getString("book_id");

                        Order order = new Order();
                        order.setId(id);
                        order.setTitle(title);
                        order.setBook_id(book_id);

                        // Orders are appended to listod's existing contents and the adapter is
                        // rebound after each one, so the RecyclerView ends bound to the full list.
                        listod.add(order);

                        ordersAdapter = new OrdersAdapter(context, listod);
                        orders_rv.setAdapter(ordersAdapter);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are logged only; no toast is shown and the list is left unchanged.
                Log.e("VOLLEY", String.valueOf(error.getMessage()));

            }
        });
        volleyQueue.add(jsonObjectRequest);

    }
}
