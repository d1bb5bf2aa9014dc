/*
 * Shows an animated splash for two seconds, then replaces itself with MainActivity. Before that,
 * it clears all saved preferences when a username is stored but isLogged is not "yes".
 */
package ir.veltero.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    LinearLayout splash_detail;
    ImageView splash_logo;

    Animation btnAnim, logoAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        splash_detail = findViewById(R.id.splash_detail);
        splash_logo = findViewById(R.id.splash_logo);

        btnAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
        logoAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        SharedPreferences sharedPreferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        SharedPreferences.Editor pref = sharedPreferences.edit();
        String isLogged = sharedPreferences.getString("isLogged", "");
        String username = sharedPreferences.getString("username", "");

        // For example, isLogged "" with any non-empty username clears everything, while isLogged
        // "yes" or an empty username leaves the preferences untouched.
        if (!isLogged.equals("yes") && !username.equals("")) {
            Logout(pref);
        }

        splash_detail.setAnimation(btnAnim);
        splash_logo.setAnimation(logoAnim);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                // finish removes the splash from the back stack, so back from MainActivity does
                // not show it again.
                finish();
            }
        }, 2000);
    }

    void Logout(SharedPreferences.Editor pref) {
        // clear drops every key in this preferences file, not just the login ones, and apply
        // writes the change asynchronously.
        pref.clear(); // Clear the saved data
        pref.apply(); // Apply the changes
    }
}
