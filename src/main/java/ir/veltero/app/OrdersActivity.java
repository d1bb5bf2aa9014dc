/*
 * Lists the stored user's orders in a vertical RecyclerView, loading them through the shared
 * Global helper and the Volley queue. The list and its adapter are static fields, so they outlive
 * a single screen and can be reached from other classes in the package. onCreate resets the list
 * before handing it to both the new adapter and the fetch call.
 */
package ir.veltero.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.OrdersAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.Order;

import java.util.ArrayList;
import java.util.List;

public class OrdersActivity extends AppCompatActivity {

    RecyclerView orders;
    static OrdersAdapter ordersAdapter;
    static List<Order> list_orders =new ArrayList<>();
    ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        orders =findViewById(R.id.orders_rv);
        back=findViewById(R.id.os_back);
        MainActivity.changeStatusBarColor(this,getWindow());



        RequestQueue requestQueue = VolleyProvider.getRequestQueue(this);
        Global global = new Global();
        String phone_number=getSharedPreferences("ir.veltero.app", MODE_PRIVATE).getString("phone_number","");
        orders.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        orders.setHasFixedSize(true);
        orders.setDrawingCacheEnabled(true);
        // Because the list is static, it still holds the orders from the previous visit. Clearing
        // it first stops those orders from showing again next to the ones the new fetch loads.
        list_orders.clear();
        ordersAdapter =new OrdersAdapter(this, list_orders);
        global.getOrders(this,requestQueue, orders,list_orders,phone_number);
        orders.setAdapter(ordersAdapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

    }
}
