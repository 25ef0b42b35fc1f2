/*
 * A single-method interface that a lambda can implement directly.
 */
package nl.brivilio.fleetselect;

import android.view.View;

/**
 * Called with the tapped button of a TextInputDialogBuilder dialog.
 */
public interface ClickCallback {
    void onClick(View v);
}
