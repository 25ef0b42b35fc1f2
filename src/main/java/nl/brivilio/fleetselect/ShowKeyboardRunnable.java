package nl.brivilio.fleetselect;

import android.view.inputmethod.InputMethodManager;

class ShowKeyboardRunnable implements Runnable {
    final ShowKeyboardTask task;

    ShowKeyboardRunnable(ShowKeyboardTask showkeyboardtask) {
        task = showkeyboardtask;
    }

    @Override
    public void run() {
        // Checked again because the activity may start finishing between the post and this run.
        // "input_method" is Context.INPUT_METHOD_SERVICE, and 2 is SHOW_FORCED.
        if (!task.activity.isFinishing()) {
            if (task.v != null) {
                ((InputMethodManager) task.activity.getSystemService("input_method")).showSoftInput(task.v, 2);
            }
        }
    }
}
