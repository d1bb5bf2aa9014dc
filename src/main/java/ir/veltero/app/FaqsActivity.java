/*
 * Shows a vertical list of FAQ entries. A static list is cleared on every creation, and the same
 * list object is handed to FaqsAdapter and to Global.getFaqs, together with the shared request
 * queue and the RecyclerView. The back icon behaves like the system Back button.
 */
package ir.veltero.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.FaqsAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.Faqs;

import java.util.ArrayList;
import java.util.List;

public class FaqsActivity extends AppCompatActivity {

    RecyclerView faqs;
    /**
     * This field is static, so it outlives each activity instance and is shared by all of them;
     * onCreate clears it before use.
     */
    static List<Faqs> list_faqs = new ArrayList<>();
    FaqsAdapter faqsAdapter;
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);

        faqs = findViewById(R.id.faqs);
        back = findViewById(R.id.ep_back);

        MainActivity.changeStatusBarColor(this, getWindow());
        RequestQueue requestQueue = VolleyProvider.getRequestQueue(this);
        Global global = new Global();


        faqs.setLayoutManager(new LinearLayoutManager(FaqsActivity.this, LinearLayoutManager.VERTICAL, false));
        // setHasFixedSize lets RecyclerView skip relayout of itself when only its items change.
        faqs.setHasFixedSize(true);
        faqs.setDrawingCacheEnabled(true);

        // Clearing first keeps entries from an earlier opening of this screen from appearing
        // again.
        list_faqs.clear();

        faqsAdapter = new FaqsAdapter(this, list_faqs);
        // getFaqs receives the same list object the adapter was built with.
        global.getFaqs(this, requestQueue, faqs, list_faqs);
        faqs.setAdapter(faqsAdapter);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
