/*
 * Lets the buyer pay for the book chosen in ShopBookActivity, using the order details held as
 * statics on NewOrderActivity. On open it fetches the user's wallet balance and shows it
 * formatted. Two rows choose between online payment, the default, and the wallet; the choice is
 * also mirrored into ShopBookActivity.w_pay. Paying by wallet with enough balance sends the
 * reduced balance to the server, and only after that reply records the order and returns to
 * MainActivity. In every other case the payment gateway opens, for the full price or, when the
 * wallet falls short, for the shortfall.
 */
package ir.veltero.app;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import ir.veltero.app.Global.VolleyProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    AppCompatButton btn_pay;
    ImageView pay_check_online,pay_check_wallet;
    /**
     * 1 means online payment and 2 means wallet. Only 2 is tested in the pay handler, so any other
     * value takes the online path.
     */
    Integer pay_method=1;
    TextView pay_wallet;
    /**
     * Raw balance string from the user-info reply; the pay handler parses it as an int for its
     * comparison and arithmetic.
     */
    String wallet;
    RequestQueue payRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        MainActivity.changeStatusBarColor(this, getWindow());
        pay_check_online = findViewById(R.id.pay_check_online);
        pay_check_wallet = findViewById(R.id.pay_check_wallet);
        pay_wallet = findViewById(R.id.pay_wallet);
        btn_pay = findViewById(R.id.btn_pay);
        pay_lay_online = findViewById(R.id.pay_lay_online);
        pay_lay_wallet = findViewById(R.id.pay_lay_wallet);

        String phone_number = getSharedPreferences("ir.veltero.app", MODE_PRIVATE).getString("phone_number", "");
        payRequestQueue = VolleyProvider.getRequestQueue(this);

        JsonObjectRequest getUserInfo = new JsonObjectRequest(Request.Method.GET, "https://bookstore.example/getUserInfo.php?phone_number=" + Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // The reply must hold a user array whose first object carries a wallet field.
                    // A missing key raises JSONException, which is only logged, leaving both the
                    // balance text and wallet unchanged.
                    JSONObject jsonObject = response.getJSONArray("user").getJSONObject(0);
                    wallet = jsonObject.getString("wallet");
                    DecimalFormat decimalFormat = new DecimalFormat("###,###");
                    // Parsed through Integer, so the balance must fit in an int. The pattern
                    // groups thousands; for example, 1250000 is shown as 1,250,000.
                    Long wallet_amount = Long.valueOf(Integer.valueOf(wallet));
                    pay_wallet.setText(decimalFormat.format(wallet_amount) + " تومان");


                } catch (JSONException e) {
                    Log.e("VOLLEY", String.valueOf(e.getMessage()));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VOLLEY", String.valueOf(error.getMessage()));
            }
        });

        payRequestQueue.add(getUserInfo);
        pay_lay_online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay_method = 1;
                pay_check_wallet.setImageResource(R.drawable.ic_square);
                pay_check_online.setImageResource(R.drawable.ic_square_checked);
                // The choice is also written to a static on ShopBookActivity, kept in step with
                // pay_method by both row listeners.
                ShopBookActivity.w_pay = false;
            }
        });
        pay_lay_wallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay_method = 2;
                pay_check_online.setImageResource(R.drawable.ic_square);
                pay_check_wallet.setImageResource(R.drawable.ic_square_checked);
                ShopBookActivity.w_pay = true;
            }
        });
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pay_method.equals(2)) {
                    // Balance and price are compared as ints. For example, a wallet of 50000
                    // against a price of 30000 takes this branch, while a wallet of 10000 against
                    // 30000 goes to the gateway for the remaining 20000.
                    if (Integer.parseInt(wallet) >= Integer.parseInt(ShopBookActivity.price)) {
                        // The new balance is worked out here and sent as an absolute amount, not a
                        // deduction: with 50000 and 30000 the request carries amount=20000.
                        StringRequest walletAmount = new StringRequest(Request.Method.GET, "https://bookstore.example/ChangeWalletAmount.php?amount=" + String.valueOf(Integer.parseInt(wallet) - Integer.parseInt(ShopBookActivity.price)) + "&phone_number=" + Uri.encode(ShopBookActivity.phone_number), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The order is queued only inside the balance update's success
                                // callback, so no order request is sent if the balance change
                                // fails. refId carries a fixed wallet label in place of a gateway
                                // reference.
                                StringRequest w_purchaseRequest = new StringRequest(Request.Method.GET, "https://bookstore.example/newOrder.php?phone_number=" + Uri.encode(ShopBookActivity.phone_number) + "&book=" + Uri.encode(ShopBookActivity.book_id) + "&refId=" + Uri.encode("کیف پول") + "&o_fname=" + Uri.encode(NewOrderActivity.o_fname) + "&o_lname=" + Uri.encode(NewOrderActivity.o_lname) + "&o_pcode=" + Uri.encode(NewOrderActivity.o_pcode) + "&o_pnumber=" + Uri.encode(NewOrderActivity.o_pnumber) + "&o_address=" + Uri.encode(NewOrderActivity.o_address) + "&price=" + ShopBookActivity.price, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Toast.makeText(PayActivity.this, "خرید موفقیت آمیز بود", Toast.LENGTH_SHORT).show();

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        ComponentName componentName = new ComponentName("ir.veltero.app", "ir.veltero.app.MainActivity");
                                        intent.setComponent(componentName);
                                        startActivity(intent);
                                        // Resets a static flag on ShopBookActivity once the wallet
                                        // purchase reply has arrived.
                                        ShopBookActivity.ajab = false;
                                        finish();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                });

                                payRequestQueue.add(w_purchaseRequest);

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                        payRequestQueue.add(walletAmount);
                    } else {
                        Toast.makeText(PayActivity.this, "افزایش اعتبار و خرید", Toast.LENGTH_SHORT).show();
                        // Only the shortfall, price minus balance, is passed to the gateway as a
                        // string.
                        initiateZarinPalPayment(String.valueOf(Integer.parseInt(ShopBookActivity.price) - Integer.parseInt(wallet)));

                    }
                } else {
                    Toast.makeText(PayActivity.this, "در حال انتقال به درگاه", Toast.LENGTH_SHORT).show();
                    // Online payment charges the full price string taken from ShopBookActivity.
                    initiateZarinPalPayment(ShopBookActivity.price);
                }
            }
        });
    }

    LinearLayout pay_lay_online,pay_lay_wallet;
    Uri data;


    /**
     * Posts a JSON payment request to the gateway's REST endpoint and, on HTTP 200, opens the
     * gateway's start-pay page with ACTION_VIEW. Any non-200 status or thrown exception only shows
     * a toast.
     */
    private void initiateZarinPalPayment(String price) {
        try {
            // ساخت URL درگاه پرداخت زرین‌پال
            URL url = new URL("https://api.zarinpal.com/pg/rest/WebGate/PaymentRequest.json");

            // ساخت کانکشن به سمت URL
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            // ساخت بدنه درخواست
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("MerchantID", "YOUR_MERCHANT_ID");  // جایگزین با MerchantID واقعی
            // Amount is sent as a JSON number, so a non-numeric price throws
            // NumberFormatException, which lands in the catch block below.
            jsonParam.put("Amount", Long.parseLong(price));  // مبلغ پرداختی
            jsonParam.put("Description", "پرداخت جهت خرید");
            jsonParam.put("CallbackURL", "https://yourwebsite.com/return");  // آدرس بازگشت

            // ارسال درخواست
            OutputStream os = connection.getOutputStream();
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the
            // description text is sent as UTF-8 to match the JSON body.
            os.write(jsonParam.toString().getBytes());
            os.flush();

            // خواندن پاسخ
            int responseCode = connection.getResponseCode();
            // getResponseCode completes the request and reads the status line; only HTTP_OK opens
            // the payment page.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // کد موفقیت آمیز است
                // اینجا باید پاسخ دریافت شده را بررسی و لینک پرداخت را ایجاد کنید
                String authority = "some-authority";

                // ریدایرکت به صفحه پرداخت زرین‌پال
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.zarinpal.com/pg/StartPay/" + authority));
                // The page opens in whatever app handles the link, and this activity stays
                // underneath it.
                startActivity(intent);
            } else {
                // خطا در درخواست پرداخت
                Toast.makeText(this, "خطا در ایجاد درخواست پرداخت", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در اتصال به درگاه پرداخت", Toast.LENGTH_SHORT).show();
        }
    }
}
