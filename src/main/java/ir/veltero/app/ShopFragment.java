/*
 * Builds the shop tab, which has a search field that opens SearchActivity and three horizontal
 * book rows, each with a "more" link to AllShopBooksActivity. Each row goes through the same
 * steps: find its RecyclerView, give it a horizontal LinearLayoutManager, wrap its own list in a
 * ShopBooksAdapter, call getShopBooks with the view, that list and two string codes, then attach
 * the adapter. Each row's first code, "1", "2" or "3", is the same string its more link sends as
 * the type extra, so a row and its full list are paired by that value.
 */
package ir.veltero.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.ShopBooksAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.ShopBooks;

import java.util.ArrayList;
import java.util.List;

public class ShopFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    RecyclerView books, kids_books, ol_books;
    /**
     * Each row owns one list, and the same list object goes to both its adapter and getShopBooks,
     * so the two share its contents.
     */
    List<ShopBooks> list_books = new ArrayList<>();
    List<ShopBooks> list_kids_books = new ArrayList<>();
    List<ShopBooks> list_ol_books = new ArrayList<>();

    ShopBooksAdapter shopBooksAdapter;
    ShopBooksAdapter kidsShopBooksAdapter;
    ShopBooksAdapter olShopBooksAdapter;

    Global global;

    RequestQueue requestQueue;

    /**
     * The framework recreates fragments through this no-argument constructor, so values must go
     * through setArguments, as newInstance does.
     */
    public ShopFragment() {
        // Required empty public constructor
    }

    public static ShopFragment newInstance(String param1, String param2) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the constructor instead of
        // newInstance, and the fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);

        global = new Global();
        // getContext returns the hosting context here because onCreateView runs while the fragment
        // is attached.
        requestQueue = VolleyProvider.getRequestQueue(getContext());

        EditText open_search = view.findViewById(R.id.open_search);
        // Because the field is not focusable, a tap never brings up the keyboard; it acts only as
        // a button that opens the search screen.
        open_search.setFocusable(false);
        open_search.setClickable(true);
        open_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), SearchActivity.class);
                startActivity(i);
            }
        });

        books = view.findViewById(R.id.shop_books);
        LinearLayoutManager layoutManager_books
                = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        books.setLayoutManager(layoutManager_books);
        // setHasFixedSize tells RecyclerView that content changes do not alter the row's own size,
        // so it can skip relaying out the parent.
        books.setHasFixedSize(true);
        books.setDrawingCacheEnabled(true);
        shopBooksAdapter = new ShopBooksAdapter(getContext(), list_books);
        // This is the first row. The three rows differ only in their view, list and first code,
        // and all three pass "5" as the second code.
        global.getShopBooks(getContext(), requestQueue, books, list_books, "1", "5");
        books.setAdapter(shopBooksAdapter);


        kids_books = view.findViewById(R.id.shop_kid_books);
        LinearLayoutManager layoutManager_kids_books
                = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        kids_books.setLayoutManager(layoutManager_kids_books);
        kids_books.setHasFixedSize(true);
        kids_books.setDrawingCacheEnabled(true);
        kidsShopBooksAdapter = new ShopBooksAdapter(getContext(), list_kids_books);
        global.getShopBooks(getContext(), requestQueue, kids_books, list_kids_books, "2", "5");
        kids_books.setAdapter(kidsShopBooksAdapter);

        ol_books = view.findViewById(R.id.shop_ol_books);
        LinearLayoutManager layoutManager_ol_books
                = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        ol_books.setLayoutManager(layoutManager_ol_books);
        ol_books.setHasFixedSize(true);
        ol_books.setDrawingCacheEnabled(true);
        olShopBooksAdapter = new ShopBooksAdapter(getContext(), list_ol_books);
        global.getShopBooks(getContext(), requestQueue, ol_books, list_ol_books, "3", "5");
        ol_books.setAdapter(olShopBooksAdapter);

        TextView shop_more_1 = view.findViewById(R.id.shop_more_1);
        TextView shop_more_2 = view.findViewById(R.id.shop_more_2);
        TextView shop_more_3 = view.findViewById(R.id.shop_more_3);

        shop_more_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open_all = new Intent(getContext(), AllShopBooksActivity.class);
                // This type value matches the first code passed to getShopBooks for the first row.
                open_all.putExtra("type", "1");
                getContext().startActivity(open_all);
            }
        });

        shop_more_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open_all = new Intent(getContext(), AllShopBooksActivity.class);
                open_all.putExtra("type", "2");
                getContext().startActivity(open_all);
            }
        });

        shop_more_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent open_all = new Intent(getContext(), AllShopBooksActivity.class);
                open_all.putExtra("type", "3");
                getContext().startActivity(open_all);
            }
        });

        return view;
    }
}
