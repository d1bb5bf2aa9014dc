/*
 * Shows the signed-in user's wallet transfers and lets them pay a seller by numeric id. The login
 * values read from shared preferences gate all network work. loadTransfers fetches both transfer
 * lists, parseTransfers fills the two in-memory lists, and renderCurrentTransfers inflates one row
 * per item for the chosen tab. Paying runs as a chain: openTransferDialog validates input,
 * lookupSellerAndConfirm asks the server for the seller's name, showConfirmDialog asks the user,
 * and performTransfer posts the payment and reloads the list. Every request goes through one
 * Volley queue with the stored uuid in the Authorization header.
 */
package ir.veltero.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ir.huri.jcal.JalaliCalendar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Volley delivers every response on the main thread, so the lists and flags below are read and
 * written there without locking.
 */
public class WalletTransfersActivity extends AppCompatActivity {

    private LinearLayout transfersContainer;
    private LinearLayout tabContainer;
    private ProgressBar progressBar;
    private TextView tvEmpty, tvSubtitle;
    private AppCompatButton btnPaySeller, btnRefresh, btnTabReceived, btnTabSent;

    private SharedPreferences prefs;
    private RequestQueue requestQueue;

    /**
     * Both are read from preferences in onCreate. If either is empty, no request is made, and uuid
     * is sent verbatim as the Authorization header.
     */
    private String phoneNumber = "";
    private String uuid = "";

    /**
     * Set only from the is_seller field of each list response. While false, the tab buttons do
     * nothing and only sent transfers are shown.
     */
    private boolean isSeller = false;
    /**
     * Holds either "received" or "sent". Every successful load resets it to received for sellers
     * and sent otherwise, so a reload after a transfer moves a seller back to the received tab.
     */
    private String currentTab = "received";

    /**
     * Filled by parseTransfers and cleared at the start of each successful load. They are kept so
     * tab switches can redraw without a new request.
     */
    private final ArrayList<TransferItem> receivedTransfers = new ArrayList<>();
    private final ArrayList<TransferItem> sentTransfers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_transfers);
        MainActivity.changeStatusBarColor(this, getWindow());

        // This preferences file must already hold phone_number and uuid; missing keys fall back to
        // empty strings.
        prefs = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);

        phoneNumber = prefs.getString("phone_number", "");
        uuid = prefs.getString("uuid", "");

        transfersContainer = findViewById(R.id.transfersContainer);
        tabContainer = findViewById(R.id.tabContainer);
        progressBar = findViewById(R.id.progressBar);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvSubtitle = findViewById(R.id.tvSubtitle);

        btnPaySeller = findViewById(R.id.btnPaySeller);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnTabReceived = findViewById(R.id.btnTabReceived);
        btnTabSent = findViewById(R.id.btnTabSent);

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(v -> finish());

        btnPaySeller.setOnClickListener(v -> openTransferDialog());
        btnRefresh.setOnClickListener(v -> loadTransfers());

        // Taps are ignored for non-sellers, whose tab bar is hidden anyway. For sellers the list
        // is redrawn from memory and then the button styles are updated.
        btnTabReceived.setOnClickListener(v -> {
            if (!isSeller) return;
            currentTab = "received";
            renderCurrentTransfers();
            updateTabState();
        });

        btnTabSent.setOnClickListener(v -> {
            if (!isSeller) return;
            currentTab = "sent";
            renderCurrentTransfers();
            updateTabState();
        });

        // Without both login values no request is made. The message is shown and the pay and
        // refresh buttons are disabled, so the user can only go back.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(uuid)) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("اطلاعات ورود کامل نیست.");
            btnPaySeller.setEnabled(false);
            btnRefresh.setEnabled(false);
        } else {
            loadTransfers();
        }
    }

    /**
     * Fetches both transfer lists in one GET and rebuilds the screen. It is also called by the
     * refresh button and after each successful transfer.
     */
    private void loadTransfers() {
        progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        // Old rows are removed before the request so that a failed load shows only the message,
        // not stale items.
        transfersContainer.removeAllViews();

        // The phone number is URL-encoded so characters such as + survive in the query string.
        String url = "https://wallet-api.example/get_user_transfers.php?phone_number=" + Uri.encode(phoneNumber);

        StringRequest req = new StringRequest(Request.Method.GET, url,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject obj = new JSONObject(response);

                        // A response whose success is false or missing shows the server's message,
                        // or a default. The previous lists stay untouched but are not redrawn.
                        if (!obj.optBoolean("success", false)) {
                            showEmpty(obj.optString("message", "خطا در دریافت لیست انتقال‌ها."));
                            return;
                        }

                        // Only the exact value 1 marks a seller; a missing field counts as 0.
                        isSeller = obj.optInt("is_seller", 0) == 1;
                        currentTab = isSeller ? "received" : "sent";

                        // Both lists are emptied before parsing so repeated loads never duplicate
                        // rows.
                        receivedTransfers.clear();
                        sentTransfers.clear();

                        JSONArray receivedArr = obj.optJSONArray("received_transfers");
                        JSONArray sentArr = obj.optJSONArray("sent_transfers");

                        // در نبود sent_transfers از این آرایه استفاده می‌شود
                        JSONArray legacyArr = obj.optJSONArray("transfers");

                        if (receivedArr != null) {
                            parseTransfers(receivedArr, "received", receivedTransfers);
                        }

                        // For sent items the sent_transfers key wins. The transfers array is read
                        // only when optJSONArray returns null, that is, when sent_transfers is
                        // absent or is not an array.
                        if (sentArr != null) {
                            parseTransfers(sentArr, "sent", sentTransfers);
                        } else if (legacyArr != null) {
                            parseTransfers(legacyArr, "sent", sentTransfers);
                        }

                        if (isSeller) {
                            tabContainer.setVisibility(View.VISIBLE);
                            tvSubtitle.setText("دریافتی‌ها و واریزی‌های شما");
                            updateTabState();
                        } else {
                            tabContainer.setVisibility(View.GONE);
                            tvSubtitle.setText("لیست واریزه‌های شما");
                        }

                        renderCurrentTransfers();

                    } catch (Exception e) {
                        // Any JSON error ends here and shows a generic processing message. This
                        // includes an array element that is not an object, which makes
                        // parseTransfers throw.
                        showEmpty("خطا در پردازش اطلاعات.");
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    showEmpty("ارتباط با سرور برقرار نشد.");
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", uuid);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Uses a 15-second timeout and zero retries, so each request is sent once from this
        // client. The lookup and the payment POST use the same policy.
        req.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);
    }

    /**
     * Converts each array element into a TransferItem tagged with its direction. Received items
     * take their counterpart from the sender_ fields and sent items from the seller_ fields.
     * Missing fields default to 0 or empty strings, and amount defaults to "0". getJSONObject
     * throws when an element is not an object, which aborts the whole parse.
     */
    private void parseTransfers(JSONArray arr, String direction, ArrayList<TransferItem> target) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.getJSONObject(i);
            TransferItem t = new TransferItem();
            t.id = item.optInt("id", 0);
            t.amount = item.optString("amount", "0");
            t.purpose = item.optString("purpose", "");
            t.createdAt = item.optString("created_at", "");
            t.direction = direction;

            if ("received".equals(direction)) {
                t.counterpartId = item.optInt("sender_id", 0);
                t.counterpartName = item.optString("sender_name", "");
                t.counterpartPhone = item.optString("sender_phone", "");
            } else {
                t.counterpartId = item.optInt("seller_id", 0);
                t.counterpartName = item.optString("seller_name", "");
                t.counterpartPhone = item.optString("seller_phone", "");
            }

            target.add(t);
        }
    }

    /**
     * Picks the list for the current state and inflates one row per item. Non-sellers always get
     * sentTransfers, whatever currentTab holds.
     */
    private void renderCurrentTransfers() {
        transfersContainer.removeAllViews();
        tvEmpty.setVisibility(View.GONE);

        ArrayList<TransferItem> listToRender;

        if (!isSeller) {
            listToRender = sentTransfers; // برای کاربر عادی، همان واریزی‌های خودش
        } else {
            listToRender = "sent".equals(currentTab) ? sentTransfers : receivedTransfers;
        }

        // An empty list shows the tab-specific text from getEmptyMessage instead of rows.
        if (listToRender == null || listToRender.isEmpty()) {
            showEmpty(getEmptyMessage());
            return;
        }

        for (TransferItem t : listToRender) {
            transfersContainer.addView(createTransferItemView(t));
        }
    }

    /**
     * Inflated against the container with attachToRoot false, so the row gets the container's
     * layout params while the caller adds it. Both directions show the counterpart's name; only
     * the id label differs. The amount gets + for received and - for sent, so a sent "250000"
     * shows as "-250,000" followed by the currency word.
     */
    private View createTransferItemView(TransferItem t) {
        View item = LayoutInflater.from(this).inflate(R.layout.item_wallet_transfer, transfersContainer, false);

        TextView tvSellerName = item.findViewById(R.id.tvSellerName);
        TextView tvAmount = item.findViewById(R.id.tvAmount);
        TextView tvReason = item.findViewById(R.id.tvReason);
        TextView tvSellerId = item.findViewById(R.id.tvSellerId);
        TextView tvDate = item.findViewById(R.id.tvDate);

        String topTitle;
        String topId;

        if ("received".equals(t.direction)) {
            topTitle = safeText(t.counterpartName);
            topId = "شناسه فرستنده: " + t.counterpartId;
        } else {
            topTitle = safeText(t.counterpartName);
            topId = "شناسه فروشنده: " + t.counterpartId;
        }

        tvSellerName.setText(topTitle);
        tvAmount.setText((t.direction.equals("received") ? "+" : "-") + formatAmount(t.amount) + " تومان");
        tvReason.setText("بابت: " + (!TextUtils.isEmpty(t.purpose) ? t.purpose : "-"));
        tvSellerId.setText(topId);
        tvDate.setText(toJalali(t.createdAt));

        return item;
    }

    /**
     * Builds the transfer form. The positive button gets a null listener and is rewired in the
     * show listener, because a listener set through the builder would dismiss the dialog even when
     * validation fails.
     */
    private void openTransferDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_transfer_request, null, false);

        EditText etSellerId = view.findViewById(R.id.etSellerId);
        EditText etAmount = view.findViewById(R.id.etAmount);
        EditText etPurpose = view.findViewById(R.id.etPurpose);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton("انصراف", null)
                .setPositiveButton("بررسی", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setOnClickListener(v -> {
                String sellerId = etSellerId.getText().toString().trim();
                // Commas typed by the user are stripped, so "1,500" parses as 1500. Any other
                // non-numeric character reaches BigDecimal and is rejected there.
                String amountStr = etAmount.getText().toString().trim().replace(",", "");
                String purpose = etPurpose.getText().toString().trim();

                if (TextUtils.isEmpty(sellerId)) {
                    etSellerId.setError("شناسه فروشنده را وارد کنید");
                    return;
                }

                if (TextUtils.isEmpty(amountStr)) {
                    etAmount.setError("مبلغ را وارد کنید");
                    return;
                }

                BigDecimal amount;
                try {
                    amount = new BigDecimal(amountStr);
                } catch (Exception e) {
                    etAmount.setError("مبلغ نامعتبر است");
                    return;
                }

                // Zero and negative amounts, such as "-5" or "0.00", are refused before any
                // request is sent.
                if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                    etAmount.setError("مبلغ باید بزرگتر از صفر باشد");
                    return;
                }

                // The form stays open during the lookup. It is dismissed only when the user
                // confirms in the second dialog.
                lookupSellerAndConfirm(dialog, sellerId, amount, purpose);
            });
        });

        dialog.show();

        // Requests the soft keyboard once the dialog is shown; getWindow can return null, hence
        // the check.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Posts the entered id with the user's phone number to get the seller's name, then opens the
     * confirmation dialog. On success false the server's message is toasted and the form stays
     * open for correction. A success response without a seller object throws in getJSONObject and
     * is reported as a processing error.
     */
    private void lookupSellerAndConfirm(AlertDialog parentDialog, String sellerId, BigDecimal amount, String purpose) {
        StringRequest req = new StringRequest(Request.Method.POST, "https://wallet-api.example/lookup_seller_by_id.php",
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (!obj.optBoolean("success", false)) {
                            Toast.makeText(this, obj.optString("message", "خطا"), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        JSONObject seller = obj.getJSONObject("seller");
                        // The confirm action dismisses the input form first and then starts the
                        // payment, so the form is gone before the payment request begins.
                        showConfirmDialog(sellerId, seller.optString("name", "-"), amount, purpose, () -> {
                            parentDialog.dismiss();
                            performTransfer(sellerId, amount, purpose, seller.optString("name", "-"));
                        });

                    } catch (Exception e) {
                        Toast.makeText(this, "خطا در پردازش پاسخ", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "ارتباط با سرور برقرار نشد", Toast.LENGTH_SHORT).show()) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("phone_number", phoneNumber);
                p.put("seller_id", sellerId);
                return p;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", uuid);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        req.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);
    }

    /**
     * Shows the seller name, id, amount and purpose for a final check. Its negative button closes
     * only this dialog, which returns the user to the still-open form. formatAmount rounds to two
     * decimals as performTransfer does, so the shown figure matches the amount sent.
     */
    private void showConfirmDialog(String sellerId, String sellerName, BigDecimal amount, String purpose, Runnable onConfirm) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_transfer_confirm, null, false);

        TextView tvConfirmSeller = view.findViewById(R.id.tvConfirmSeller);
        TextView tvConfirmAmount = view.findViewById(R.id.tvConfirmAmount);
        TextView tvConfirmPurpose = view.findViewById(R.id.tvConfirmPurpose);

        tvConfirmSeller.setText("فروشنده: " + sellerName + " | شناسه: " + sellerId);
        tvConfirmAmount.setText("مبلغ واریزی: " + formatAmount(amount.toPlainString()) + " تومان");
        tvConfirmPurpose.setText("بابت: " + (TextUtils.isEmpty(purpose) ? "-" : purpose));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton("بازگشت", null)
                .setPositiveButton("تأیید واریز", null)
                .create();

        dialog.setOnShowListener(d -> {
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The dialog closes itself before running the confirm action.
            btn.setOnClickListener(v -> {
                dialog.dismiss();
                onConfirm.run();
            });
        });

        dialog.show();
    }

    /**
     * Posts the payment and, on success, reloads the lists so the new transfer appears. Failures
     * show a toast and leave the list as it was. The progress bar stays visible for the whole
     * request and is hidden in both callbacks.
     */
    private void performTransfer(String sellerId, BigDecimal amount, String purpose, String sellerName) {
        progressBar.setVisibility(View.VISIBLE);

        StringRequest req = new StringRequest(Request.Method.POST, "https://wallet-api.example/transfer_to_seller.php",
                response -> {
                    progressBar.setVisibility(View.GONE);

                    try {
                        JSONObject obj = new JSONObject(response);

                        if (!obj.optBoolean("success", false)) {
                            Toast.makeText(this, obj.optString("message", "خطا در انتقال"), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(this, "واریز با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                        loadTransfers();

                    } catch (Exception e) {
                        Toast.makeText(this, "خطا در پردازش پاسخ", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "ارتباط با سرور برقرار نشد", Toast.LENGTH_SHORT).show();
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("phone_number", phoneNumber);
                p.put("seller_id", sellerId);
                // Sends the amount with exactly two decimals, rounded half-up: 1500 becomes
                // "1500.00" and 1500.555 becomes "1500.56". toPlainString keeps it out of exponent
                // notation.
                p.put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
                p.put("purpose", purpose);
                return p;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", uuid);
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        req.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);
    }

    /**
     * The selected tab gets white text and the btn_shape background; the other gets the accent
     * color and the search_box background. Does nothing for non-sellers.
     */
    private void updateTabState() {
        if (!isSeller) return;

        boolean received = "received".equals(currentTab);
        btnTabReceived.setTextColor(received ? Color.WHITE : Color.parseColor("#2563EB"));
        btnTabSent.setTextColor(received ? Color.parseColor("#2563EB") : Color.WHITE);

        btnTabReceived.setBackgroundResource(received ? R.drawable.btn_shape : R.drawable.search_box);
        btnTabSent.setBackgroundResource(received ? R.drawable.search_box : R.drawable.btn_shape);
    }

    /**
     * Shows a message without clearing rows; callers remove the rows first where needed.
     */
    private void showEmpty(String msg) {
        tvEmpty.setText(msg);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Non-sellers get one generic message, while sellers get a separate one per tab.
     */
    private String getEmptyMessage() {
        if (!isSeller) return "هنوز انتقالی ثبت نشده است.";
        return "received".equals(currentTab)
                ? "هنوز دریافتی‌ای ثبت نشده است."
                : "هنوز واریزی‌ای ثبت نشده است.";
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" server time in the device time zone and converts its date to
     * the Jalali calendar as year/MM/dd followed by a time. Empty input gives "-", and text that
     * fails to parse is returned unchanged.
     */
    private String toJalali(String dateStr) {
        try {
            if (TextUtils.isEmpty(dateStr)) return "-";

            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = inputFormat.parse(dateStr);

            if (date == null) return dateStr;

            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(date);

            JalaliCalendar jc = new JalaliCalendar();
            jc.fromGregorian(gc);

            int year = jc.getYear();
            int month = jc.getMonth();
            int day = jc.getDay();

            // The time is copied from the raw string rather than from the parsed Date, so it
            // appears exactly as the server wrote it.
            String timePart = "00:00:00";
            String[] parts = dateStr.split(" ");
            if (parts.length > 1) timePart = parts[1];

            return year + "/" +
                    String.format(Locale.US, "%02d", month) + "/" +
                    String.format(Locale.US, "%02d", day) + " " +
                    timePart;

        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Rounds to two decimals half-up, drops trailing zeros and groups thousands with the default
     * locale's symbols. For example, "1500000.500" becomes 1500000.50, then 1500000.5, then
     * "1,500,000.5", and "1000" becomes "1,000". Text that is not a number is returned as given.
     */
    private String formatAmount(String amount) {
        try {
            BigDecimal bd = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
            BigDecimal normalized = bd.stripTrailingZeros();
            DecimalFormat formatter = new DecimalFormat("#,###.##");
            formatter.setGroupingUsed(true);
            return formatter.format(normalized);
        } catch (Exception e) {
            return amount;
        }
    }

    /**
     * Stops the queue's dispatchers when the activity is destroyed, so queued requests are not
     * processed for a screen that is gone.
     */
    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Substitutes "-" for null or empty text so rows never show a blank name.
     */
    private String safeText(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    /**
     * Holds one parsed transfer. The counterpart fields hold the sender for received items and the
     * seller for sent items, and direction is the tab name the item was parsed under.
     */
    private static class TransferItem {
        int id;
        int counterpartId;
        String counterpartName;
        String counterpartPhone;
        String amount;
        String purpose;
        String createdAt;
        String direction; // received / sent
    }
}
