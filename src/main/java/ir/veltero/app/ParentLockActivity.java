/*
 * Runs a two-step PIN entry on a keypad view. The first completed PIN is held in memory, and the
 * second must match it before KidLockManager stores it and the screen finishes with RESULT_OK. A
 * mismatch drops back to the first step with an error shake. When a PIN already exists, a remove
 * button appears; after a confirmation dialog it clears the PIN and resets the entry state.
 * refreshUi chooses the titles and the remove button's visibility from the stored-PIN check and
 * the confirming flag, and it is called after each change to that state.
 */
package ir.veltero.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/** Set / change / remove the parent PIN that gates exit from Kid mode. */
public class ParentLockActivity extends AppCompatActivity {

    private TextView titleText, subText, removeBtn;
    private PinKeypadView keypad;

    private String firstEntry = null;   // non-null while on the confirm step
    /**
     * Kept in step with firstEntry: both are set together on a first entry and reset together on a
     * mismatch or a removal.
     */
    private boolean confirming = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_lock);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        MainActivity.changeStatusBarColor(this, getWindow());

        titleText = findViewById(R.id.plTitle);
        subText = findViewById(R.id.plSub);
        keypad = findViewById(R.id.plKeypad);
        removeBtn = findViewById(R.id.plRemove);

        findViewById(R.id.plBack).setOnClickListener(v -> finish());
        removeBtn.setOnClickListener(v -> confirmRemove());

        keypad.setListener(new PinKeypadView.Listener() {
            @Override public void onPinChanged(String pin) { /* no-op */ }
            @Override public void onPinComplete(String pin) { handleEntry(pin); }
        });

        refreshUi();
    }

    private void refreshUi() {
        // Read from storage on each refresh, so the title and remove button follow a removal made
        // from this screen without reopening it.
        boolean has = KidLockManager.hasPin(this);
        removeBtn.setVisibility(has ? View.VISIBLE : View.GONE);
        if (confirming) {
            titleText.setText("رمز را دوباره وارد کنید");
            subText.setText("برای اطمینان، همان چهار رقم را دوباره بزنید");
        } else {
            titleText.setText(has ? "تغییر رمز والدین" : "تعیین رمز والدین");
            subText.setText("یک رمز چهار رقمی انتخاب کنید. این رمز برای خروج از بخش کودک لازم است.");
        }
    }

    private void handleEntry(String pin) {
        if (!confirming) {
            // First entry -> ask for confirmation
            firstEntry = pin;
            confirming = true;
            refreshUi();
            // Clearing the keypad lets the confirmation entry start from no digits instead of
            // showing the first PIN.
            keypad.clear();
            return;
        }
        // Confirming step
        if (pin.equals(firstEntry)) {
            KidLockManager.setPin(this, pin);
            Toast.makeText(this, "رمز والدین ذخیره شد", Toast.LENGTH_SHORT).show();
            // Only a matching confirmation sets a result; leaving through the back icon finishes
            // without setting one.
            setResult(RESULT_OK);
            finish();
        } else {
            confirming = false;
            firstEntry = null;
            refreshUi();
            keypad.shakeError();
            Toast.makeText(this, "دو رمز یکسان نبودند، دوباره تلاش کنید", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmRemove() {
        new AlertDialog.Builder(this)
                .setTitle("حذف رمز والدین")
                .setMessage("با حذف رمز، قفل کودک غیرفعال می\u200cشود. مطمئنید؟")
                .setNegativeButton("انصراف", null)
                .setPositiveButton("حذف", (d, w) -> {
                    KidLockManager.clearPin(this);
                    Toast.makeText(this, "رمز حذف شد", Toast.LENGTH_SHORT).show();
                    confirming = false;
                    firstEntry = null;
                    keypad.clear();
                    refreshUi();
                })
                .show();
    }
}
