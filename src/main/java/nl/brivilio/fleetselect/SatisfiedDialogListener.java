/*
 * Handles the "yes, satisfied" answer of the rating prompt by opening a second dialog that asks
 * for a store review. Each of its three buttons records the matching choice in AppRater's
 * preferences when persistChoice is set, and only the positive button opens the store listing.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

class SatisfiedDialogListener implements DialogInterface.OnClickListener {
    final Activity activity;
    /**
     * When false, no choice is stored, so the rating prompt may appear again later.
     */
    final boolean persistChoice;

    SatisfiedDialogListener(Activity activity, boolean persistChoice) {
        this.activity = activity;
        this.persistChoice = persistChoice;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("U bent tevreden");
        builder.setMessage("Zou u dan een beoordeling willen geven in de store?");
        builder.setPositiveButton("Ja!", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface innerDialog, int innerWhich) {
                if (persistChoice) {
                    // The flag is stored before the store is opened, so the prompt is suppressed
                    // even if opening the listing fails.
                    AppRater.setBooleanPref(activity, "kMBAppraterDidSubmitRating", true);
                }
                AppRater.openStoreListing(activity);
            }
        });
        builder.setNeutralButton("Misschien later", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface innerDialog, int innerWhich) {
                if (persistChoice) {
                    // Resets the reminder date, which restarts AppRater's 20-day wait before the
                    // next prompt.
                    AppRater.setLongPref(activity, "kMBAppraterReminderRequestDate", System.currentTimeMillis());
                }
            }
        });
        builder.setNegativeButton("Nee, bedankt", new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface innerDialog, int innerWhich) {
                if (persistChoice) {
                    // A refusal is stored permanently and blocks every later prompt.
                    AppRater.setBooleanPref(activity, "kMBAppraterDidDenyRating", true);
                }
            }
        });
        builder.show();
    }
}
