/*
 * Shows a three-column grid of books for the stored phone number. The kind of list comes from the
 * "type" extra of the launching intent. The adapter is bound to an empty list first, and
 * Global.getStudiedBooks then receives that same list and view to fill. A static reference to the
 * live instance and a static visibility flag are kept up to date by the lifecycle callbacks.
 */
package ir.veltero.app;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class GetStudiedActivity extends AppCompatActivity {

    TextView st_title;
    ImageView st_back;
    Bundle bundle;
    RequestQueue requestQueue;
    RecyclerView books;
    List<Books> list_books = new ArrayList<>();
    BooksAdapter booksAdapter;
    /**
     * Refers to the most recently created instance. onDestroy clears it only while it still points
     * at the instance being destroyed, so an older instance's teardown never wipes a newer one.
     */
    public static Activity instance;
    /**
     * True between onStart and onStop. Because it is static, every instance of this activity
     * shares it.
     */
    static boolean active = false;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_studied);

        MainActivity.changeStatusBarColor(this,this.getWindow());

        instance = this;

        bundle = getIntent().getExtras();
        // The launching intent must carry a "type" string, since neither the extras bundle nor the
        // value is checked for null before use.
        String type = bundle.getString("type");

        requestQueue = VolleyProvider. getRequestQueue(this);

        st_back = findViewById(R.id.st_back);
        st_title = findViewById(R.id.st_title);
        // Only "kids_studied" replaces the title; any other type, such as "studied" from the home
        // screen, keeps the layout's own title.
        if(type.equals("kids_studied")) {
            st_title.setText("گنج کودک من");
        }

        SharedPreferences preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        // Holds an empty string when no phone number has been saved yet.
        String phone_number = preferences.getString("phone_number","");
        Global global = new Global();

        books = findViewById(R.id.studied);
        books.setLayoutManager(new GridLayoutManager(this, 3));
        books.setHasFixedSize(true);
        books.setDrawingCacheEnabled(true);
        // The adapter wraps list_books while it is still empty; getStudiedBooks is given the same
        // list and RecyclerView to fill.
        booksAdapter = new BooksAdapter(this, list_books);
        books.setAdapter(booksAdapter);
        global.getStudiedBooks(this,requestQueue,books,list_books,type,phone_number);


        st_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        this.active = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        this.active = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }
}
