/*
 * Shows the kids' game page in a full-screen WebView, switching between a loading view, the page
 * and an error view with retry as the WebView reports progress, completion and main-frame errors.
 * Back presses and the on-screen back button both go through tryLeave, which closes the screen,
 * shows a one-time parent-PIN hint, or raises a lock overlay. Each completed PIN is checked by
 * KidLockManager; failures can start a timed lock-out, during which the keypad is off until a
 * posted runnable re-checks.
 */
package ir.veltero.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ir.veltero.app.Global.Config;

/**
 * Kids' mode: the game page in a WebView. Leaving asks the parent PIN when one is set.
 */
public class GameActivity extends AppCompatActivity {

    WebView gameWebView;
    View gameLoading, gameError, btnGameRetry, btnGameBack, gameLockOverlay, gameLockClose;
    ProgressBar gameTopProgress;
    TextView gameLockMsg;
    PinKeypadView gameLockKeypad;

    /**
     * Set by showLoadError and cleared by loadGame; onPageFinished still fires after a failed
     * load, and this flag stops it from revealing the WebView over the error view.
     */
    private boolean loadFailed = false;
    /**
     * Posted on the overlay for the rest of a lock-out and then runs refreshLock again, which
     * re-enables the keypad once no time remains; hideLock and onDestroy remove it so it never
     * fires for a hidden overlay or a destroyed screen.
     */
    private final Runnable endLockout = new Runnable() {
        @Override
        public void run() {
            refreshLock();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        MainActivity.changeStatusBarColor(this, getWindow());

        gameWebView = findViewById(R.id.gameWebView);
        gameLoading = findViewById(R.id.gameLoading);
        gameTopProgress = findViewById(R.id.gameTopProgress);
        gameError = findViewById(R.id.gameError);
        btnGameRetry = findViewById(R.id.btnGameRetry);
        btnGameBack = findViewById(R.id.btnGameBack);
        gameLockOverlay = findViewById(R.id.gameLockOverlay);
        gameLockKeypad = findViewById(R.id.gameLockKeypad);
        gameLockMsg = findViewById(R.id.gameLockMsg);
        gameLockClose = findViewById(R.id.gameLockClose);

        gameWebView.getSettings().setJavaScriptEnabled(true);
        gameWebView.getSettings().setDomStorageEnabled(true);
        gameWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                gameTopProgress.setProgress(newProgress);
                // The thin top bar stays visible until the reported progress reaches 100.
                gameTopProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        gameWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                gameTopProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                gameLoading.setVisibility(View.GONE);
                gameTopProgress.setVisibility(View.GONE);
                if (!loadFailed) {
                    gameWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images or scripts inside the page are ignored; only a failed main
                // document replaces the game with the error view.
                if (request.isForMainFrame()) showLoadError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) showLoadError();
            }
        });

        btnGameRetry.setOnClickListener(v -> loadGame());
        btnGameBack.setOnClickListener(v -> tryLeave());
        gameLockClose.setOnClickListener(v -> hideLock());
        // Enabled from the start, so it takes every back press: an open lock overlay is closed
        // first, otherwise leaving follows the same rules as the on-screen back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (gameLockOverlay.getVisibility() == View.VISIBLE) {
                    hideLock();
                } else {
                    tryLeave();
                }
            }
        });

        gameLockKeypad.setListener(new PinKeypadView.Listener() {
            @Override public void onPinChanged(String pin) { /* no-op */ }
            @Override public void onPinComplete(String pin) { checkEntry(pin); }
        });

        loadGame();
    }

    private void loadGame() {
        // Clearing the flag first lets a retry show the page again after an earlier failure.
        loadFailed = false;
        gameError.setVisibility(View.GONE);
        gameLoading.setVisibility(View.VISIBLE);
        gameWebView.loadUrl(Config.BASE_URL + "game/");
    }

    private void showLoadError() {
        loadFailed = true;
        gameLoading.setVisibility(View.GONE);
        gameTopProgress.setVisibility(View.GONE);
        gameWebView.setVisibility(View.INVISIBLE);
        gameError.setVisibility(View.VISIBLE);
    }

    private void tryLeave() {
        if (KidLockManager.hasPin(this)) {
            showLock();
            return;
        }
        if (KidLockManager.hintShown(this)) {
            finish();
            return;
        }
        // Without a parent PIN the child may leave; the first time, parents learn they can set one.
        KidLockManager.setHintShown(this);
        // The dismiss listener finishes this screen whichever button is chosen or if the dialog is
        // cancelled, so the child leaves either way; choosing to set a PIN first opens the
        // parent-lock screen.
        new AlertDialog.Builder(this)
                .setTitle("رمز والدین")
                .setMessage("با تعیین رمز والدین، خروج از بخش کودک فقط با رمز ممکن می\u200cشود.")
                .setPositiveButton("تعیین رمز", (d, w) -> MainActivity.openParentLock(this))
                .setNegativeButton("بعداً", null)
                .setOnDismissListener(d -> finish())
                .show();
    }

    private void showLock() {
        gameLockOverlay.setVisibility(View.VISIBLE);
        // Digits left from an earlier attempt are wiped so each opening starts from an empty PIN.
        gameLockKeypad.clear();
        refreshLock();
    }

    private void hideLock() {
        gameLockOverlay.removeCallbacks(endLockout);
        gameLockOverlay.setVisibility(View.GONE);
    }

    /** Shows the prompt, or disables the keypad while a lock-out lasts. */
    private void refreshLock() {
        long remaining = KidLockManager.lockoutRemaining(this);
        if (remaining > 0) {
            gameLockKeypad.setInputEnabled(false);
            // Rounds up to whole seconds so the countdown never reads 0 while locked: 1500 ms
            // gives (1500 + 999) / 1000 = 2, and 1 ms gives 1.
            gameLockMsg.setText("تلاش\u200cهای زیادی ناموفق بود؛ " + ((remaining + 999) / 1000) + " ثانیه دیگر دوباره امتحان کنید");
            // Removing before posting keeps a single pending re-check even when refreshLock runs
            // again during the same lock-out.
            gameLockOverlay.removeCallbacks(endLockout);
            gameLockOverlay.postDelayed(endLockout, remaining);
        } else {
            gameLockKeypad.setInputEnabled(true);
            gameLockMsg.setText("برای خروج، رمز والدین را وارد کنید");
        }
    }

    private void checkEntry(String pin) {
        if (KidLockManager.checkPin(this, pin)) {
            hideLock();
            finish();
            return;
        }
        gameLockKeypad.shakeError();
        // The wrong entry may have just started a lock-out, so the state is read again after the
        // check: if locked, the countdown is shown, otherwise the number of tries left.
        if (KidLockManager.lockoutRemaining(this) > 0) {
            refreshLock();
        } else {
            gameLockMsg.setText("رمز اشتباه است؛ " + KidLockManager.failsLeft(this) + " تلاش دیگر باقی است");
        }
    }

    @Override
    protected void onDestroy() {
        // The pending re-check is dropped and the WebView released before the activity goes away.
        gameLockOverlay.removeCallbacks(endLockout);
        gameWebView.destroy();
        super.onDestroy();
    }
}
