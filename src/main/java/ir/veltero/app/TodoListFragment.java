package ir.veltero.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.TodoListAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.Todo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TodoListFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    public TodoListFragment() {
        // Required empty public constructor
    }


    /**
     * Packs the two strings into the argument bundle so they survive the system recreating the
     * fragment; onCreate reads them back only when arguments are present.
     */
    public static TodoListFragment newInstance(String param1, String param2) {
        TodoListFragment fragment = new TodoListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    static RequestQueue requestQueue;
    static Global global;
    static RecyclerView todolist;
    SharedPreferences preferences;
    static String phone_number;
    static TodoListAdapter todoListAdapter;
    /**
     * One list is shared by all instances, and it is cleared in place before each load so that the
     * adapter built over it starts empty.
     */
    static List<Todo> list_todolist = new ArrayList<Todo>();
    static  Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_todo_list, container, false);


        // volley
        requestQueue = VolleyProvider.getRequestQueue(getContext());
        global = new Global();
        context = getContext();

        // get phone number
        preferences = getContext().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        phone_number = preferences.getString("phone_number", "");


        // todolist_rv rv
        todolist = view.findViewById(R.id.todolist_rv);
        todolist.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        todolist.setHasFixedSize(true);
        todolist.setDrawingCacheEnabled(true);


        // get todo list
        list_todolist.clear();
        todoListAdapter = new TodoListAdapter(getContext(), list_todolist);
        try {
            global.getTodoList(getContext(), requestQueue, todolist, list_todolist, phone_number);
        } catch (JSONException e) {
            // onCreateView is an override and cannot declare JSONException, so the exception is
            // rethrown unchecked and fails view creation instead of being swallowed.
            throw new RuntimeException(e);
        }
        todolist.setAdapter(todoListAdapter);

        return view;
    }

    /**
     * Repeats the setup from onCreateView with a fresh adapter over the cleared list. Unlike
     * onCreateView, it passes a JSONException on to the caller.
     */
    public static void refreshTodoList() throws JSONException {
        // todolist_rv rv
        // get todo list
        list_todolist.clear();
        todolist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        todolist.setHasFixedSize(true);
        todolist.setDrawingCacheEnabled(true);
        todoListAdapter = new TodoListAdapter(context, list_todolist);
        global.getTodoList(context, requestQueue, todolist, list_todolist, phone_number);
        todolist.setAdapter(todoListAdapter);
    }
}
