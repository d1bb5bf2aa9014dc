/*
 * Lists ShopBooks items with title, formatted price and cover, and opens ShopBookActivity with the
 * book's id when a row is tapped.
 */
package ir.veltero.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.veltero.app.Model.ShopBooks;
import ir.veltero.app.R;
import ir.veltero.app.ShopBookActivity;

import java.text.DecimalFormat;
import java.util.List;

public class ShopBooksAdapter extends RecyclerView.Adapter<ShopBooksAdapter.MyViewHolder> {

    Context context;
    List<ShopBooks> data;

    public ShopBooksAdapter(Context context, List<ShopBooks> data){
        this.context=context;
        this.data=data;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(context).inflate(R.layout.item_shop_book,parent,false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // A new DecimalFormat is built on every bind. "###,###" groups thousands with the default
        // locale's separator, e.g. 1250000 becomes "1,250,000", and the label then ends with the
        // toman suffix.
        DecimalFormat formatter=new DecimalFormat("###,###");
        holder.book_title.setText(data.get(position).getTitle());
        // The price passes through Integer.valueOf before widening to Long, so it must fit in the
        // int range.
        Long price=Long.valueOf(Integer.valueOf(data.get(position).getPrice()));
        holder.book_price.setText(formatter.format(price)+" تومان");
        Picasso.get().load(data.get(position).getImage()).into(holder.book_image);
holder.view.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // Sends the id as a String extra named "book_id", the same key the order list uses to open
        // this screen.
        Intent putId=new Intent(context, ShopBookActivity.class);
        putId.putExtra("book_id",String.valueOf(data.get(position).getId()));
        context.startActivity(putId);

    }
});

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Keeps the whole row as view so the tap listener covers the entire item.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView book_title,book_price;
        ImageView book_image;
        View view;
        public MyViewHolder(View itemView) {
            super(itemView);
            book_title=itemView.findViewById(R.id.book_title);
            book_price=itemView.findViewById(R.id.book_price);
            book_image=itemView.findViewById(R.id.book_image);
            view=itemView;
        }
    }
}
