/*
 * Shows one car's notes as a tappable list and lets the user add, edit or clear them, then hands
 * the whole edited note tree back to the caller. The note tree is one JSON object, `itemNotes`,
 * read from the launching intent or from saved state under "itemNotesDict". `rebuildNoteList`
 * turns its "generalNotes" array and its "features" object into rows through `addNoteRow` and
 * `createLabelValueRow`. Tapping a row opens `showNoteDialog`, and `saveNote` writes the text
 * straight into that note's JSON object, persists the tree through `NotesStore` and rebuilds the
 * list. Back and the header back button return the tree as a string with RESULT_OK.
 */
package nl.brivilio.fleetselect;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the header and footer buttons and the add button all go
 * through `onClick`, which tells them apart by view id and tag.
 */
public class ItemNotesActivity extends FragmentActivity implements OnClickListener {

    /**
     * Key under which this car's notes are written into the object `NotesStore.loadNotes` returns;
     * read once from the intent extras in `onCreate`.
     */
    private String carId;
    /**
     * Root of the note tree, with general notes in "generalNotes" and per-feature notes in
     * "features". Rows and dialogs keep references to nested objects inside it, so an edit to a
     * note changes this tree directly.
     */
    private JSONObject itemNotes;

    /**
     * Builds one vertical block for a note, adds it to `container` and also returns it. A feature
     * note gets a label/value strip framed by two dividers above the note text. Every block ends
     * with the italic note text and a bottom divider. Tapping anywhere in the block edits `note`.
     */
    private View addNoteRow(final LinearLayout container, String name, final JSONObject note, String label, String detail) {
        // Both label and detail must be non-empty. General notes pass null for both, so they never
        // show the strip. A feature with a name but an empty value also shows only its text.
        boolean showFeature = (label != null && label.length() > 0 && detail != null && detail.length() > 0);

        LinearLayout linearLayout = new LinearLayout(ItemNotesActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(linearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // add line
        if (showFeature) {
            View line = createDivider();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, FleetApi.dpToPx(this, 1));
            // The top divider gets an 8dp gap so the strip sits apart from the block above it.
            params.topMargin = FleetApi.dpToPx(this, 8);
            linearLayout.addView(line, params);

            // add feature row
            View rowView = createLabelValueRow(label, detail);
            linearLayout.addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // add line
            line = createDivider();
            linearLayout.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, FleetApi.dpToPx(this, 1)));
        }

        TextView textView = new TextView(this);
        textView.setText(name);
        textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(FleetApi.getPrimaryColorValue());
        textView.setSingleLine(false);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Without the strip the note text is the first thing in the block, so it gets 12dp instead
        // of 8dp. For example, a general note gets 12dp above its text and above its divider, and
        // a feature note gets 8dp.
        params.topMargin = FleetApi.dpToPx(this, (showFeature ? 8 : 12));
        params.leftMargin = FleetApi.dpToPx(this, 16);
        params.rightMargin = FleetApi.dpToPx(this, 16);
        linearLayout.addView(textView, params);

        // add line
        View line = createDivider();
        params = new LayoutParams(LayoutParams.MATCH_PARENT, FleetApi.dpToPx(this, 1));
        params.topMargin = FleetApi.dpToPx(this, (showFeature ? 8 : 12));
        linearLayout.addView(line, params);

        // The listener is attached to the whole block, not only the text, so tapping the strip or
        // the dividers also opens the dialog for this note.
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog(note);
            }
        });

        return linearLayout;
    }

    private View createDivider() {
        View line = new View(this);
        line.setBackgroundColor(Color.parseColor("#c8c8c8"));
        return line;
    }

    /**
     * Returns a horizontal row of two equal halves, label on the left and value on the right. Its
     * children have width 0 and weight 1 against a weight sum of 2. Callers must pass a non-null
     * label and detail, because both are compared with `equals`.
     */
    private View createLabelValueRow(String label, String detail) {
        // add label and value
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setWeightSum(2);
        rowLayout.setBackgroundColor(Color.parseColor("#EFEFEF"));

        TextView textView = new TextView(this);
        textView.setText(label);
        FleetApi.applyTextSizeAndStyle(this, textView, 14, true);
        textView.setTextColor(Color.parseColor("#4D4D4D"));
        textView.setSingleLine(false);
        // A minimum width of 167dp stops the label half from getting narrower than that, even when
        // the weights alone would give it less room.
        textView.setMinimumWidth(FleetApi.dpToPx(this, 167));
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.leftMargin = FleetApi.dpToPx(this, 16);
        params.topMargin = FleetApi.dpToPx(this, 4);
        params.bottomMargin = FleetApi.dpToPx(this, 4);
        params.rightMargin =  FleetApi.dpToPx(this, 2);
        params.weight = 1.0f;
        rowLayout.addView(textView, params);

        // The "Energielabel" feature shows its value as a coloured badge inside a 1dp dark-grey
        // frame, not as plain text. The frame comes from the padded dark-grey parent layout
        // showing around the value view.
        if(label.equals("Energielabel")) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            LayoutParams rowParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            rowParams.leftMargin = FleetApi.dpToPx(this, 2);
            rowParams.topMargin = FleetApi.dpToPx(this, 4);
            rowParams.rightMargin =  FleetApi.dpToPx(this, 16);
            rowParams.bottomMargin = FleetApi.dpToPx(this, 4);
            rowParams.weight = 1.0f;
            rowLayout.addView(row, rowParams);

            LinearLayout borderLayout = new LinearLayout(this);
            borderLayout.setOrientation(LinearLayout.HORIZONTAL);
            borderLayout.setBackgroundColor(Color.DKGRAY);
            borderLayout.setPadding(FleetApi.dpToPx(this, 1), FleetApi.dpToPx(this, 1), FleetApi.dpToPx(this, 1), FleetApi.dpToPx(this, 1));

            LayoutParams bdParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            row.addView(borderLayout, bdParams);

            TextView valueView = new TextView(this);
            valueView.setText(detail);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            valueView.setTextColor(Color.BLACK);
            // Each letter A through G has its own background colour. Any other value, including
            // lower-case letters, falls through to white.
            valueView.setBackgroundColor(Color.parseColor( detail.equals("A") ? "#339900" : detail.equals("B") ? "#33CC33" : detail.equals("C") ? "#CCCC33" : detail.equals("D") ? "#FFFF00" : detail.equals("E") ? "#FFCC00" : detail.equals("F") ? "#FF6600" : detail.equals("G") ? "#FF0000" : "#FFFFFF"));
            valueView.setPadding(FleetApi.dpToPx(this, 10), 0, FleetApi.dpToPx(this, 10), 0);
            FleetApi.applyLinkStyle(this, valueView);
            LayoutParams vParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            borderLayout.addView(valueView, vParams);

        } else {
            // Every other feature shows its value as plain navy text that can wrap onto several
            // lines.
            TextView valueView = new TextView(this);
            valueView.setText(detail);
            valueView.setTextColor(FleetApi.getNavyColor());
            FleetApi.applyTextSizeAndStyle(this, valueView, 14, false);
            valueView.setSingleLine(false);
            params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.leftMargin =  FleetApi.dpToPx(this, 2);
            params.topMargin = FleetApi.dpToPx(this, 4);
            params.rightMargin =  FleetApi.dpToPx(this, 16);
            params.bottomMargin = FleetApi.dpToPx(this, 4);
            params.weight = 1.0f;
            rowLayout.addView(valueView, params);
        }

        return rowLayout;
    }

    /**
     * Sends the whole note tree back as a JSON string under "itemNotesDict", so the caller gets
     * every edit made here, including cleared notes.
     */
    private void saveAndFinish() {
        // set result with the updated notes
        Intent resultIntent = new Intent();
        Bundle returnBundle = new Bundle();
        returnBundle.putString("itemNotesDict", itemNotes.toString());
        resultIntent.putExtras(returnBundle);
        setResult(RESULT_OK, resultIntent);
        FleetApi.finishWithAnimation(this);
    }

    /**
     * Kept as the single entry point that `saveNote` uses after each change. It just rebuilds
     * every row.
     */
    private void refreshNotes() {
        rebuildNoteList();
    }

    /**
     * Rebuilds the list from the current `itemNotes`. It runs once in `onCreate` and again after
     * every save, so the rows always match the tree.
     */
    private void rebuildNoteList() {
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.linearLayoutContent);
        // Clearing first is what keeps a rebuild from stacking a second copy of each row under the
        // old ones.
        containerLayout.removeAllViews();

        if (getResources().getBoolean(R.bool.isTablet)) {
            // tablets get an extra divider at the top
            View line = createDivider();
            containerLayout.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, FleetApi.dpToPx(this, 1)));
        }

        ArrayList<View> rows = new ArrayList<View>();

        // general notes
        JSONArray generalNotes = itemNotes.optJSONArray("generalNotes");
        // General notes come first, in array order. Entries that are not JSON objects are skipped.
        if (generalNotes != null) {
            for (int i = 0; i < generalNotes.length(); i++) {
                final JSONObject note = generalNotes.optJSONObject(i);
                if(note != null) {
                    String notes = note.optString("notes");
                    // A note whose text is empty gets no row. A note cleared with the delete
                    // button stays in the tree with empty text but disappears from the list.
                    if (notes.length() > 0) {
                        View noteView = addNoteRow(containerLayout, notes, note, null, null);
                        rows.add(noteView);
                    }
                }
            }
        }

        // feature notes
        JSONObject features = itemNotes.optJSONObject("features");
        // Feature notes follow the general notes, in the order `keys()` gives them. Each feature's
        // "name" and "value" fill the label/value strip.
        if (features != null) {
            Iterator<String> iter = features.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // The "general_notes" key inside "features" is skipped, so it never shows up as a
                // feature row.
                if (key.equals("general_notes")) {
                    continue;
                }

                JSONObject featureDict = features.optJSONObject(key);
                if (featureDict != null) {
                    String notes = featureDict.optString("notes");
                    if (notes.length() > 0) {
                        // The feature object itself is passed as the note, so editing this row
                        // writes into that feature's "notes" field.
                        View noteView = addNoteRow(containerLayout, notes, featureDict, featureDict.optString("name"), featureDict.optString("value"));
                        rows.add(noteView);
                    }
                }
            }
        }

        // `rows` is only used for this count, because `addNoteRow` has already added each block to
        // the container.
        if (rows.size() == 0) {
            TextView textView = new TextView(this);
            textView.setText("Er zijn nog geen notities gemaakt.");
            textView.setTextSize(TypedValue. COMPLEX_UNIT_SP, 14);
            textView.setTextColor(FleetApi.getGreyTextColor());
            textView.setSingleLine(false);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = FleetApi.dpToPx(this, 12);
            params.leftMargin = FleetApi.dpToPx(this, 16);
            params.rightMargin = FleetApi.dpToPx(this, 16);
            containerLayout.addView(textView, params);
        }
    }

    /**
     * Writes `text` into `noteDict` in place, with null stored as an empty string. It then puts
     * the updated tree under `carId` in the loaded store object, saves the store and rebuilds the
     * list. The rebuild also runs when a JSON error is caught.
     */
    private void saveNote(JSONObject noteDict, String text) {
        try {
            noteDict.put("notes", (text != null) ? text : "");

            // If `loadNotes` returns null, nothing is put into it, but `saveNotes` is still
            // called.
            JSONObject cachedItemNotes = NotesStore.loadNotes(this);
            if (cachedItemNotes != null) {
                cachedItemNotes.put(carId, itemNotes);
            }
            NotesStore.saveNotes(this);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        refreshNotes();
    }

    /**
     * Opens an input dialog prefilled with the note's current text. Save writes the entered text,
     * Cancel does nothing, and Delete clears the text through `saveNote(note, null)`.
     */
    private void showNoteDialog(final JSONObject note) {
        InputDialogBuilder builder = new InputDialogBuilder(this);
        builder.inputCallback = new NoteCallback() {
            @Override
            public void onInput(String text) {

            }
        };
        builder.setTitle("Notities:")
                .setPositiveButton("Opslaan", null);
        // The save path. `note` is the live object from the tree, so saving changes the tree that
        // `saveAndFinish` later returns.
        builder.inputCallback = new NoteCallback() {
            @Override
            public void onInput(String text) {
                saveNote(note, text);
            }
        };
        builder.setNeutralButton("Annuleren", null);
        // Delete does not remove the note object from its array. It empties its text, so the
        // rebuild hides it.
        builder.setNegativeButton("Verwijderen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveNote(note, null);
            }
        });
        // The dialog starts with the note's current text, or an empty string if the note has none.
        builder.showWithInput(note.optString("notes"), "", 6, 1);
    }

    @Override
    public void onBackPressed() {
        // Leaving with the system back key also returns the edited notes, the same as the header
        // back button.
        saveAndFinish();
    }

    @Override
    public void onClick(View v) {
        // header/footer button
        if (v.getId() == UiHelper.buttonId) {
            // Home closes with `ResultCodes.RESULT_CLOSE` and no note data. Back returns the notes
            // through `saveAndFinish`.
            if (v.getTag().equals(UiHelper.homeTag)) {
                // go to main activity
                Intent resultIntent = new Intent();
                setResult(ResultCodes.RESULT_CLOSE, resultIntent);
                FleetApi.finishWithAnimation(this);
            } else if (v.getTag().equals(UiHelper.backTag)) {
                saveAndFinish();
            }
        } else if (v.getId() == R.id.buttonAdd) {
            // The field is cleared and the keyboard hidden before the empty check, so even an
            // empty submit resets the input.
            EditText editText = (EditText) findViewById(R.id.editTextNotes);
            String txt = editText.getText().toString();
            editText.setText("");
            KeyboardUtils.hideKeyboard(this);

            // Empty input adds nothing. Non-empty input creates the "generalNotes" array if
            // needed, then appends a new note.
            if (txt != null && txt.length() != 0) {
                JSONArray generalNotes = itemNotes.optJSONArray("generalNotes");
                if (generalNotes == null) {
                    generalNotes = new JSONArray();
                    try {
                        itemNotes.put("generalNotes", generalNotes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject generalNote = new JSONObject();
                // The new object is appended before `saveNote` fills in its text, so it is already
                // part of the tree when the tree is stored and the list is rebuilt.
                generalNotes.put(generalNote);
                saveNote(generalNote, txt);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FleetApi.lockOrientationIfSmall(this);

        FleetApi.overrideTransitionDefault(this);

        setContentView(R.layout.fragment_item_notes);

        // Requires the launching intent to carry extras with "carId". The same extras normally
        // also carry the initial "itemNotesDict".
        carId = getIntent().getExtras().getString("carId");
        // On recreation the tree comes from saved state, not from the intent, so edits made before
        // recreation are kept.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("itemNotesDict")) {
                try {
                    itemNotes =  new JSONObject(savedInstanceState.getString("itemNotesDict"));;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // first time we've loaded this activity, so we just got the items from the intent
            try {
                // The first launch parses the tree from the intent's "itemNotesDict" string.
                itemNotes = new JSONObject(getIntent().getExtras().getString("itemNotesDict"));
            }
            catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // prepare header text and navigation
        UiHelper.resetState(this);
        UiHelper.resetHeader(this, this, null, false);
        UiHelper.buildBackNavigation(this, this, null);

        View addButton = findViewById(R.id.buttonAdd);
        addButton.setOnClickListener(this);

        // The header, navigation and add button are wired up before the first build of the list.
        rebuildNoteList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the tree under the same key that `onCreate` reads back on recreation.
        if (itemNotes != null) {
            outState.putString("itemNotesDict", itemNotes.toString());
        }
    }
}
