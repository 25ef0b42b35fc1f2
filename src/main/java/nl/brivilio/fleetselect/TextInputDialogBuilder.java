/*
 * Builds a custom dialog body as a white vertical LinearLayout, whose labels, buttons and email
 * input appear in the order the add methods are called. showDialog then creates a separate
 * AlertDialog.Builder on FleetApi.getDialogContext, sets the title and container, shows the dialog
 * and keeps it. Button clicks and the Enter key dismiss that stored dialog, so they rely on
 * showDialog having run first. getInputText reads the last input added.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputDialogBuilder extends AlertDialog.Builder {

    /**
     * Receives the child views in call order; showDialog uses it as the dialog's whole content.
     */
    private LinearLayout container;
    private Activity activity;
    /**
     * Set by showDialog; the button and Enter-key handlers dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Last field added by addInput; null until then, and getInputText needs it set.
     */
    private EditText inputField;

    public TextInputDialogBuilder(Activity activity) {
        super(activity);
        this.activity = activity;

        container = new LinearLayout(this.activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        // 10dp padding on every side.
        container.setPadding(FleetApi.dpToPx(this.activity, 10), FleetApi.dpToPx(this.activity, 10), FleetApi.dpToPx(this.activity, 10), FleetApi.dpToPx(this.activity, 10));
    }

    /**
     * Adds a full-width, bold, white-on-header-colour button. A click dismisses the dialog first
     * and then calls the callback, which may be null.
     */
    protected void addButton(String label, final ClickCallback callback) {
        TextView button = new TextView(activity);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) callback.onClick(v);
            }
        });
        button.setBackgroundColor(FleetApi.getHeaderColor());
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(FleetApi.dpToPx(activity, 30), FleetApi.dpToPx(activity,10), FleetApi.dpToPx(activity,30), FleetApi.dpToPx(activity,10));
        button.setMinHeight(FleetApi.dpToPx(activity, 40));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = FleetApi.dpToPx(activity, 3);
        params.leftMargin = FleetApi.dpToPx(activity, 0);
        params.rightMargin = FleetApi.dpToPx(activity, 0);
        params.bottomMargin = FleetApi.dpToPx(activity, 3);
        container.addView(button, params);
    }

    /**
     * Adds a single-line field with an email keyboard and makes it the field getInputText reads;
     * each call adds another field. Enter on key down dismisses the dialog and passes the current
     * text to callback.onInput, so callback must not be null.
     */
    protected void addInput(final EmailInputDialog callback) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setSingleLine();
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    dialog.dismiss();
                    callback.onInput(v, input.getText().toString());
                }
                // Returning false leaves the key event to the field's own handling as well.
                return false;
            }
        });


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = FleetApi.dpToPx(activity, 5);
        params.leftMargin = FleetApi.dpToPx(activity, 5);
        params.rightMargin = FleetApi.dpToPx(activity, 5);
        params.bottomMargin = FleetApi.dpToPx(activity, 5);

        container.addView(input, params);

        this.inputField = input;
    }

    /**
     * Adds a wrap-content dark grey text line with 5dp margins.
     */
    protected void addLabel(String label) {
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextColor(Color.parseColor("#333333"));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = FleetApi.dpToPx(activity, 5);
        params.leftMargin = FleetApi.dpToPx(activity, 5);
        params.rightMargin = FleetApi.dpToPx(activity, 5);
        params.bottomMargin = FleetApi.dpToPx(activity, 5);

        container.addView(labelView, params);
    }

    /**
     * Builds from a fresh builder rather than this one, so only the title and the container reach
     * the shown dialog.
     */
    protected AlertDialog showDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(activity));
        builder.setTitle(title);
        builder.setView(container);
        dialog = builder.create();
        dialog.show();

        // Forces the soft keyboard open only when an input field was added.
        if (inputField != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return dialog;
    }

    /**
     * Reads the field's text at call time; addInput must have been called first.
     */
    protected String getInputText() {
        return inputField.getText().toString();
    }

}
