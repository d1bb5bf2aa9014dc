/*
 * Shows a three-column grid of books for the category passed in the "type" intent extra, loading
 * them through Global.getBooks together with the stored phone number. The adapter and the Global
 * call share the same list_books instance, and the adapter is attached to the RecyclerView after
 * that call returns.
 */
package ir.veltero.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.BooksAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.Books;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AllBooksActivity extends AppCompatActivity {
    RecyclerView books;
    TextView ab_title;
    List<Books> list_books = new ArrayList<>();
    Bundle bundle;
    BooksAdapter booksAdapter;
    RequestQueue requestQueue;
    ImageView ab_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_books);

        ab_title = findViewById(R.id.ab_title);

        // The launching intent must carry extras with a "type" string; without them, bundle or
        // type is null and these lines throw.
        bundle = getIntent().getExtras();
        String type = bundle.getString("type");
        // Only type "2" changes the title; any other value keeps the title from the layout.
        if (type.equals("2")) {
            ab_title.setText("کتب کودک");
        }

        MainActivity.changeStatusBarColor(this, getWindow());

        requestQueue = VolleyProvider.getRequestQueue(this);

        ab_back = findViewById(R.id.ab_back);

        SharedPreferences preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        String phone_number = preferences.getString("phone_number", "");

        Global global = new Global();

        books = findViewById(R.id.all_books);
        books.setLayoutManager(new GridLayoutManager(this, 3));
        // A fixed size lets RecyclerView skip re-measuring itself when its items change.
        books.setHasFixedSize(true);
        books.setDrawingCacheEnabled(true);

        booksAdapter = new BooksAdapter(this, list_books);
        // A JSONException from getBooks is rethrown unchecked, so onCreate ends with that
        // exception.
        try {
            global.getBooks(this, requestQueue, books, list_books, type, phone_number, "0");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        books.setAdapter(booksAdapter);
        ab_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

}
