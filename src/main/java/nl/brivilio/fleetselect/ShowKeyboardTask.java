/*
 * Timer task that hands the keyboard call to the activity's UI thread, unless the activity is
 * finishing or there is no view.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.view.View;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask {

    final Activity activity;
    final View v;

    ShowKeyboardTask(Activity activity, View v) {
        this.activity = activity;
        this.v = v;
    }

    @Override
    public void run() {
        // This runs on the Timer thread, so it only posts the work; the posted runnable checks
        // isFinishing again before showing the keyboard.
        if (!activity.isFinishing() && v != null) {
            activity.runOnUiThread(new ShowKeyboardRunnable(ShowKeyboardTask.this));
        }
    }
}
