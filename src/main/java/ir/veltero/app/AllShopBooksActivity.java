/*
 * Shop-catalogue counterpart of the all-books grid: it reads the "type" extra to pick a title,
 * builds a three-column RecyclerView and asks Global.getShopBooks to fill the shared list_books
 * that ShopBooksAdapter wraps. Unlike the free-books screen, it sends no phone number and handles
 * no checked exception.
 */
package ir.veltero.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.ShopBooksAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.ShopBooks;

import java.util.ArrayList;
import java.util.List;

public class AllShopBooksActivity extends AppCompatActivity {
    RecyclerView books;
    TextView ab_title;
    List<ShopBooks> list_books = new ArrayList<>();
    Bundle bundle;
    ShopBooksAdapter booksAdapter;
    RequestQueue requestQueue;
    ImageView ab_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_shop_books);

        ab_title = findViewById(R.id.ab_title);

        // Requires extras with a "type" string, just as AllBooksActivity does; a missing extra
        // makes the next lines throw.
        bundle = getIntent().getExtras();
        String type = bundle.getString("type");

        // "2" and "3" each pick a fixed title; other values leave the layout's title unchanged.
        if (type.equals("2")) {
            ab_title.setText("کتب کودک");
        } else if (type.equals("3")) {
            ab_title.setText("کتب زبان اصلی");
        }

        MainActivity.changeStatusBarColor(this, getWindow());

        requestQueue = VolleyProvider.getRequestQueue(this);

        ab_back = findViewById(R.id.ab_back);

        Global global = new Global();

        books = findViewById(R.id.all_books);
        books.setLayoutManager(new GridLayoutManager(this, 3));
        books.setHasFixedSize(true);
        books.setDrawingCacheEnabled(true);

        booksAdapter = new ShopBooksAdapter(this, list_books);
        global.getShopBooks(this, requestQueue, books, list_books, type, "0");

        // The adapter is attached after getShopBooks is called with the same list, so whatever is
        // added to list_books is what this adapter displays.
        books.setAdapter(booksAdapter);
        ab_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

}
