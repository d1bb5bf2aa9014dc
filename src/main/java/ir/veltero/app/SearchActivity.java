/*
 * Each tap of search_btn trims the typed keyword, ignores it when empty, clears the previous
 * results and starts Global.searchShopBook with the app-wide request queue, the RecyclerView and
 * the list that ShopBooksAdapter displays.
 */
package ir.veltero.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.ShopBooksAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.ShopBooks;

import java.util.ArrayList;
import java.util.List;

/** Shop search: the keyword goes to Global.searchShopBook, whose results fill search_rv. */
public class SearchActivity extends AppCompatActivity {
    EditText et_search;
    AppCompatButton search_btn;
    RecyclerView search_rv;
    /**
     * One list instance is shared by the adapter and searchShopBook, so the shown rows are
     * whatever the search adds to it.
     */
    List<ShopBooks> list_books = new ArrayList<>();
    ShopBooksAdapter booksAdapter;
    RequestQueue requestQueue;
    Global global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        MainActivity.changeStatusBarColor(this, getWindow());

        requestQueue = VolleyProvider.getRequestQueue(this);
        global = new Global();

        et_search = findViewById(R.id.et_search);
        search_btn = findViewById(R.id.search_btn);
        search_rv = findViewById(R.id.search_rv);

        // Results are laid out three per row.
        search_rv.setLayoutManager(new GridLayoutManager(this, 3));
        search_rv.setHasFixedSize(true);
        booksAdapter = new ShopBooksAdapter(this, list_books);
        search_rv.setAdapter(booksAdapter);

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyword = et_search.getText().toString().trim();
                // Blank or all-space input sends no request and leaves the current results in
                // place.
                if (keyword.equals("")) {
                    return;
                }
                // A new search replaces the previous results
                list_books.clear();
                // Setting the same adapter again makes the grid drop its old rows, since the list
                // was cleared without a change notification.
                search_rv.setAdapter(booksAdapter);
                global.searchShopBook(SearchActivity.this, requestQueue, search_rv, list_books, keyword);
            }
        });
    }
}
