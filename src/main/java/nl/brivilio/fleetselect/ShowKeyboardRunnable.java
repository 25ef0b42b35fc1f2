package nl.brivilio.fleetselect;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
    final ShowKeyboardTask task;

    ShowKeyboardRunnable(ShowKeyboardTask showkeyboardtask) {
        task = showkeyboardtask;
    }

    @Override
    public void run() {
        // Checked again because the activity may start finishing between the post and this run.
        if (!task.activity.isFinishing()) {
            if (task.v != null) {
                ((InputMethodManager) task.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(task.v, InputMethodManager.SHOW_FORCED);
            }
        }
    }
}
