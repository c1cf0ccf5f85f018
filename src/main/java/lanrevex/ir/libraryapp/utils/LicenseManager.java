/*
 * Keeps a license state machine in SharedPreferences (none, active, expired, revoked) and derives
 * from it whether the app runs licensed. Server answers from activation and periodic checks go
 * through saveServerTruth, which also records a tamper-resistant "last seen" time; applyLocalState
 * then combines expiry day, that time and an offline grace period into the licensed flag.
 * checkIfNeeded throttles server checks to every 12 hours, retrying after an hour on failure.
 * K_NOTIFIED remembers which problem state the user was already told about, so each problem is
 * announced once.
 */
package lanrevex.ir.libraryapp.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import lanrevex.ir.libraryapp.App;

public class LicenseManager {


    private static final String TAG = "LIC";

    private static SharedPreferences prefs() { return App.a().m; }

    private static SharedPreferences.Editor ed() { return App.a().n_2; }

    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_EXPIRED = 2;
    public static final int STATE_REVOKED = 3;

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * A license stays usable offline only while the last server confirmation is at most seven days
     * older than the effective current time.
     */
    private static final long OFFLINE_GRACE_MS = 7 * DAY;

    /**
     * Normal spacing between successful server checks; also the ceiling above which a stored due
     * time is treated as bogus.
     */
    private static final long CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L;

    /**
     * Provisional next-check time written before each request, so a failed or unanswered check is
     * retried after an hour.
     */
    private static final long RETRY_MS = 60 * 60 * 1000L;

    private static final String K_STATE = "lic_state";
    private static final String K_EXPIRES = "lic_expires";
    private static final String K_LAST_SEEN = "lic_last_seen";
    private static final String K_LAST_OK = "lic_last_ok";
    private static final String K_NEXT_CHECK = "lic_next_check";
    private static final String K_NOTIFIED = "lic_notified";
    private static final String K_S_NAME = "lic_s_name";
    private static final String K_S_MOBILE = "lic_s_mobile";
    private static final String K_S_TELEGRAM = "lic_s_telegram";
    private static final String K_S_EMAIL = "lic_s_email";

    /**
     * Turns a yyyy-MM-dd string into epoch milliseconds at the start of that day in Tehran time;
     * null or unparsable input gives -1, which callers treat as invalid.
     */
    private static long dayStartMs(String isoDate) {
        if (isoDate == null) return -1;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
            Date d = f.parse(isoDate);
            return d == null ? -1 : d.getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    public interface LicenseListener {
        void onLicenseProblem(String message);
    }

    public static String getSellerName() { return prefs().getString(K_S_NAME, ""); }

    public static String getSellerMobile() { return prefs().getString(K_S_MOBILE, ""); }

    public static String getSellerTelegram() { return prefs().getString(K_S_TELEGRAM, ""); }

    public static String getSellerEmail() { return prefs().getString(K_S_EMAIL, ""); }

    public static boolean hasSeller() {
        // True when at least one direct contact channel (mobile or Telegram) is stored; name and
        // email alone do not count.
        return !getSellerMobile().isEmpty() || !getSellerTelegram().isEmpty();
    }

    /**
     * A full link starting with http is kept as is; otherwise a leading @ is dropped and the bare
     * name is turned into a Telegram link. The handle must not be null.
     */
    public static Uri telegramUri(String handle) {
        String h = handle.trim();
        if (h.startsWith("http")) return Uri.parse(h);
        if (h.startsWith("@")) h = h.substring(1);
        return Uri.parse("https://t.me/" + h);
    }

    /**
     * Returns null when no license was ever recorded or a date cannot be parsed, the problem text
     * for expired or revoked states, and otherwise a days-left message; an empty expiry means an
     * unlimited license.
     */
    public static String getStatusMessage() {
        int state = prefs().getInt(K_STATE, STATE_NONE);
        if (state == STATE_NONE) return null;
        if (state != STATE_ACTIVE) return getProblemMessage();
        String expires = prefs().getString(K_EXPIRES, "");
        if (expires.isEmpty()) {
            return "اشتراک شما فعال و بدون محدودیت زمانی است و نیازی به تمدید ندارد.";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        long todayMs = dayStartMs(day.format(new Date(effectiveNow())));
        long expiryMs = dayStartMs(expires);
        if (todayMs < 0 || expiryMs < 0) return null;
        // Rounding absorbs days that are not exactly 86400000 ms long; for example expiry day
        // start E and today E minus 3 days gives 3, while 0 or less selects the last-day text.
        long daysLeft = Math.round((expiryMs - todayMs) / 86400000.0);
        String msg = "اشتراک شما فعال است. ";
        msg += daysLeft <= 0
                ? "امروز آخرین روز اعتبار اشتراک شماست."
                : daysLeft + " روز دیگر از اشتراک شما باقی مانده است.";
        msg += " برای تمدید، کد فعال‌سازی جدید را از فروشنده تهیه کنید و در کادر زیر وارد کنید.";
        return msg;
    }

    public static String getProblemMessage() {
        int state = prefs().getInt(K_STATE, STATE_NONE);
        if (state == STATE_EXPIRED) {
            return "مهلت استفاده از برنامه تمام شده است. برای ادامه، کد فعال‌سازی جدید تهیه کنید و در کادر زیر وارد کنید (دسترسی به اینترنت الزامی است).";
        } else if (state == STATE_REVOKED) {
            return "کد فعال‌سازی شما دیگر معتبر نیست. برای ادامه، کد فعال‌سازی جدید تهیه کنید و در کادر زیر وارد کنید (دسترسی به اینترنت الزامی است).";
        }
        return null;
    }

    private static final String BUY_HINT =

            " برای ادامه، کد فعال‌سازی جدید تهیه کنید و در کادر زیر وارد کنید (دسترسی به اینترنت الزامی است).";

    /**
     * Recomputes the licensed flag from stored state only, with no network. A stored NONE returns
     * early and changes nothing; expired or revoked leaves licensed false.
     */
    public static void applyLocalState() {
        SharedPreferences p = prefs();
        int state = p.getInt(K_STATE, STATE_NONE);
        if (state == STATE_NONE) return;
        boolean licensed = false;
        if (state == STATE_ACTIVE) {
            long now = effectiveNow();

            boolean stillValid = true;
            String expires = prefs().getString(K_EXPIRES, "");
            if (!expires.isEmpty()) {
                long expiryDay = dayStartMs(expires);
                // The license holds through the whole expiry day: with expiry day start E it is
                // valid until E + 24 h. An expired date is persisted as STATE_EXPIRED here.
                stillValid = expiryDay > 0 && now < expiryDay + DAY;
            }
            if (!stillValid) {
                ed().putInt(K_STATE, STATE_EXPIRED).apply();
            }
            long lastOk = prefs().getLong(K_LAST_OK, 0);
            // A lastOk of 0 (never confirmed) is far older than seven days, so such a license is
            // not treated as licensed.
            boolean inGrace = (now - lastOk) <= OFFLINE_GRACE_MS;
            licensed = stillValid && inGrace;
        }
        // Both outputs always mirror the negation of licensed.
        App.r = !licensed;

        ed().putBoolean("SETTING_ISTRIAL", !licensed).apply();
    }

    /**
     * Never returns a time earlier than the stored last-seen value, so winding the device clock
     * back cannot extend a license or the grace period.
     */
    private static long effectiveNow() {
        SharedPreferences p = prefs();
        long now = System.currentTimeMillis();

        long lastSeen = p.getLong(K_LAST_SEEN, 0);
        if (now < lastSeen) return lastSeen;

        // The stored value is refreshed only when it lags by over a minute, which keeps frequent
        // calls from writing preferences each time.
        if (now - lastSeen > 60 * 1000L) {
            ed().putLong(K_LAST_SEEN, now).apply();
        }
        return now;
    }

    /**
     * Persists the server answer as active, stores the code used for later checks, marks active as
     * already notified and schedules the next check 12 hours out.
     */
    public static void onActivated(JSONObject body, String code) {
        saveServerTruth(body, STATE_ACTIVE);
        ed().putString("SETTING_REGISTRATIONCODE", code)
                .putBoolean("SETTING_ISTRIAL", false)
                .putInt(K_NOTIFIED, STATE_ACTIVE)
                .putLong(K_NEXT_CHECK, System.currentTimeMillis() + CHECK_INTERVAL_MS)
                .apply();
        App.r = false;
    }

    /**
     * Only seller contact details are stored, so the contact getters can show whom to ask; the
     * license state is left untouched.
     */
    public static void onActivationRejected(JSONObject body) {
        SharedPreferences.Editor e = ed();
        putSeller(e, body);
        e.apply();
    }

    private static void putSeller(SharedPreferences.Editor e, JSONObject body) {
        JSONObject s = body.optJSONObject("seller");
        if (s == null) return;
        e.putString(K_S_NAME, s.optString("name"));
        e.putString(K_S_MOBILE, s.optString("mobile"));
        e.putString(K_S_TELEGRAM, s.optString("telegram"));
        e.putString(K_S_EMAIL, s.optString("email"));
    }

    private static void saveServerTruth(JSONObject body, int state) {
        SharedPreferences.Editor e = ed();
        e.putInt(K_STATE, state);
        // A missing expires_at keeps the previous expiry, while an explicit null clears it, which
        // getStatusMessage reads as unlimited.
        if (body.has("expires_at")) {
            e.putString(K_EXPIRES, body.isNull("expires_at") ? "" : body.optString("expires_at"));
        }
        putSeller(e, body);
        long now = System.currentTimeMillis();
        long lastSeen = prefs().getLong(K_LAST_SEEN, 0);
        long serverDay = dayStartMs(body.optString("server_date"));
        long newLastSeen;
        if (serverDay > 0) {
            // The device clock is trusted only within two days after the server's date. With
            // server day start S, a device time of S + 5 days is replaced by S, as is a stored
            // last-seen beyond S + 2 days; a device time of S + 1 day is kept.
            long rejectAfter = serverDay + 2L * DAY;
            long serverClock = now > rejectAfter ? serverDay : now;
            newLastSeen = Math.max(lastSeen > rejectAfter ? serverDay : lastSeen,
                    Math.max(serverDay, serverClock));
        } else {
            newLastSeen = Math.max(lastSeen, now);
        }
        e.putLong(K_LAST_SEEN, newLastSeen);
        // Only an active answer refreshes the grace-period anchor; expired or revoked answers
        // still update last-seen.
        if (state == STATE_ACTIVE) e.putLong(K_LAST_OK, newLastSeen);
        e.apply();
    }

    /**
     * Hands out the problem text once per problem state: after returning it, K_NOTIFIED equals the
     * state and further calls return null until the state changes.
     */
    public static String takeProblemNotice() {
        int state = prefs().getInt(K_STATE, STATE_NONE);
        if (state != STATE_EXPIRED && state != STATE_REVOKED) return null;
        if (prefs().getInt(K_NOTIFIED, -1) == state) return null;
        ed().putInt(K_NOTIFIED, state).apply();
        return getProblemMessage();
    }

    /**
     * Skips the check when there was never a license state or no stored code, and when the stored
     * due time is still ahead.
     */
    public static void checkIfNeeded(final Activity activity,
                                     final LicenseListener listener) {
        if (prefs().getInt(K_STATE, STATE_NONE) == STATE_NONE) {
            Log.d(TAG, "check skipped: no license state (never activated with the new system)");
            return;
        }
        final String code = prefs().getString("SETTING_REGISTRATIONCODE", "");
        if (code.isEmpty()) {
            Log.d(TAG, "check skipped: no stored code");
            return;
        }

        long now = System.currentTimeMillis();

        long dueAt = prefs().getLong(K_NEXT_CHECK, 0);
        // A due time more than one interval ahead can only come from a clock moved back, so it is
        // discarded and the check runs now.
        if (dueAt - now > CHECK_INTERVAL_MS) dueAt = 0;
        if (now < dueAt) {
            Log.d(TAG, "check skipped: next check in " + ((dueAt - now) / 1000) + " s");
            return;
        }
        Log.d(TAG, "check: asking the server");

        ed().putLong(K_NEXT_CHECK, now + RETRY_MS).apply();
        ActivationHelper.check(App.a(), code, new ActivationHelper.Callback() {
            @Override
            public void onResult(JSONObject body) {
                handleCheckResult(activity, body, listener);
            }

            @Override
            public void onError(Exception e) {

                // The one-hour retry time written earlier stays in place, so the next attempt
                // comes after an hour.
                Log.d(TAG, "check failed: " + e);
            }
        });
    }

    /**
     * Maps the server status to a state: valid refreshes the license, four statuses map to expired
     * or revoked with a message, and anything else is ignored, leaving the retry schedule in
     * place.
     */
    private static void handleCheckResult(Activity activity, JSONObject body,
                                          LicenseListener listener) {
        String status = body.optString("status");
        Log.d(TAG, "check answer: " + body);

        String message;
        int newState;
        switch (status) {
            case "valid":
                saveServerTruth(body, STATE_ACTIVE);
                ed().putInt(K_NOTIFIED, STATE_ACTIVE)
                        .putLong(K_NEXT_CHECK, System.currentTimeMillis() + CHECK_INTERVAL_MS)
                        .apply();
                applyLocalState();
                return;
            case "code_expired":
                message = "مهلت استفاده از برنامه تمام شده است.";
                newState = STATE_EXPIRED;
                break;
            case "revoked":
                message = "این کد فعال‌سازی باطل شده است.";
                newState = STATE_REVOKED;
                break;
            case "mismatch":
                message = "این کد فعال‌سازی روی دستگاه دیگری فعال شده است.";
                newState = STATE_REVOKED;
                break;
            case "not_found":
                message = "کد فعال‌سازی شما دیگر معتبر نیست.";
                newState = STATE_REVOKED;
                break;
            default:

                Log.d(TAG, "check: ignoring status '" + status + "'");
                return;
        }

        saveServerTruth(body, newState);
        ed().putLong(K_NEXT_CHECK, System.currentTimeMillis() + CHECK_INTERVAL_MS).apply();
        applyLocalState();
        Log.d(TAG, "state -> " + newState + ", already notified of state " + prefs().getInt(K_NOTIFIED, -1));

        // The notice fires only if this state was not already announced and the activity is still
        // alive; K_NOTIFIED is written first so a second answer with the same state stays silent.
        if (listener != null && prefs().getInt(K_NOTIFIED, -1) != newState && !activity.isFinishing()) {

            ed().putInt(K_NOTIFIED, newState).apply();
            listener.onLicenseProblem(message + BUY_HINT);
        }
    }
}
