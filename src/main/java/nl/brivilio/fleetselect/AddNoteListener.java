/*
 * Dialog button handler that opens the note editor for the row of its ItemRowClickListener,
 * passing that row's id, title, value and note icon view.
 */
package nl.brivilio.fleetselect;

import android.content.DialogInterface;

class AddNoteListener implements DialogInterface.OnClickListener {
    final ItemRowClickListener rowListener;

    AddNoteListener(ItemRowClickListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        rowListener.activity.showNoteDialog(rowListener.rowData.optString("id"), rowListener.title, rowListener.value, rowListener.noteView);
    }
}
