/*
 * Moves an existing view into a full-screen, landscape, black activity and hands it back through a
 * close callback. present stores the view and callback in static fields, because a View cannot
 * travel in an Intent. onCreate takes them and clears those fields, so each present call serves
 * one launch. The static instance lets dismiss and isShowing reach the live activity.
 * releaseHostedView runs at most once, from finish or from onDestroy. It detaches the view before
 * running the callback, so the caller can put the view back.
 */
package ir.veltero.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * میزبانی ویوی پخش ویدئو به صورت تمام صفحه در حالت افقی؛ نوار وضعیت و نوار ناوبری پنهان می‌شوند
 * و ویو از والد قبلی جدا شده و داخل کانتینر همین اکتیویتی قرار می‌گیرد.
 */
public class FullscreenVideoActivity extends Activity {

    /**
     * Holds the most recently created instance; it is read by dismiss and isShowing.
     */
    private static FullscreenVideoActivity instance;
    private static View pendingView;
    private static Runnable pendingOnClose;

    private View hostedView;
    private FrameLayout container;
    private Runnable onClose;
    /**
     * Guards releaseHostedView, which both finish and onDestroy call.
     */
    private boolean released = false;

    /** نمایش ویدئو در اکتیویتی تمام صفحه جدید. */
    public static void present(Context context, View view, Runnable onClose) {
        pendingView = view;
        pendingOnClose = onClose;
        Intent intent = new Intent(context, FullscreenVideoActivity.class);
        context.startActivity(intent);
    }

    /** بستن اکتیویتی تمام صفحه در صورت باز بودن. */
    public static void dismiss() {
        // Copying to a local keeps the null check and the finish call on the same reference.
        FullscreenVideoActivity act = instance;
        if (act != null) act.finish();
    }

    /**
     * This stays true from onCreate until onDestroy, including while the activity is finishing.
     */
    public static boolean isShowing() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        hostedView = pendingView;
        onClose = pendingOnClose;
        pendingView = null;
        pendingOnClose = null;
        // A recreated or second instance finds the pending fields already cleared and closes at
        // once; its release then finds no view or callback to handle.
        if (hostedView == null) {
            finish();
            return;
        }

        // چرخش به حالت افقی بر اساس حسگر
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // تا وقتی این اکتیویتی جلوست صفحه خاموش/قفل نشود.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // جدا کردن ویو از والد قبلی و میزبانی آن در این اکتیویتی
        ViewGroup parent = (ViewGroup) hostedView.getParent();
        // A View can have only one parent, and addView throws if the view is still attached
        // elsewhere.
        if (parent != null) parent.removeView(hostedView);
        container.addView(hostedView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        hideSystemBars();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Cutout mode exists from API 28; SHORT_EDGES lets the video extend into a notch on the
        // short edges in landscape.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System bars can come back after focus is lost, for example to a dialog or a swipe, so
        // they are hidden again whenever focus returns.
        if (hasFocus) hideSystemBars();
    }

    private void releaseHostedView() {
        if (released) return;
        released = true;
        if (hostedView != null && container != null) {
            // The view is detached before onClose runs, so the callback can add it to its original
            // parent.
            container.removeView(hostedView);
        }
        hostedView = null;
        if (onClose != null) {
            Runnable r = onClose;
            // The field is cleared before the run, so a nested call cannot run the callback twice.
            onClose = null;
            r.run();
        }
    }

    @Override
    public void finish() {
        releaseHostedView();
        super.finish();
        // Passing zero for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // This covers destruction that did not go through finish().
        releaseHostedView();
        // Only clears the reference if it still points here, so a newer instance is not forgotten
        // by an older one's late destroy.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
