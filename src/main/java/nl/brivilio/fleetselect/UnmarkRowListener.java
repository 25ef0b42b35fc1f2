/*
 * Removes a row's highlight: the row turns white and the row's entry gets "marked" set to "0", the
 * entry and itemNotes being created when missing, and the notes are then saved.
 */
package nl.brivilio.fleetselect;

import android.content.DialogInterface;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

class UnmarkRowListener implements DialogInterface.OnClickListener {
    final ItemRowClickListener rowListener;

    UnmarkRowListener(ItemRowClickListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The background changes at once; any note on the entry stays, as only "marked" is
        // overwritten.
        rowListener.rowLayout.setBackgroundColor(Color.WHITE);
        JSONObject firstRowDict = null;
        if (rowListener.activity.itemNotes != null) {
            JSONObject features = rowListener.activity.itemNotes.optJSONObject("features");
            firstRowDict = features != null ? features.optJSONObject(rowListener.rowData.optString("id")) : null;
        }
        if (firstRowDict == null) {
            firstRowDict = new JSONObject();
            if (rowListener.activity.itemNotes == null) {
                rowListener.activity.ensureItemNotes();
            }

            JSONObject features = rowListener.activity.itemNotes.optJSONObject("features");
            try {
                features.put(rowListener.rowData.optString("id"), firstRowDict);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Writing "0" keeps the entry's name, value and notes, and addDetailRow and
        // ItemRowClickListener read it as unmarked.
        try {
            firstRowDict.put("marked", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotesStore.saveNotes(rowListener.activity);
    }
}
