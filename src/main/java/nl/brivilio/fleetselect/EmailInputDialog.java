/*
 * A single-method interface that a lambda can implement directly.
 */
package nl.brivilio.fleetselect;

import android.view.View;

/**
 * Receives the e-mail address typed in a TextInputDialogBuilder input, with the view that sent it.
 */
public interface EmailInputDialog {
    void onInput(View view, String value);
}
