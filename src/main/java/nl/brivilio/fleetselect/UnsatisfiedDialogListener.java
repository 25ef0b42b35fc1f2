/*
 * Handles the "no, not satisfied" answer of the rating prompt by opening a second dialog that asks
 * for feedback. Confirming records the feedback flag and opens an email intent through AppRater,
 * and declining records a refusal. Both choices are stored only when persistChoice is set.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class UnsatisfiedDialogListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final boolean persistChoice;

    UnsatisfiedDialogListener(Activity activity, boolean persistChoice) {
        this.activity = activity;
        this.persistChoice = persistChoice;
    }

    /**
     * The flag is written before the mail attempt, so the prompt stays suppressed even when no
     * mail app exists.
     */
    private static void onFeedbackConfirmed(boolean persistChoice, Activity activity, DialogInterface dialogInterface, int which) {
        if (persistChoice) {
            AppRater.setBooleanPref(activity, "kMBAppraterDidSubmitFeedback", true);
        }

        AppRater.sendFeedbackEmail(activity);
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("U bent niet tevreden");
        builder.setMessage("Zou u dan aan ons willen doorgeven hoe we de app kunnen verbeteren?");
        builder.setPositiveButton("Oké", (dialog, button) -> onFeedbackConfirmed(persistChoice, activity, dialog, button));
        builder.setNegativeButton("Nee, bedankt", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface innerDialog, int innerWhich) {
                if (persistChoice) {
                    // Storing this refusal blocks the rating prompt from returning.
                    AppRater.setBooleanPref(activity, "kMBAppraterDidDenyFeedback", true);
                }
            }
        });
        builder.show();
    }
}
