/*
 * Handles a tap on one detail row. The first tap highlights the row and stores a "marked" flag
 * under the row's id in the activity's itemNotes features, then saves the notes. A tap on a row
 * already marked instead opens a dialog to remove the mark, write a note, or cancel; the first two
 * buttons get this listener so they reach the same row data and views.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class ItemRowClickListener implements View.OnClickListener {
    final ItemDetailActivity activity;
    final JSONObject rowData;
    final LinearLayout rowLayout;
    final String title;
    final String value;
    /**
     * Note icon of the row, handed on so a note saved from the dialog can show or hide it.
     */
    final TextView noteView;

    ItemRowClickListener(ItemDetailActivity activity, JSONObject rowData, LinearLayout rowLayout,
                         String title, String value, TextView noteView) {
        this.activity = activity;
        this.rowData = rowData;
        this.rowLayout = rowLayout;
        this.title = title;
        this.value = value;
        this.noteView = noteView;
    }

    @Override
    public void onClick(View arg0) {
        JSONObject firstRowDict = null;
        if (activity.itemNotes != null) {
            JSONObject features = activity.itemNotes.optJSONObject("features");
            firstRowDict = features != null ? features.optJSONObject(rowData.optString("id")) : null;
        }

        // Only the exact string "1" counts as marked; an entry holding "0" after an unmark is
        // treated like a missing one and gets marked again.
        boolean isRowEnabled = firstRowDict != null && firstRowDict.optString("marked").equals("1");

        if (!isRowEnabled) {
            rowLayout.setBackgroundColor(Color.parseColor("#FDFFBE"));

            // itemNotes is created first when absent, so a features object exists for the new
            // entry.
            if (firstRowDict == null) {
                firstRowDict = new JSONObject();
                if (activity.itemNotes == null) {
                    activity.ensureItemNotes();
                }

                JSONObject features = activity.itemNotes.optJSONObject("features");
                try {
                    features.put(rowData.optString("id"), firstRowDict);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                firstRowDict.put("marked", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            NotesStore.saveNotes(activity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("");
            builder.setTitle(title);
            builder.setPositiveButton("Markering verwijderen", new UnmarkRowListener(this));
            builder.setNeutralButton("Notitie maken", new AddNoteListener(this));
            builder.setNegativeButton("Annuleren", null);
            builder.show();
        }
    }
}
