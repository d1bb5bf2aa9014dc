/*
 * Collects a delivery order's names, postal code, phone and address, checks them in order (phone,
 * postal code, then the text fields) and opens PayActivity only when all pass, showing a toast for
 * the first failed check. The entered values stay in public static fields rather than going into
 * the Intent.
 */
package ir.veltero.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class NewOrderActivity extends AppCompatActivity {

    EditText et_order_fname, et_order_lname, et_order_pcode, et_order_pnumber, et_order_address;
    AppCompatButton submit_order;
    /**
     * Written on every submit tap, even when a check fails, so they hold the last entered values.
     */
    static public String o_fname, o_lname, o_pcode, o_pnumber, o_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);

        et_order_fname = findViewById(R.id.et_order_fname);
        et_order_lname = findViewById(R.id.et_order_lname);
        et_order_pcode = findViewById(R.id.et_order_pcode);
        et_order_pnumber = findViewById(R.id.et_order_pnumber);
        et_order_address = findViewById(R.id.et_order_address);
        submit_order = findViewById(R.id.submit_order);
        MainActivity.changeStatusBarColor(this, this.getWindow());

        submit_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                o_fname = String.valueOf(et_order_fname.getText());
                o_lname = String.valueOf(et_order_lname.getText());
                o_pcode = String.valueOf(et_order_pcode.getText());
                o_pnumber = String.valueOf(et_order_pnumber.getText());
                o_address = String.valueOf(et_order_address.getText());

                // Phone needs exactly 11 digits and postal code 10; names and address only need to
                // be non-empty, so whitespace passes.
                if(isNumeric(o_pnumber) && o_pnumber.length() == 11){

                    if(isNumeric(o_pcode) && o_pcode.length() == 10){

                        if(!o_fname.equals("") && !o_lname.equals("") && !o_address.equals("")){

                            Intent st = new Intent(NewOrderActivity.this, PayActivity.class);
                            startActivity(st);

                        } else {
                            Toast.makeText(NewOrderActivity.this, "اطلاعات ناقص", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(NewOrderActivity.this, "کدپستی اشتباه", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(NewOrderActivity.this, "فرمت شماره تلفن اشتباه است", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }


    /**
     * True only for a non-empty string of ASCII digits: parseDouble rejects empty text and other
     * non-numbers, then the regex rejects forms it accepts, e.g. "12.5", "+98" or "1e3" give false
     * while "0123" gives true.
     */
    public static boolean isNumeric(String strNum) {
        try {
            Double.parseDouble(strNum);
            return strNum.matches("[0-9]+");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

}
