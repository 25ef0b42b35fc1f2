package nl.brivilio.fleetselect;

/**
 * Receives the text entered in an InputDialogBuilder dialog when its positive button is pressed.
 */
public interface NoteCallback {
    void onInput(String text);
}
