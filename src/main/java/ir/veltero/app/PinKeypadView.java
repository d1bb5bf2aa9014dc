/*
 * Implements a four-digit PIN entry widget built entirely in code, with a row of four dot views
 * above a 3x4 grid of keys. A key tap goes through the click listener from buildKey to append or
 * deleteLast. Those edit the shared buffer, redraw the dots with renderDots and report to the
 * Listener. The fourth digit triggers onPinComplete, posted 120 ms later. shakeError paints every
 * dot as an error and clears the buffer 420 ms later.
 */
package ir.veltero.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PinKeypadView extends LinearLayout {
    /**
     * onPinChanged fires after every append, delete and clear with the current digits;
     * onPinComplete fires only once the buffer holds four digits.
     */
    public interface Listener {
        void onPinChanged(String pin);

        void onPinComplete(String pin);
    }

    /**
     * append refuses digits beyond dots.length, so this never holds more than four characters, and
     * renderDots draws from its length alone.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * The array length sets the PIN length, because append, the completion check and renderDots
     * all compare against dots.length.
     */
    private final View[] dots = new View[4];
    private LinearLayout dotsRow;
    private Listener listener;
    /**
     * Each key click checks this flag, but clear and shakeError do not.
     */
    private boolean enabledInput = true;

    public PinKeypadView(Context context) {
        super(context);
        init();
    }

    public PinKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinKeypadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 72 dp at density 2.625 gives 189 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void init() {
        // Forced left-to-right so the keys keep their phone-style order under a right-to-left
        // locale.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        dotsRow = new LinearLayout(getContext());
        dotsRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        dotsRow.setOrientation(HORIZONTAL);
        dotsRow.setGravity(Gravity.CENTER);
        LayoutParams dotsLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dotsLp.bottomMargin = dp(28);
        addView(dotsRow, dotsLp);

        for (int i = 0; i < dots.length; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(dp(16), dp(16));
            lp.setMarginStart(dp(9));
            lp.setMarginEnd(dp(9));
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(R.drawable.pin_dot_empty);
            dotsRow.addView(dot);
            dots[i] = dot;
        }

        // An empty string becomes a blank spacer that keeps 0 in the middle column, and "del"
        // becomes the backspace key.
        String[][] rows = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"", "0", "del"}
        };
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(getContext());
            line.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            line.setOrientation(HORIZONTAL);
            line.setGravity(Gravity.CENTER);
            LayoutParams lineLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lineLp.bottomMargin = dp(12);
            addView(line, lineLp);
            for (String key : row) {
                line.addView(buildKey(key));
            }
        }
    }

    /**
     * Every cell, spacer included, gets the same 72 dp square with 9 dp side margins, so the
     * columns line up.
     */
    private View buildKey(final String key) {
        int size = dp(72);
        LayoutParams lp = new LayoutParams(size, size);
        lp.setMarginStart(dp(9));
        lp.setMarginEnd(dp(9));
        if (key.isEmpty()) {
            View spacer = new View(getContext());
            spacer.setLayoutParams(lp);
            return spacer;
        }

        TextView tv = new TextView(getContext());
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);
        tv.setClickable(true);
        tv.setFocusable(true);
        if ("del".equals(key)) {
            tv.setText("⌫");
            tv.setTextSize(24);
            tv.setTextColor(0xFF667085);
            tv.setBackgroundResource(R.drawable.pin_key_soft);
        } else {
            tv.setText(key);
            tv.setTextSize(26);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(0xFF101828);
            tv.setBackgroundResource(R.drawable.pin_key);
        }
        tv.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // While disabled, a tap gives no haptic feedback, no animation and no buffer
                // change.
                if (!enabledInput) return;
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pin_key_press));
                if ("del".equals(key)) deleteLast();
                else append(key);
            }
        });
        return tv;
    }

    private void append(String digit) {
        // Taps after the fourth digit are dropped without any callback.
        if (buffer.length() >= dots.length) return;
        buffer.append(digit);
        renderDots();
        if (listener != null) listener.onPinChanged(buffer.toString());
        if (buffer.length() == dots.length && listener != null) {
            // The value is captured now, so the delayed callback reports the completed PIN even if
            // the buffer changes before it runs.
            final String value = buffer.toString();
            postDelayed(new Runnable() { @Override public void run() {
                // listener is checked again because it may have been replaced with null during the
                // 120 ms delay.
                if (listener != null) listener.onPinComplete(value);
            }}, 120);
        }
    }

    private void deleteLast() {
        // Deleting from an empty buffer does nothing and sends no callback.
        if (buffer.length() == 0) return;
        buffer.deleteCharAt(buffer.length() - 1);
        renderDots();
        if (listener != null) listener.onPinChanged(buffer.toString());
    }

    private void renderDots() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setBackgroundResource(i < buffer.length() ? R.drawable.pin_dot_filled : R.drawable.pin_dot_empty);
            // Only the dot of the last digit pops. Going from three digits to two replays it on
            // index 1, and an empty buffer gives index -1, which matches no dot.
            if (i == buffer.length() - 1) dots[i].startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pin_dot_pop));
        }
    }

    /**
     * Runs without checking enabledInput and always reports an empty PIN through onPinChanged.
     */
    public void clear() {
        buffer.setLength(0);
        renderDots();
        if (listener != null) listener.onPinChanged("");
    }

    public void setInputEnabled(boolean enabled) { enabledInput = enabled; }

    /**
     * The error dots stay until the delayed clear repaints them through renderDots. Keys still
     * accept taps during those 420 ms unless the caller disabled input.
     */
    public void shakeError() {
        if (dotsRow != null) dotsRow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pin_shake));
        for (View dot : dots) dot.setBackgroundResource(R.drawable.pin_dot_error);
        vibrate();
        postDelayed(new Runnable() { @Override public void run() { clear(); }}, 420);
    }

    private void vibrate() {
    }
}
