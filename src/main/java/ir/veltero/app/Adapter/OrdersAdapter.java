/*
 * Lists Order rows by id and title and, on tap, opens ShopBookActivity for the book that the order
 * refers to.
 */
package ir.veltero.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.veltero.app.Model.Order;
import ir.veltero.app.R;
import ir.veltero.app.ShopBookActivity;

import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.MyViewHolder> {

    Context context;
    List<Order> data;

    /**
     * The list is stored as given, not copied.
     */
    public OrdersAdapter(Context context, List<Order> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.order_id.setText(data.get(position).getId());
        holder.order_title.setText(data.get(position).getTitle());

        // Taps are taken on the order_lay layout found in the row.
        holder.order_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra key "book_id" is the same one ShopBooksAdapter sends, but its value
                // comes from the order's getBook_id rather than the order id, so the shop screen
                // shows the ordered book.
                Intent putId=new Intent(context, ShopBookActivity.class);
                putId.putExtra("book_id",String.valueOf(data.get(position).getBook_id()));
                context.startActivity(putId);
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Binds the id and title text views and the order_lay container from item_order.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView order_id, order_title;
        RelativeLayout order_lay;

        public MyViewHolder(View itemView) {
            super(itemView);
            order_id = itemView.findViewById(R.id.order_id);
            order_title = itemView.findViewById(R.id.order_title);
            order_lay = itemView.findViewById(R.id.order_lay);
        }
    }
}
