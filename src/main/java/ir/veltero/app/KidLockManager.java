/*
 * Keeps a kid-lock PIN, a failed-attempt counter and a lockout deadline in the app's
 * SharedPreferences behind static helpers. checkPin counts consecutive misses. The fifth miss sets
 * a deadline 30 seconds ahead and resets the counter. lockoutRemaining and failsLeft read that
 * state back for the caller.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.SharedPreferences;

public class KidLockManager {

    private static final String PREFS = "ir.veltero.app";
    private static final String KEY_PIN = "kid_lock_pin";
    private static final String KEY_FAILS = "kid_lock_fails";
    private static final String KEY_LOCKOUT_UNTIL = "kid_lock_until";
    private static final String KEY_HINT_SHOWN = "kid_lock_hint_shown";

    private static final int MAX_FAILS = 5;
    private static final long LOCKOUT_MS = 30_000L;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasPin(Context c) {
        String p = prefs(c).getString(KEY_PIN, "");
        // Only a saved value of exactly four characters counts as a PIN being set.
        return p != null && p.length() == 4;
    }

    /**
     * Stores the PIN without checking its length and resets the failure count and any lockout.
     */
    public static void setPin(Context c, String pin) {
        prefs(c).edit()
                .putString(KEY_PIN, pin)
                .putInt(KEY_FAILS, 0)
                .putLong(KEY_LOCKOUT_UNTIL, 0L)
                .apply();
    }

    public static void clearPin(Context c) {
        prefs(c).edit()
                .remove(KEY_PIN)
                .putInt(KEY_FAILS, 0)
                .putLong(KEY_LOCKOUT_UNTIL, 0L)
                .apply();
    }

    /**
     * checkPin does not consult the lockout itself. Callers that want attempts refused during a
     * lockout must check lockoutRemaining first.
     */
    public static boolean checkPin(Context c, String pin) {
        String saved = prefs(c).getString(KEY_PIN, "");
        boolean ok = saved != null && saved.equals(pin);
        if (ok) {
            prefs(c).edit().putInt(KEY_FAILS, 0).putLong(KEY_LOCKOUT_UNTIL, 0L).apply();
        } else {
            // For example, if the stored count is 4, this miss makes it 5, which reaches
            // MAX_FAILS. The deadline becomes now plus 30000 ms and the count returns to 0, so
            // failsLeft reports 5 again.
            int fails = prefs(c).getInt(KEY_FAILS, 0) + 1;
            SharedPreferences.Editor e = prefs(c).edit().putInt(KEY_FAILS, fails);
            if (fails >= MAX_FAILS) {
                e.putLong(KEY_LOCKOUT_UNTIL, System.currentTimeMillis() + LOCKOUT_MS);
                e.putInt(KEY_FAILS, 0);
            }
            e.apply();
        }
        return ok;
    }

    public static long lockoutRemaining(Context c) {
        long until = prefs(c).getLong(KEY_LOCKOUT_UNTIL, 0L);
        long diff = until - System.currentTimeMillis();
        // Milliseconds left in the lockout, or 0 when no deadline is set or it has passed.
        return diff > 0 ? diff : 0;
    }

    public static int failsLeft(Context c) {
        return Math.max(0, MAX_FAILS - prefs(c).getInt(KEY_FAILS, 0));
    }

    public static boolean hintShown(Context c) {
        return prefs(c).getBoolean(KEY_HINT_SHOWN, false);
    }

    public static void setHintShown(Context c) {
        prefs(c).edit().putBoolean(KEY_HINT_SHOWN, true).apply();
    }
}
