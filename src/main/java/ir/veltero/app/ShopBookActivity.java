/*
 * Shows one shop book, chosen by the book_id extra, and opens NewOrderActivity when the pay button
 * is tapped. onCreate reads the id and the stored phone number, requests the book's details from
 * the server, and fills the title, writer, cover and price views from the response. book_id,
 * phone_number and price are public static fields, so their latest values stay reachable from
 * other classes after this screen sets them. price is set only once the response arrives.
 */
package ir.veltero.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import ir.veltero.app.Global.VolleyProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopBookActivity extends AppCompatActivity {
    Bundle bundle;

    ImageView sb_back, sb_image;
    TextView sb_header_title, sb_writer, sb_title, price_tv;
    AppCompatButton sb_pay;
    RelativeLayout pay_layout;
    SharedPreferences preferences;

    public static Boolean ajab = false;

    /**
     * Overwritten each time this screen is created, so these fields hold the values of the most
     * recently opened book.
     */
    public static String book_id, phone_number, price;

    String title, writer, image, en_pdf, tk_pdf;
    String purchased;

    public static Boolean w_pay = false;

    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_book);

        sb_header_title = findViewById(R.id.sb_header_title);
        sb_writer = findViewById(R.id.sb_writer);
        sb_title = findViewById(R.id.sb_title);
        sb_image = findViewById(R.id.sb_image);
        sb_back = findViewById(R.id.sb_back);
        sb_pay = findViewById(R.id.sb_pay);
        pay_layout = findViewById(R.id.pay_layout);
        price_tv = findViewById(R.id.price_tv);

        queue = VolleyProvider.getRequestQueue(this);

        MainActivity.changeStatusBarColor(this, getWindow());

        // The launching intent must carry extras with a book_id string; getExtras returns null
        // when there are none, and the next line would then throw.
        bundle = getIntent().getExtras();
        book_id = bundle.getString("book_id");

        preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        phone_number = preferences.getString("phone_number", "");

        JsonObjectRequest getBookInfo = new JsonObjectRequest(
                Request.Method.GET,
                "https://app-host.example/getShopBook.php?id=" + Uri.encode(book_id) + "&phone_number=" + Uri.encode(phone_number),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the first object in the "book" array is read. An empty array or
                            // a missing key throws JSONException, which is rethrown unchecked from
                            // the callback.
                            JSONObject jsonObject = response.getJSONArray("book").getJSONObject(0);

                            title = jsonObject.getString("title");
                            writer = jsonObject.getString("writer");
                            image = jsonObject.getString("image");
                            price = jsonObject.getString("price");
                            en_pdf = jsonObject.getString("en_pdf");
                            tk_pdf = jsonObject.getString("tk_pdf");
                            purchased = jsonObject.getString("purchased");

                            sb_header_title.setText(title);
                            sb_title.setText(title);
                            sb_writer.setText(writer);
                            // Picasso fetches the cover asynchronously from the image URL in the
                            // response and sets it once it has loaded.
                            Picasso.get().load(image).into(sb_image);
                            // The price string is shown exactly as the server sent it, without
                            // formatting.
                            price_tv.setText(price);

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", String.valueOf(error.getMessage()));
                    }
                }
        );
        queue.add(getBookInfo);

        sb_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sb_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are attached, so the order screen gets no book data through this
                // intent.
                Intent i = new Intent(ShopBookActivity.this, NewOrderActivity.class);
                // This screen is not finished, so back from the order screen returns here.
                startActivity(i);
            }
        });
    }
}
