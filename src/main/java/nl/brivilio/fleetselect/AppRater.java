/*
 * Decides when to ask the user for an opinion on the app and keeps every counter, date and answer
 * in the "mbapprater" shared preferences. countUseIfDue tallies uses. promptIfNeeded checks
 * elapsed time, use count, stored answers and connectivity before showing a satisfaction dialog.
 * SatisfiedDialogListener and UnsatisfiedDialogListener record the follow-up choice through
 * setBooleanPref and setLongPref. A stored rating, feedback or refusal flag stops later prompts,
 * while a reminder date only postpones them.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    /**
     * Counts a use at most once per 4-hour window (14400000 ms), so repeated launches within a few
     * hours add one use, not several.
     */
    protected static void countUseIfDue(Context context) {
        Long lastIncrementDate = context.getSharedPreferences("mbapprater", 0).getLong("kMBAppraterLastIncrementDate", 0L);

        // A zero date means no use was ever counted, so the first call always counts.
        if (lastIncrementDate.longValue() == 0) {
            incrementUseCount(context);
        } else if (System.currentTimeMillis() > lastIncrementDate.longValue() + 14400000) {
            incrementUseCount(context);
        }
    }

    private static void incrementUseCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("mbapprater", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        // The first-use date is written only once and anchors the 7-day wait in shouldShowPrompt.
        if (Long.valueOf(sharedPreferences.getLong("kMBAppraterFirstUseDate", 0L)).longValue() == 0) {
            edit.putLong("kMBAppraterFirstUseDate", Long.valueOf(System.currentTimeMillis()));
        }

        edit.putInt("kMBAppraterUseCount", sharedPreferences.getInt("kMBAppraterUseCount", 0) + 1);
        edit.putLong("kMBAppraterLastIncrementDate", System.currentTimeMillis());
        // apply() writes asynchronously, so the new count is in memory at once but may reach disk
        // later.
        edit.apply();
    }

    /**
     * Cancelling sets a reminder date instead of a final flag, so the prompt can return after the
     * 20-day wait.
     */
    private static void onPromptCancelled(boolean persistChoice, Activity activity, DialogInterface dialogInterface, int which) {
        if (persistChoice) {
            setLongPref(activity, "kMBAppraterReminderRequestDate", System.currentTimeMillis());
        }
    }

    static void sendFeedbackEmail(Activity activity) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("mailto:info@feedback.example?subject=App feedback Veiling app"));

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            // Reached when no app on the device can handle the mailto intent; the user is shown
            // the address instead.
            FleetApi.showMessageDialog(activity, "Er is geen e-mailaccount ingesteld op dit apparaat. U kunt een e-mail sturen naar info@feedback.example");
        }
    }

    static void openStoreListing(Activity activity) {
        String packageName = activity.getApplicationContext().getPackageName();

        try {
            // Tries the store app's market scheme first; if no activity handles it, the web
            // listing is opened.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException unused) {
            // An ActivityNotFoundException thrown by this second attempt is not caught here and
            // propagates to the caller.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * All checks must pass in order. Example: first use 8 days ago, 6 counted uses, no flags and
     * no reminder returns true. With 5 uses it returns false, since more than 5 are required.
     */
    private static boolean shouldShowPrompt(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("mbapprater", 0);
        Long firstUseDate = sharedPreferences.getLong("kMBAppraterFirstUseDate", 0L);

        if (firstUseDate.longValue() == 0) {
            return false;
        }

        // 604800000 ms is 7 days since the first counted use.
        if (System.currentTimeMillis() < firstUseDate.longValue() + 604800000) {
            return false;
        }

        if (sharedPreferences.getInt("kMBAppraterUseCount", 0) <= 5) {
            return false;
        }

        // Any stored final answer, whether rated, gave feedback or refused either, suppresses the
        // prompt.
        if (sharedPreferences.getBoolean("kMBAppraterDidSubmitRating", false) || sharedPreferences.getBoolean("kMBAppraterDidSubmitFeedback", false) || sharedPreferences.getBoolean("kMBAppraterDidDenyRating", false) || sharedPreferences.getBoolean("kMBAppraterDidDenyFeedback", false)) {
            return false;
        }

        Long reminderRequestDate = sharedPreferences.getLong("kMBAppraterReminderRequestDate", 0L);

        if (reminderRequestDate.longValue() == 0) {
            return true;
        }

        // 1728000000 ms is 20 days after the last reminder request.
        return System.currentTimeMillis() >= reminderRequestDate.longValue() + 1728000000;
    }

    static void setLongPref(Context context, String key, long value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("mbapprater", 0).edit();
        edit.putLong(key, value);
        edit.apply();
    }

    static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("mbapprater", 0).edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    private static void showPrompt(Activity activity, boolean persistChoice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Uw mening");
        builder.setMessage("Bent u tevreden met deze app?");
        builder.setPositiveButton("Ja!", new SatisfiedDialogListener(activity, persistChoice));
        builder.setNegativeButton("Nee", new UnsatisfiedDialogListener(activity, persistChoice));
        // Only the neutral button is handled here; the positive and negative buttons open
        // follow-up dialogs through the listener classes.
        builder.setNeutralButton("Annuleren", (dialog, which) -> onPromptCancelled(persistChoice, activity, dialog, which));
        builder.show();
    }

    protected static void promptIfNeeded(Activity activity) {
        // Both conditions are required; with no network the prompt is skipped, and it is retried
        // on a later call.
        if (shouldShowPrompt(activity) && FleetApi.isNetworkConnected(activity)) {
            showPrompt(activity, true);
        }
    }
}
