/*
 * Static helpers with no shared state beyond constants. They cover logging gated by DEBUG under
 * one tag, checks for unset server values, action-bar titles, hiding the keyboard, money and dp
 * conversion, number-picker colors, strict date parsing and format checks. isValidDate goes
 * through DateToCalendar, and the int setCustomTitle overload resolves the string and calls the
 * String one.
 */
package com.raldedex.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: logging, null checks of server values, titles, keyboard, formats
 * and validation.
 */
public class Util {

    /**
     * Gates all three log methods; with it false they log nothing.
     */
    public static final boolean DEBUG = true;
    private static final String TAG = "Adora";

    /** Range of the age pickers. */
    public static final int MIN_AGE = 13;
    public static final int MAX_AGE = 100;

    public static void logd(String message) {
        if (DEBUG) Log.d(TAG, message);
    }

    public static void logi(String message) {
        if (DEBUG) Log.i(TAG, message);
    }

    public static void loge(String message) {
        if (DEBUG) Log.e(TAG, message);
    }

    /**
     * True for a value the server left unset: null, empty, or JSON null read as the text "null".
     */
    public static boolean isNull(String value) {
        // Only the untrimmed text is compared with "null": "NULL" counts, " null " with spaces
        // does not, and "   " counts because trim makes it empty.
        return value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null");
    }

    public static void showToast(Context context, String message) {
        if (context != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void setCustomTitle(Activity activity, int title, boolean showTitle) {
        if (activity != null) setCustomTitle(activity, activity.getString(title), showTitle);
    }

    /**
     * Sets the activity's title and shows it on the action bar when there is one.
     */
    public static void setCustomTitle(Activity activity, String title, boolean showTitle) {
        if (activity == null) return;
        activity.setTitle(title);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * A server amount as money, e.g. "12.5" gives "$ 12.50". A value that is not a number throws
     * NumberFormatException.
     */
    public static String formatDecimal(String amount) {
        // String.format uses the default locale, so the decimal mark can differ from a point, e.g.
        // a comma.
        return String.format("$ %.2f", Double.valueOf(amount));
    }

    public static int convertDpToPixel(float dp, Context context) {
        // For example, 10 dp at density 1.5 gives 15 px, and halves round up.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the soft keyboard and takes the focus from the view that holds it.
     */
    public static void hideFocusView(Activity activity) {
        if (activity == null) return;
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token comes from the focused view; with no focused view the method does
            // nothing.
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    /**
     * A touch listener that hides the keyboard and lets the touch go on.
     */
    public static View.OnTouchListener listenerHideKeyboard(final Activity activity) {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideFocusView(activity);
                // Returning false leaves the touch unconsumed, so the view's own handling still
                // runs.
                return false;
            }
        };
    }

    public static void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // setTextColor exists only from Android 10 on. The loop below runs on every version and
        // colors the picker's editable field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) numberPicker.setTextColor(color);
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) ((EditText) child).setTextColor(color);
        }
        // Forces a redraw so the new color shows at once.
        numberPicker.invalidate();
    }

    /**
     * True when the whole text is a real date in the format, e.g. "1990-02-30" is false.
     */
    public static boolean isValidDate(String date, String format) {
        return DateToCalendar(date, format) != null;
    }

    public static boolean isValidDate(String date) {
        return isValidDate(date, "yyyy-MM-dd");
    }

    /**
     * The date as a Calendar, or null when it does not match the format.
     */
    public static Calendar DateToCalendar(String date, String format) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // Non-lenient parsing rejects out-of-range fields, such as day 30 in February, instead of
        // rolling them over.
        sdf.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = sdf.parse(date, position);
        // The index check rejects trailing text such as "1990-02-10x", which parse alone would
        // accept after reading the date.
        if (parsed == null || position.getIndex() != date.length()) return null;
        Calendar calendar = Calendar.getInstance();
        // The date is read in the default time zone, the same one Calendar.getInstance uses.
        calendar.setTime(parsed);
        return calendar;
    }

    public static boolean isEmailValid(String email) {
        // A null address gives false instead of throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNumeric(String value) {
        // Needs at least one ASCII digit and nothing else: "" and "-1" give false, and a very long
        // digit string gives true even when it would overflow an int.
        return value != null && value.matches("\\d+");
    }
}
