/*
 * Offers two entry buttons: goPhoneLogin opens LoginActivity and goUsernameLogin opens
 * UnLoginActivity, and either one finishes this screen after starting the next.
 */
package ir.veltero.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class WelcomeActivity extends AppCompatActivity {

    AppCompatButton goPhoneLogin, goUsernameLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        MainActivity.changeStatusBarColor(this, getWindow());

        goPhoneLogin = findViewById(R.id.goPhoneLogin);
        goUsernameLogin = findViewById(R.id.goUsernameLogin);

        goPhoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(i);
                // Finishing here means back from the login screen does not return to this choice.
                finish();
            }
        });

        goUsernameLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WelcomeActivity.this, UnLoginActivity.class);
                startActivity(i);
                // Finished for the same reason, so this screen is not kept behind the next one.
                finish();
            }
        });
    }
}
