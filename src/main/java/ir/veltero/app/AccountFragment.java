/*
 * Builds the account screen: it inflates the layout, wires each row to open another activity or to
 * log out, and fills the name, phone, wallet, invitation count and subscription labels. Profile
 * data is first read from the JSON cached under "accInfo" in the app's shared preferences. A
 * Volley GET to getUserInfo.php then replaces both the cache and the labels when its body differs
 * from that cache. The request and the queue live in static fields, so onCreateView must run
 * before the static getUserInfo(), and onDestroyView cancels whatever request the latest view
 * built. Logout clears every stored preference and returns to the welcome screen.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.veltero.app.Global.VolleyProvider;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    ImageView ac_logout, o_tickets;
    TextView ac_phone_nubmer, ac_name, ac_wallet, ac_referral, ac_vip;
    /**
     * Static, so it holds the request built by the most recent onCreateView across all instances;
     * getUserInfo() and onDestroyView both act on this one object.
     */
    static JsonObjectRequest getUserInfo;
    RelativeLayout ac_open_transfer, ac_logout_lay, ac_open_ep, ac_open_refer, ac_open_tickets, ac_open_contact_us, ac_open_faqs, ac_open_parent_lock, ac_open_dlbooks;
    SharedPreferences preferences;
    SharedPreferences.Editor pref;
    /**
     * Set in onCreateView from VolleyProvider; getUserInfo() needs it non-null, so it works only
     * after a view has been created.
     */
    static RequestQueue queue;



    /**
     * Puts both strings into the arguments Bundle, which the framework keeps when the fragment is
     * re-created; onCreate reads them back under the same keys.
     */
    public static AccountFragment newInstance(String param1, String param2) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance, and the two fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        ac_logout = view.findViewById(R.id.ac_logout);
        ac_phone_nubmer = view.findViewById(R.id.ac_phone_nubmer);
        ac_name = view.findViewById(R.id.ac_name);
        o_tickets = view.findViewById(R.id.o_tickets);
        ac_wallet = view.findViewById(R.id.ac_wallet);
        ac_referral = view.findViewById(R.id.ac_referral);
        ac_vip = view.findViewById(R.id.ac_vip);

        ac_open_ep = view.findViewById(R.id.ac_open_ep);
        ac_open_refer = view.findViewById(R.id.ac_open_refer);
        ac_logout_lay = view.findViewById(R.id.ac_logout_lay);
        ac_open_contact_us = view.findViewById(R.id.ac_open_contact_us);
        ac_open_faqs = view.findViewById(R.id.ac_open_faqs);
        ac_open_tickets = view.findViewById(R.id.ac_open_tickets);
        ac_open_transfer = view.findViewById(R.id.ac_open_transfer);
        ac_open_dlbooks = view.findViewById(R.id.ac_open_dlbooks);
        ac_open_parent_lock = view.findViewById(R.id.ac_open_parent_lock);


        // This is the same preference file the other screens read, and the editor from edit() here
        // is the one Logout later clears.
        preferences = getContext().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        pref = preferences.edit();
        // Defaults to an empty string when no number is stored; the value feeds both the phone
        // label and the query string of the user-info request.
        String phone_number = preferences.getString("phone_number", "");

        queue = VolleyProvider.getRequestQueue(getContext());


        ac_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logout();
            }
        });

        ac_logout_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logout();
            }
        });

        o_tickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), SupportActivity.class);
                startActivity(i);
            }
        });

        ac_phone_nubmer.setText(phone_number);

        ac_open_ep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), EditProfileActivity.class);
                startActivity(i);
            }
        });

        ac_open_refer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), ReferActivity.class);
                startActivity(i);
            }
        });

        ac_open_contact_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), ContactUsActivity.class);
                startActivity(i);
            }
        });

        ac_open_faqs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), FaqsActivity.class);
                startActivity(i);
            }
        });

        ac_open_tickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), TicketsActivity.class);
                startActivity(i);
            }
        });

        ac_open_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), WalletTransfersActivity.class);
                startActivity(i);
            }
        });



        ac_open_dlbooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), DownloadedBooksActivity.class);
                startActivity(i);
            }
        });

        ac_open_parent_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), ParentLockActivity.class);
                startActivity(i);
            }
        });


        String key = "accInfo";
        // This local editor shadows the field of the same name. The response listener captures
        // this one, while Logout uses the field, and both edit the same file.
        SharedPreferences.Editor pref = preferences.edit();
        String accInfo = preferences.getString(key, "");
        // Cached data is shown at once, before the network answers; an empty string means nothing
        // is cached yet, and the labels keep their layout text.
        if (!accInfo.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(accInfo);
                JSONArray jsonArray = jsonObject.getJSONArray("user");
                // Only the first element of "user" is read; an empty array or a missing key throws
                // JSONException, which is logged and leaves the labels as they were.
                JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                String name = jsonObject1.getString("name"),
                        wallet = jsonObject1.getString("wallet"),
                        referral_count = jsonObject1.getString("referral_count"),
                        rem_sub = jsonObject1.getString("rem_sub");


                // An empty name gets a fixed fallback label instead of a blank field.
                if (!name.equals(""))
                    ac_name.setText(name);
                else
                    ac_name.setText("بدون نام");

                //set wallet
                DecimalFormat decimalFormat = new DecimalFormat("###,###");
                // The wallet string must parse as a decimal int and is widened to Long for
                // formatting; for example "1500000" becomes 1,500,000 with the default locale's
                // grouping separator.
                Long wallet_amount = Long.valueOf(Integer.valueOf(wallet));
                String wallet_formatted = decimalFormat.format(wallet_amount);

                ac_wallet.setText(wallet_formatted + " تومان");

                //set refferal
                ac_referral.setText(referral_count + " دعوت شده");

                //set vip
                ac_vip.setText(rem_sub);
            } catch (JSONException e) {
                Log.e("VOLLEY", String.valueOf(e.getMessage()));
            }
        }

        // Uri.encode escapes the phone number so characters such as + or spaces survive in the
        // query. The listeners are anonymous classes that hold this fragment's views, which is why
        // onDestroyView cancels the request.
        getUserInfo = new JsonObjectRequest(Request.Method.GET, "https://backend.example/getUserInfo.php?phone_number=" + Uri.encode(phone_number), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // This is read before the comparison, so a body without "user" raises
                            // JSONException before anything is cached.
                            JSONArray jsonArray = response.getJSONArray("user");
                            // accInfo is the cache value read when this view was built. An
                            // identical body means the labels already show this data, so both the
                            // write and the relabel are skipped. Any textual difference, even in
                            // key order, triggers an update.
                            if (!accInfo.equals(String.valueOf(response))) {
                                // apply() writes asynchronously; the next onCreateView reads this
                                // string as its starting cache.
                                pref.putString(key, String.valueOf(response));
                                pref.apply();

                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                String name = jsonObject.getString("name"),
                                        wallet = jsonObject.getString("wallet"),
                                        referral_count = jsonObject.getString("referral_count"),
                                        rem_sub = jsonObject.getString("rem_sub");

                                if (!name.equals(""))
                                    ac_name.setText(name);
                                else
                                    ac_name.setText("بدون نام");

                                //set wallet
                                DecimalFormat decimalFormat = new DecimalFormat("###,###");
                                Long wallet_amount = Long.valueOf(Integer.valueOf(wallet));
                                String wallet_formatted = decimalFormat.format(wallet_amount);

                                ac_wallet.setText(wallet_formatted + " تومان");

                                //set refferal
                                ac_referral.setText(referral_count + " دعوت شده");

                                //set vip
                                ac_vip.setText(rem_sub);

                            }
                        } catch (JSONException e) {
                            Log.e("VOLLEY", String.valueOf(e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server failures are only logged, so the cached values stay on
                // screen.
                Log.e("VOLLEY", String.valueOf(error.getMessage()));
            }
        });



        // Sends the request just built by way of the static helper, which adds the field's request
        // to the shared queue.
        getUserInfo();


        return view;
    }

    /**
     * Being static, it needs no instance, but both fields it uses are set only by onCreateView.
     */
    public static void getUserInfo() {
        queue.add(getUserInfo);
    }

    @Override
    public void onDestroyView() {
        getUserInfo.cancel(); // drops its listeners, which hold this fragment and its views
        super.onDestroyView();
    }


    /**
     * Clears every key in the shared preference file, including phone_number and the cached
     * accInfo. It then opens WelcomeActivity and finishes the host activity, so Back does not
     * return to it. getActivity() must be non-null, so this works only while the fragment is
     * attached.
     */
    void Logout() {
        pref.clear();
        pref.apply();
        Intent i = new Intent(getContext(), WelcomeActivity.class);
        startActivity(i);
        getActivity().finish();
    }
}
