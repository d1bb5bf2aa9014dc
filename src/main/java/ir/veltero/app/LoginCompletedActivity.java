/*
 * Shows the confirmation screen that ends the login flow. It tints the status bar through
 * MainActivity's helper and plays the bottom_up animation on the button. A tap opens MainActivity
 * and finishes this activity, so Back does not return here.
 */
package ir.veltero.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class LoginCompletedActivity extends AppCompatActivity {

    Animation btnAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_completed);

        MainActivity.changeStatusBarColor(this, getWindow());

        AppCompatButton complete_login = findViewById(R.id.complete_login);

        // The animation is attached before the layout is drawn, so the button animates in on first
        // display.
        btnAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
        complete_login.setAnimation(btnAnim);

        complete_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginCompletedActivity.this , MainActivity.class);
                startActivity(i);
                finish();
            }
        });

    }
}
