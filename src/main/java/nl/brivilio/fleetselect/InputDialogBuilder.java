/*
 * Builds and shows a one-field text-entry alert: createInputDialog makes a fresh EditText inside a
 * padded frame, sets it as the dialog view, then creates and shows the dialog with the keyboard
 * open. The overridden setPositiveButton installs its own listener that reads the field only at
 * click time, so the button may be set before the field exists. inputCallback must be assigned
 * before the button is pressed. Each create call replaces inputField, so the callback reads the
 * most recently built field.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A dialog with one text field. Callers set the title and buttons, with a null listener on the
 * positive button (the listener is not used): pressing it hands the entered text to
 * inputCallback.
 */
public class InputDialogBuilder extends AlertDialog.Builder {

    public NoteCallback inputCallback;

    private final Context context;
    private EditText inputField;

    public InputDialogBuilder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This throws if inputCallback is still null. The text is passed untrimmed and may
                // be empty.
                inputCallback.onInput(inputField.getText().toString());
            }
        });
    }

    /**
     * Shows the dialog with the field holding text. lines is the height of the field in lines:
     * more than one gives a multi-line field (notes). inputType is the field's input class.
     */
    public AlertDialog createInputDialog(String text, String hint, int lines, int inputType) {
        inputField = new EditText(context);
        inputField.setInputType(lines > 1 ? inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE : inputType);
        inputField.setMinLines(lines);
        inputField.setGravity(Gravity.TOP | Gravity.START);
        inputField.setHint(hint);
        inputField.setText(text);
        // Puts the cursor after the prefilled text, so typing appends to it.
        inputField.setSelection(inputField.getText().length());

        FrameLayout container = new FrameLayout(context);
        int padding = FleetApi.dpToPx(context, 20);
        // Uses 20 dp left and right and half of that on top, halved in whole pixels so 55 px gives
        // 27. There is no bottom padding.
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(inputField, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setView(container);

        AlertDialog dialog = create();
        // the keyboard opens with the dialog
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        return dialog;
    }

    public AlertDialog showWithInput(String text, String hint, int lines, int inputType) {
        return createInputDialog(text, hint, lines, inputType);
    }

    /**
     * An empty one-line text field.
     */
    public AlertDialog showInputDialog() {
        return createInputDialog("", "", 1, InputType.TYPE_CLASS_TEXT);
    }
}
