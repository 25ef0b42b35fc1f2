/*
 * Static helpers to hide the soft keyboard, check email text and show the keyboard after a delay.
 * Showing runs in steps: a Timer fires a ShowKeyboardTask after 100 ms, and that task posts the
 * actual keyboard call to the activity's UI thread.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Timer;

public class KeyboardUtils {
    /**
     * Hide the keyboard for the currently focused view, if any.
     */
    protected static void hideKeyboard(Activity activity) {
        // Hide the keyboard
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token, so nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    protected static boolean isValidEmail(CharSequence target) {
        // Null or empty text returns false before any pattern match; the whole text must match the
        // email pattern.
        return !TextUtils.isEmpty(target)
                && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    protected static void showKeyboardDelayed(Activity activity, View view) {
        // Each call starts a new Timer with its own thread, which is why the task hands the work
        // back to the UI thread.
        Timer t = new Timer();
        t.schedule(new ShowKeyboardTask(activity, view), 100);
    }

}
