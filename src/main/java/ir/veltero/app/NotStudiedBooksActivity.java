/*
 * Shows, in a three-column grid, the books the stored phone number has not studied, loaded by the
 * shared Global helper through the app's Volley queue. The activity publishes itself in a static
 * field. It also keeps a static flag that is true only between onStart and onStop, so other code
 * can tell whether an instance exists and is on screen.
 */
package ir.veltero.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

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

public class NotStudiedBooksActivity extends AppCompatActivity {
    ImageView st_back;
    public static Activity instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_studied_books);
        instance=this;
        requestQueue= VolleyProvider.getRequestQueue(this);
        st_back=findViewById(R.id.nst_back);
        String phone_number = getSharedPreferences("ir.veltero.app",MODE_PRIVATE).getString("phone_number","");
        MainActivity.changeStatusBarColor(this,getWindow());

        Global global =new Global();
        books =findViewById(R.id.not_studied);
        books.setLayoutManager(new GridLayoutManager(this,3));
        books.setHasFixedSize(true);
        books.setDrawingCacheEnabled(true);
        // The adapter and the fetch call receive the same list object, so any entries the fetch
        // adds to it are the ones the adapter displays once attached.
        booksAdapter=new BooksAdapter(this,list_books);

        global.getNotStudiedBooks(this,requestQueue,books,list_books,phone_number);

        books.setAdapter(booksAdapter);

        st_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

    }
    RequestQueue requestQueue;
    RecyclerView books;
    List<Books>list_books=new ArrayList<>();
    BooksAdapter booksAdapter;

    /**
     * Static and package-private, so it reflects whichever instance of this screen last started or
     * stopped, not one particular instance.
     */
    static boolean active = false;
    @Override
    public void onStart() {
        super.onStart();
        active=true;
    }
    @Override
    public void onStop() {
        super.onStop();
        active=false;
    }
}
